/*
 * Single shared store for app settings in the private "config" preferences: the control YAML saved
 * at boot, which is parsed on every read, the panel address drawn from it, a first-start flag, the
 * last email used to log in, and an app URL. Saving null for a key removes it.
 */
package com.pelmelio.helper

import android.content.Context
import android.content.SharedPreferences
import com.pelmelio.app.MyApp
import com.pelmelio.mvp.response.ControlBean
import com.pelmelio.utils.YamlUtils

class ConfigHelper private constructor() {
    private val sp: SharedPreferences
        get() = MyApp.context.getSharedPreferences("config", Context.MODE_PRIVATE)

    /** The control YAML that saveControlData stored, or null when none was saved or it doesn't parse. */
    val controlData: ControlBean?
        get() = sp.getString("control_data", null)?.let {
            try {
                YamlUtils.instance.yaml.parse<ControlBean>(it)
            } catch (e: Exception) {
                null
            }
        }

    /** The panel's address, taken from the saved control data. */
    val baseUrl: String get() = controlData?.baseUrl ?: ""

    /**
     * True until firstStartDone is called.
     */
    val firstStart: Boolean get() = sp.getBoolean("first_start", true)

    val lastLoggedEmail: String get() = sp.getString("last_logged_email", null) ?: ""

    fun firstStartDone() = sp.edit().putBoolean("first_start", false).apply()

    /**
     * commit writes synchronously and returns whether it succeeded, so the caller can rely on
     * controlData right after; the other savers use apply and don't wait.
     */
    fun saveControlData(yml: String?): Boolean = sp.edit().putString("control_data", yml).commit()

    fun saveLastLoggedEmail(email: String) = sp.edit().putString("last_logged_email", email).apply()

    fun saveAppUrl(url: String?) = sp.edit().putString("app_url", url).apply()

    companion object {
        @JvmField
        val instance = ConfigHelper()

        // Returns the same object as the field, for callers that use a getter.
        fun getInstance() = instance
    }
}
