// Stand-in for the native library behind Clash (not served). It holds no certificate fingerprint,
// so the app's signature check never passes; the texts of its dialog are hidden in the native
// code and are left empty here.
package com.github.kr328.clash.core

object Clash {
    fun nativeCertSHA1(): String? = null

    fun nativePiracyTitle(): String = ""

    fun nativePiracyContent(): String = ""

    fun nativePiracyLink(): String = ""
}
