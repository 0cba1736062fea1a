/*
 * Gathers top-level helpers the screens share: resource lookups, unit and price formatting,
 * keyboard and link handling, toasts, a coroutine countdown, version comparison and an error view
 * for list adapters. Most of them read MyApp.context, so they work only after the application's
 * onCreate has run. Many come in pairs: an extension and a plain function that forwards to it, so
 * callers can use either form.
 */
package com.pelmelio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.URLSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.pelmelio.utils.DateUtils
import com.pelmelio.view.MyTextView
import com.pelmelio.yueshen.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

// Resources by id, each in the forms the screens call: R.color.x.asColor, R.color.x.getAsColor(),
// getAsColor(R.color.x).
val Int.asColor: Int get() = ContextCompat.getColor(MyApp.context, this)
/**
 * The JvmName values keep the extension and the plain function from sharing one JVM name, since
 * both take a single Int.
 */
@JvmName("colorOfId") fun Int.getAsColor(): Int = asColor
@JvmName("colorOf") fun getAsColor(id: Int): Int = id.asColor
fun Int.getAsString(): String = MyApp.context.getString(this)
@JvmName("stringOf") fun getAsString(id: Int): String = id.getAsString()
/**
 * Inflated with no parent, so the root's layout params apply only once the view is added to a
 * parent.
 */
fun Int.getAsView(): View = LayoutInflater.from(MyApp.context).inflate(this, null)

/**
 * Rounds to the nearest pixel: at density 2.75, 10.dp is 27.5 + 0.5, which truncates to 28.
 */
val Int.dp: Int get() = (this * MyApp.context.resources.displayMetrics.density + 0.5f).toInt()
@JvmName("dpOf") fun getDp(value: Int): Int = value.dp

/**
 * A null time gives an empty string rather than a date.
 */
fun dateFormat(time: Long?, pattern: String): String = time?.let { DateUtils.format(it, pattern) } ?: ""
fun Long.dateFormat(pattern: String = "yyyy-MM-dd HH:mm"): String = DateUtils.format(this, pattern)

/** Amounts are in cents: 1234 shows as "12.34". */
fun Int?.toPriceShow(): String = String.format(Locale.US, "%.2f", (this ?: 0) / 100.0)

/** A byte count in the largest unit that keeps it at 1 or more: B, KB, MB or GB. */
fun flowAutoShow(bytes: Double): String {
    val units = arrayOf("B", "KB", "MB", "GB")
    var value = bytes
    var unit = 0
    // Stops at GB. 1536 becomes "1.50 KB"; 3,221,225,472 is divided three times and becomes "3.00
    // GB"; larger values stay in GB and go above 1024.
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    // Locale.US keeps the decimal point a dot, whatever the device's language.
    return String.format(Locale.US, "%.2f %s", value, units[unit])
}

fun String.isEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()
@JvmName("isEmailOf") fun isEmail(text: String): Boolean = text.isEmail()

/**
 * Puts the cursor after the last character; an empty or null text puts it at 0.
 */
fun EditText.textFocusEnd() = setSelection(text?.length ?: 0)

fun hideSoftInput(activity: Activity) {
    // With no focused view there is no window token to hide the keyboard from, so nothing happens.
    val view = activity.currentFocus ?: return
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}

/** Keeps the links of a text but draws them without underline. */
fun TextView.removeLinksUnderline() {
    // Works on a copy of the text; the change shows only when the copy is assigned back at the
    // end.
    val spannable = SpannableString(text)
    spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach {
        val start = spannable.getSpanStart(it)
        val end = spannable.getSpanEnd(it)
        // Each URLSpan is swapped for a subclass over the same range and URL; that subclass draws
        // the default link style and then turns the underline off.
        spannable.removeSpan(it)
        spannable.setSpan(object : URLSpan(it.url) {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    text = spannable
}

/** Opens a link in the browser; an empty link or no browser does nothing. */
fun Context.openBrowserUrl(url: String?) {
    if (url.isNullOrEmpty()) return
    try {
        // Any exception from startActivity is caught and printed, never rethrown.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
@JvmName("openBrowserUrlOf") fun openBrowserUrl(context: Context, url: String?) = context.openBrowserUrl(url)

/**
 * Every toast kind shares this one short toast on the application context; a null message shows an
 * empty toast.
 */
private fun toast(message: String?) = Toast.makeText(MyApp.context, message ?: "", Toast.LENGTH_SHORT).show()
fun toastSuccess(message: String?) = toast(message)
fun toastError(message: String?) = toast(message)
fun String?.toastWarning() = toast(this)

/** Counts down from total to 1, once a second: onStart, then onTick with each value, then onFinish. */
fun startCountdownCoroutines(
    total: Int,
    scope: CoroutineScope,
    onTick: (Int) -> Unit,
    onStart: (() -> Unit)? = null,
    onFinish: (() -> Unit)? = null
): Job = scope.launch {
    onStart?.invoke()
    for (left in total downTo 1) {
        onTick(left)
        // The tick comes before the delay, so a total of 3 calls onTick with 3, 2 and 1, and
        // onFinish runs about three seconds after the start. A total of 0 runs onFinish right
        // after onStart. Cancelling the job during a delay skips onFinish.
        delay(1000)
    }
    onFinish?.invoke()
}

/** True when the given version is newer than the installed one, compared number by number. */
fun compareVersion(version: String?): Boolean {
    val context = MyApp.context
    // A missing versionName compares as an empty string, which splits into a single part read as
    // 0.
    val current = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    // A part that isn't a number counts as 0; a null version is never newer.
    val remote = version?.split(".")?.map { it.trim().toIntOrNull() ?: 0 } ?: return false
    val local = current.split(".").map { it.toIntOrNull() ?: 0 }
    // Missing parts count as 0. Remote 2.10 against installed 2.9.1 gives 10 - 9 > 0 at the second
    // part, so the result is true; 1.0 against 1 finds no difference and gives false.
    for (i in 0 until maxOf(remote.size, local.size)) {
        val diff = remote.getOrElse(i) { 0 } - local.getOrElse(i) { 0 }
        if (diff != 0) return diff > 0
    }
    return false
}

/** Shows a message in place of the list. */
fun BaseQuickAdapter<*, *>.setErrorText(message: String?) {
    // A fresh error view is inflated on each call and set as the adapter's empty view, so it shows
    // only while the list has no items.
    val view = R.layout.view_error.getAsView()
    view.findViewById<MyTextView>(R.id.tv_error).text = message
    setEmptyView(view)
}
/**
 * Same as setErrorText, under another name.
 */
fun BaseQuickAdapter<*, *>.setErrorView(message: String?) = setErrorText(message)
