/*
 * Checks the three ways boot can end. A fetched control file leads to the signature dialog. A
 * failed fetch with no saved panel leads to a retry dialog. A failed fetch with a saved panel
 * leads to the licence dialog.
 */
package com.pelmelio

import android.content.Intent
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.ui.BootActivity
import com.pelmelio.yueshen.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test

class BootTest : AppTest() {
    private fun boot() = launch(BootActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))

    /** Boot fetches the control file, then stops at the signature dialog, the checks being in force. */
    @Test
    fun bootStopsAtSignatureDialog() {
        boot()
        waitUntil("signature dialog") { dialog()?.isShowing == true }
        assertEquals("联系开发者", dialog()!!.text(R.id.tv_positive))
        assertEquals("退出", dialog()!!.text(R.id.tv_negative))
        // The check comes before the control file is saved.
        assertEquals("", ConfigHelper.instance.baseUrl)
    }

    /** A failed fetch with no saved panel offers a retry, which fetches again. */
    @Test
    fun failedFetchWithoutBaseUrlOffersRetry() {
        // Stopping the server before the launch makes the control fetch fail.
        panel.stop()
        boot()
        waitUntil("retry dialog") { dialogContent() == "获取云端配置失败，请重试" }
        val first = dialog()!!
        assertEquals("重试", first.text(R.id.tv_positive))
        first.findViewById<android.view.View>(R.id.tv_positive).performClick()
        // Waiting for a different dialog object shows that the retry caused a second fetch and a
        // fresh failure, rather than the old dialog still showing.
        waitUntil("second retry dialog") { dialog() !== first && dialogContent() == "获取云端配置失败，请重试" }
        assertNotSame(first, dialog())
    }

    /** A failed fetch with a saved panel checks the cached licence, which the stand-in decoder refuses. */
    @Test
    fun failedFetchWithBaseUrlChecksCachedLicence() {
        // Saving the control file first is what gives the app a saved panel.
        saveControl()
        panel.stop()
        val activity = boot()
        waitUntil("licence dialog") { dialogContent() == "当前客户端未授权，请联系客服" }
        dialog()!!.findViewById<android.view.View>(R.id.tv_positive).performClick()
        // Confirming the licence dialog ends the app's start.
        assertEquals(true, activity.isFinishing)
    }
}
