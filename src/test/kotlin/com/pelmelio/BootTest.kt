package com.pelmelio

import android.content.Intent
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.ui.BootActivity
import com.pelmelio.yueshen.R
import org.junit.Assert.assertEquals
import org.junit.Test

class BootTest : AppTest() {
    /** J1: boot fetches the control file, then stops at the signature dialog, the checks being in force. */
    @Test
    fun bootStopsAtSignatureDialog() {
        launch(BootActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        waitUntil("signature dialog") { dialog()?.isShowing == true }
        assertEquals("联系开发者", dialog()!!.text(R.id.tv_positive))
        assertEquals("退出", dialog()!!.text(R.id.tv_negative))
        assertEquals("", ConfigHelper.instance.baseUrl)
    }
}
