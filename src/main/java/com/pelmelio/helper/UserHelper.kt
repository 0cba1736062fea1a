/*
 * Keeps the signed-in user's auth value and token in the private "user" preferences. Missing
 * values read as empty strings, and saving null removes the key. Each read goes to MyApp.context,
 * so the instance can be created before the application.
 */
package com.pelmelio.helper

import android.content.Context
import android.content.SharedPreferences
import com.pelmelio.app.MyApp

class UserHelper private constructor() {
    private val sp: SharedPreferences
        get() = MyApp.context.getSharedPreferences("user", Context.MODE_PRIVATE)

    /** Sent as the Authorization header of every request. */
    val auth: String get() = sp.getString("auth", null) ?: ""

    val token: String get() = sp.getString("token", null) ?: ""

    fun saveAuth(auth: String?) = sp.edit().putString("auth", auth).apply()

    fun saveToken(token: String?) = sp.edit().putString("token", token).apply()

    companion object {
        val instance = UserHelper()
    }
}
