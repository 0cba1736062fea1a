/*
 * Robolectric tests of registration and password reset against the panel, which stores each
 * six-digit code in mailedCodes instead of mailing it. Register is started from Login for a
 * result. Once the panel has created the user, Register finishes with ACTION_LOGIN_SUCCESS and the
 * new session, which Login then keeps. The panel checks a registration's email format, whether the
 * email is taken, the password's length and then the code. A reset checks email, password, that
 * the user exists, then the code, and a code is removed once used.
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
import com.pelmelio.ui.login.ForgetActivity
import com.pelmelio.ui.login.LoginActivity
import com.pelmelio.ui.login.RegisterActivity
import com.pelmelio.yueshen.R
import kotlinx.android.synthetic.main.activity_forget.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RegisterTest : AppTest() {
    /** Register, opened from Login, hands the new session back, and Login logs in with it. */
    @Test
    fun registerLogsIn() {
        saveControl()
        val login = launch(LoginActivity::class.java)
        login.findViewById<View>(R.id.tv_register).performClick()
        // Keeping Login's request lets the test launch Register with that intent and later hand
        // the result back.
        val request = shadowOf(login).nextStartedActivityForResult
        val register = launch(RegisterActivity::class.java, request.intent)
        register.et_email.setText("new@example.com")
        register.tv_send.performClick()
        waitUntil("code sent") { panel.mailedCodes["new@example.com"] != null }
        waitUntil("countdown") { !register.tv_send.isEnabled }
        register.et_code.setText(panel.mailedCodes["new@example.com"])
        register.et_pwd.setText("secret123")
        register.sl_commit.performClick()
        waitUntil("registered") { register.isFinishing }
        val result = shadowOf(register)
        assertEquals(LoginActivity.ACTION_LOGIN_SUCCESS, result.resultCode)
        // receiveResult passes Register's result to Login's onActivityResult, which Robolectric
        // does not do by itself.
        shadowOf(login).receiveResult(request.intent, result.resultCode, result.resultIntent)
        assertEquals(MainActivity::class.java.name, started(login)!!.component!!.className)
        assertEquals("new@example.com", ConfigHelper.instance.lastLoggedEmail)
        assertEquals(result.resultIntent.getStringExtra("auth_data"), UserHelper.instance.auth)
    }

    /** The panel's field errors: the email's first, then the password's. */
    @Test
    fun registerShowsFieldErrors() {
        saveControl()
        val register = launch(RegisterActivity::class.java)
        register.et_email.setText("demo@example.com")
        register.et_code.setText("000000")
        register.et_pwd.setText("short")
        // This email already exists, so the panel refuses before the password and code are looked
        // at.
        register.sl_commit.performClick()
        waitUntil("email error") { dialogContent() == "邮箱已在系统中存在" }
        // Next, the five-character password fails the at-least-eight rule, and the code 000000 is
        // never reached.
        register.et_email.setText("other@example.com")
        register.sl_commit.performClick()
        waitUntil("password error") { dialogContent() == "密码必须大于8个字符" }
    }

    /** The code is sent, with a countdown, and the password reset. */
    @Test
    fun forgetResetsPassword() {
        saveControl()
        val activity = launch(ForgetActivity::class.java)
        // The screen checks email, then code, then password, stopping at the first empty one.
        activity.sl_commit.performClick()
        assertEquals("请输入邮箱", activity.et_email.error)
        activity.et_email.setText("demo@example.com")
        activity.sl_commit.performClick()
        assertEquals("请输入验证码", activity.et_code.error)
        activity.tv_send.performClick()
        waitUntil("code sent") { toast() == "验证码已发送至邮箱，请查收" }
        assertFalse(activity.tv_send.isEnabled)
        // The panel removes a code after it matches, so each code works once.
        activity.et_code.setText(panel.mailedCodes["demo@example.com"])
        activity.sl_commit.performClick()
        assertEquals("请输入新密码", activity.et_pwd.error)
        activity.et_pwd.setText("newpass123")
        activity.sl_commit.performClick()
        waitUntil("success dialog") { dialogContent() == "密码重置成功！" }
        assertEquals("newpass123", panel.state.users[0].password)
    }

    /** A wrong code is refused with the panel's message. */
    @Test
    fun forgetRefusesWrongCode() {
        saveControl()
        val activity: Activity = launch(ForgetActivity::class.java)
        activity.et_email.setText("demo@example.com")
        // The password is long enough and the user exists, so the panel reaches the code, where
        // 123 matches nothing mailed.
        activity.et_code.setText("123")
        activity.et_pwd.setText("newpass123")
        activity.sl_commit.performClick()
        waitUntil("refusal") { dialogContent() == "邮箱验证码有误" }
    }
}
