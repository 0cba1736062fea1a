// Stand-in for Clash's compat helper (not served): Android's own HTML parser.
package com.github.kr328.clash.common.compat

import android.text.Html
import android.text.Spanned

fun fromHtmlCompat(html: String): Spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
