/*
 * Robolectric tests of the settings screen, launched with the extras MainActivity hands it. They
 * cover the reminder switches, which are saved at the panel's user/update, and the change-password
 * dialog. They also cover the version check against client/app/getVersion and the control file's
 * jump flag, and the licence dialog. Each test logs in, and users[0] in the panel's state is
 * asserted as that user.
 */
package com.pelmelio

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.pelmelio.helper.UserHelper
import com.pelmelio.ui.mine.SettingActivity
import com.pelmelio.view.TipsDialog
import com.pelmelio.yueshen.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class SettingTest : AppTest() {
    private fun setting() = launch(
        SettingActivity::class.java,
        Intent().putExtra("remind_expire", 1).putExtra("remind_traffic", 0).putExtra("tg_group", "https://t.me/example_group")
    )

    /** A reminder switch is saved at the panel; a refusal puts it back. */
    @Test
    fun remindersSavedOrReverted() {
        login()
        val activity = setting()
        val expired = activity.findViewById<SwitchCompat>(R.id.switch_expired)
        val traffic = activity.findViewById<SwitchCompat>(R.id.switch_traffic)
        assertTrue(expired.isChecked)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_other).visibility)
        // Changing the switch in code saves as a tap would; user/update changes only the flags it
        // is sent, each 0 or 1.
        traffic.isChecked = true
        waitUntil("saved") { panel.state.users[0].remind_traffic == 1 }
        assertEquals(1, panel.state.users[0].remind_expire)
        // With the saved auth emptied, the panel finds no session and refuses with 403.
        UserHelper.instance.saveAuth("")
        expired.isChecked = false
        waitUntil("refused") { toast() == "未登录或登陆已过期" }
        assertTrue(expired.isChecked)
        assertEquals(1, panel.state.users[0].remind_expire)
    }

    /** Change password: the old password's error, then success, which closes the dialog. */
    @Test
    fun changePassword() {
        login()
        val activity = setting()
        activity.findViewById<View>(R.id.tv_change_pwd).performClick()
        val dialog = dialog()!!
        dialog.findViewById<EditText>(R.id.et_pwd_old).setText("wrong")
        dialog.findViewById<EditText>(R.id.et_pwd_new).setText("newpass123")
        // A wrong old password gets 400 旧密码有误, shown as a toast, and the dialog stays open for
        // another try.
        dialog.findViewById<View>(R.id.tv_positive).performClick()
        waitUntil("old password error") { toast() == "旧密码有误" }
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.et_pwd_old).setText("demo12345")
        dialog.findViewById<View>(R.id.tv_positive).performClick()
        waitUntil("changed") { toast() == "修改成功" }
        assertFalse(dialog.isShowing)
        assertEquals("newpass123", panel.state.users[0].password)
    }

    /** The version check: the update dialog, the jump dialog when the control file asks for it, or "已是最新版本". */
    @Test
    fun versionCheck() {
        login()
        val activity = setting()
        val version = activity.findViewById<View>(R.id.ll_version)
        version.performClick()
        waitUntil("update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        panel.state.versionUpdateJump = true
        // The jump flag reaches the app only through the control file, so the file is written
        // again after the state changes.
        saveControl()
        version.performClick()
        waitUntil("jump dialog") { dialog() is TipsDialog }
        assertEquals("发现新版本", dialog()!!.text(R.id.tv_title))
        assertEquals("当前版本：1.2.3\n最新版本：1.3.0\n是否跳转至下载页？", dialogContent())
        // getVersion reads android_version from state on each call, so no rewrite is needed; equal
        // versions give the "latest" toast.
        panel.state.android_version = "1.2.3"
        version.performClick()
        waitUntil("latest") { toast() == "已是最新版本" }
    }

    /** A long press on the build time shows the licence information with the panel's address. */
    @Test
    fun licenceInfo() {
        login()
        val activity = setting()
        assertEquals("1.2.3", activity.window.decorView.text(R.id.tv_version))
        activity.findViewById<View>(R.id.ll_build_time).performLongClick()
        assertEquals("授权信息", dialog()!!.text(R.id.tv_title))
        // panel.url is the baseUrl written into the control file.
        assertTrue(dialogContent()!!.contains("授权域名：${panel.url}"))
    }
}
