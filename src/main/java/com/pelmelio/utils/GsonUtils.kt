/*
 * Holds the one Gson the whole app shares; the getters give Java callers the same instance and
 * parser.
 */
package com.pelmelio.utils

import com.google.gson.Gson

class GsonUtils private constructor() {
    @JvmField
    val gson = Gson()

    fun getGson() = gson

    companion object {
        @JvmField
        val instance = GsonUtils()

        fun getInstance() = instance
    }
}
