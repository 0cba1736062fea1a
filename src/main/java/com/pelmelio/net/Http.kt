/*
 * Builds the app's API client for the saved panel address and rebuilds it only when that address
 * changes. One shared HTTP client sends the saved login on every request. Failures of any kind
 * become the app's error type through respException.
 */
package com.pelmelio.net

import com.pelmelio.helper.ConfigHelper
import com.pelmelio.helper.UserHelper
import com.pelmelio.utils.GsonUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

object Http {
    /**
     * The header is read on each request, so a new login applies at once.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", UserHelper.instance.auth).build())
        }
        .build()
    private var cached: Pair<String, Api>? = null

    /** The API at the panel that the saved control data names. */
    fun api(): Api {
        // Trailing slashes are trimmed first, so 'panel' and 'panel/' both give 'panel/api/v1/',
        // and the cache below matches either.
        val base = ConfigHelper.instance.baseUrl.trimEnd('/') + "/api/v1/"
        cached?.let { if (it.first == base) return it.second }
        return Retrofit.Builder().baseUrl(base).client(client)
            .addConverterFactory(GsonConverterFactory.create(GsonUtils.instance.gson))
            .build().create(Api::class.java).also { cached = base to it }
    }

    /** The body of a plain GET. */
    suspend fun text(url: String): String = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).build()).execute().use {
            // Any answer outside the 2xx range becomes an IOException carrying the status code.
            if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
            it.body!!.string()
        }
    }

    /**
     * The display text prefers the message field of a JSON error body, then the failure's own
     * text. The raw body, if any, becomes the exception message, so callers can parse its field
     * errors again.
     */
    fun respException(t: Throwable): ApiException.RespException {
        // Only an HTTP error answer has a body here; a network failure goes straight to its own
        // text.
        val body = (t as? HttpException)?.response()?.errorBody()?.string()
        val message = body?.let {
            try {
                GsonUtils.instance.gson.fromJson(it, ApiResponse::class.java)?.message
            } catch (e: Exception) {
                null
            }
        }
        return ApiException.RespException(message ?: t.message ?: t.toString(), body ?: t.message ?: t.toString())
    }
}
