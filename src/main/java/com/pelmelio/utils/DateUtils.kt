/*
 * Formats epoch-millisecond times in the device's locale, either by a given pattern or as
 * chat-style relative labels.
 */
package com.pelmelio.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    fun currentTimeMillis() = System.currentTimeMillis()

    /**
     * A new formatter is made on each call, so no formatter instance is shared between callers.
     */
    fun format(time: Long = currentTimeMillis(), pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time))

    /** Chat-style time: "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" this year, else the full date. */
    fun formatQQTime(time: Long): String {
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = time }
        val sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
        // The difference in day of year: for example, day 100 now against day 99 then gives 1. A
        // future time gives a negative number and falls to the month-day form.
        val days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR)
        return when {
            sameYear && days == 0 -> format(time, "HH:mm")
            sameYear && days == 1 -> format(time, "昨天 HH:mm")
            sameYear -> format(time, "MM-dd HH:mm")
            else -> format(time, "yyyy-MM-dd HH:mm")
        }
    }
}
