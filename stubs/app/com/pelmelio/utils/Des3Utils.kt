// Stand-in for the licence decoder. Its key is hidden, and no working decoder is written here:
// every input decodes to "", so the licence check refuses.
package com.pelmelio.utils

object Des3Utils {
    @Suppress("UNUSED_PARAMETER")
    fun decrypt(text: String?): String = ""
}
