/*
 * Publishes the application as a static lateinit context in onCreate; helpers and preference
 * stores read it, and reading it earlier throws.
 */
package com.pelmelio.app

import android.app.Application
import android.content.Context
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class MyApp : Hilt_MyApp() {
    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        lateinit var context: Context
    }
}
