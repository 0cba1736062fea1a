/*
 * Models the panel's JSON answer, whose data part is decoded later into whatever type the caller
 * asks for.
 */
package com.pelmelio.net

import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.pelmelio.utils.GsonUtils

/** The panel's answer: data on success; message and the fields' errors on failure. */
class ApiResponse(val data: JsonElement?, val message: String?, val errors: Errors?) {
    class Errors(
        val email: List<String>?,
        val password: List<String>?,
        val old_password: List<String>?,
        val new_password: List<String>?
    )
}

/**
 * The TypeToken keeps T's type arguments, so a List of beans decodes as a list of those beans.
 */
inline fun <reified T> ApiResponse.dataAs(): T = GsonUtils.instance.gson.fromJson(data, object : TypeToken<T>() {}.type)
