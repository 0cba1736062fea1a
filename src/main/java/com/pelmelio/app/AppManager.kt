/*
 * Keeps one shared list of live activities so a single call can finish them all; BaseActivity adds
 * each in onCreate and removes it in onDestroy, and exit walks a copy of the list.
 */
package com.pelmelio.app

import android.app.Activity

/**
 * Knows the open activities; BaseActivity adds and removes itself.
 */
object AppManager {
    val activities = mutableListOf<Activity>()

    /**
     * Leaves the app by finishing every open activity. The process is left to the system.
     */
    fun exit(activity: Activity) {
        activities.toList().forEach { it.finish() }
        activity.finish()
    }
}
