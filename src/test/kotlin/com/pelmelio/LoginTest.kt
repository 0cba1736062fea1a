/*
 * Robolectric tests of the welcome pager and the login screen against the panel. They cover
 * finishing the first start, a successful login, the checks made before any request, a refused
 * login, and a failure with the server stopped. Login tests call saveControl first so the app can
 * read the panel's baseUrl from the control file. The panel's passport/auth/login checks the email
 * format, then an empty password, then looks for a user with that email and password.
 */
package com.pelmelio

import android.app.Activity
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.helper.UserHelper
import com.pelmelio.ui.MainActivity
import com.pelmelio.ui.WelcomeActivity
import com.pelmelio.ui.WelcomeFragment
import com.pelmelio.ui.login.ForgetActivity
import com.pelmelio.ui.login.LoginActivity
import com.pelmelio.ui.login.RegisterActivity
import com.pelmelio.yueshen.R
import kotlinx.android.synthetic.main.activity_welcome.*
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    /** The last page's button marks the first start done and opens Login. */
    @Test
    fun welcomeDoneOpensLogin() {
        val activity = launch(WelcomeActivity::class.java)
        activity.view_pager.setCurrentItem(2, false)
        idle()
        // The pager keeps neighbouring pages alive, so several fragments exist; single fails
        // unless exactly one of them shows the done button.
        val pages = (activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<WelcomeFragment>().map { it.requireView() }
        val done = pages.map { it.findViewById<View>(R.id.sl_done) }.single { it.visibility == View.VISIBLE }
        done.performClick()
        assertFalse(ConfigHelper.instance.firstStart)
        assertEquals(LoginActivity::class.java.name, started(activity)!!.component!!.className)
    }

    /** Logging in keeps the session and the email, and opens Main. */
    @Test
    fun loginOpensMain() {
        saveControl()
        val activity = launch(LoginActivity::class.java)
        // The description comes from guest/comm/config, so waiting for it shows the app has
        // reached the panel before the form is sent.
        waitUntil("app description") { activity.tv_ad.text.toString() == "稳定、快速的网络加速服务" }
        activity.et_email.setText("demo@example.com")
        activity.et_pwd.setText("demo12345")
        activity.cb_agreement.isChecked = true
        activity.sl_login.performClick()
        // peekNextStartedActivity leaves the intent queued, so it can still be read below.
        waitUntil("main") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, started(activity)!!.component!!.className)
        // The panel's auth_data is "Bearer " plus a random token, and the app must keep the whole
        // string.
        assertTrue(UserHelper.instance.auth.startsWith("Bearer "))
        assertEquals("demo@example.com", ConfigHelper.instance.lastLoggedEmail)
    }

    /** The fields are checked in order, then the agreement box; nothing is sent until all pass. */
    @Test
    fun loginChecksFieldsInOrder() {
        saveControl()
        val activity = launch(LoginActivity::class.java)
        assertEquals(View.VISIBLE, activity.ll_agreement.visibility)
        activity.sl_login.performClick()
        assertEquals("请输入邮箱", activity.et_email.error)
        // Without an @ the address fails the format check before the password is looked at.
        activity.et_email.setText("demo")
        activity.sl_login.performClick()
        assertEquals("邮箱格式不正确", activity.et_email.error)
        activity.et_email.setText("demo@example.com")
        activity.sl_login.performClick()
        assertEquals("请输入密码", activity.et_pwd.error)
        activity.et_pwd.setText("demo12345")
        activity.sl_login.performClick()
        assertEquals("请阅读并同意隐私政策及用户协议", toast())
        // No activity starts, since every click here stopped at a check in the app.
        assertNull(started(activity))
    }

    /** A refused login shows the panel's message; the eye shows the password; back twice exits. */
    @Test
    fun loginRefusalEyeAndBack() {
        saveControl()
        val activity = launch(LoginActivity::class.java)
        activity.et_email.setText("demo@example.com")
        // No user has this password, so the panel answers 400 with 邮箱或密码错误, which is shown in a
        // dialog.
        activity.et_pwd.setText("wrong-password")
        activity.cb_agreement.isChecked = true
        activity.sl_login.performClick()
        waitUntil("refusal") { dialogContent() == "邮箱或密码错误" }
        activity.ib_pwd.performClick()
        assertTrue(activity.et_pwd.transformationMethod is HideReturnsTransformationMethod)
        // The first back press only warns with a toast; the second finishes the activity.
        activity.onBackPressed()
        assertEquals("再按一次退出", toast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** With no answer from the panel, the failure's own text is shown. */
    @Test
    fun loginShowsRawFailure() {
        saveControl()
        // With the server stopped the request cannot connect, and the dialog shows the exception's
        // own message; only its start is checked.
        panel.stop()
        val activity = launch(LoginActivity::class.java)
        activity.et_email.setText("demo@example.com")
        activity.et_pwd.setText("demo12345")
        activity.cb_agreement.isChecked = true
        activity.sl_login.performClick()
        waitUntil("failure text") { dialogContent()?.startsWith("Failed to connect") == true }
    }
}
