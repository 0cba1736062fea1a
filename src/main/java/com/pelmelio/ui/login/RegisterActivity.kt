/*
 * Runs sign-up by email code. The user asks for a code, then enters it with a password. On success
 * the login answer goes back to LoginActivity as the activity result. Fields are checked locally
 * before any request, and the presenter reports back through onSend, onSendError, onRegister and
 * onRegisterError. The send button is locked for a countdown after each code is delivered.
 */
package com.pelmelio.ui.login

import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.gyf.immersionbar.ImmersionBar
import com.pelmelio.app.isEmail
import com.pelmelio.app.startCountdownCoroutines
import com.pelmelio.app.textFocusEnd
import com.pelmelio.app.toastSuccess
import com.pelmelio.base.BaseActivity
import com.pelmelio.mvp.contract.RegisterContract
import com.pelmelio.mvp.presenter.RegisterPresenter
import com.pelmelio.mvp.request.RegisterRequest
import com.pelmelio.mvp.request.SendEmailVerifyRequest
import com.pelmelio.mvp.response.LoginBean
import com.pelmelio.net.ApiException
import com.pelmelio.net.ApiResponse
import com.pelmelio.utils.GsonUtils
import com.pelmelio.yueshen.R
import kotlinx.android.synthetic.main.activity_forget.*

/*
    注册：成功后把登录结果交回 LoginActivity
 */
class RegisterActivity : BaseActivity<RegisterPresenter>(), RegisterContract.View {

    override fun initLayoutId() = R.layout.activity_forget

    override fun createPresenter() = RegisterPresenter(this)

    override fun initStatusBar() {
        super.initStatusBar()
        ImmersionBar.setStatusBarView(this, status_bar_view)
    }

    override fun initView() {
        tv_title.text = "注册"
        ib_right.visibility = View.GONE
        ib_back.setOnClickListener { onBackPressed() }
        ib_pwd.setOnClickListener {
            // look is true while the password is masked, so a click unmasks it and shows the
            // open-eye icon; the next click masks it again.
            val look = et_pwd.transformationMethod is PasswordTransformationMethod
            ib_pwd.setImageResource(if (look) R.drawable.ic_pwd_look else R.drawable.ic_pwd_un_look)
            et_pwd.transformationMethod =
                if (look) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
            et_pwd.textFocusEnd()
        }
        tv_send.setOnClickListener {
            val email = et_email.editableText.toString()
            // No code is requested unless the email is both present and well formed.
            if (checkEmail(email)) mPresenter?.send(SendEmailVerifyRequest().apply { this.email = email })
        }
        sl_commit.setOnClickListener {
            val email = et_email.editableText.toString()
            val code = et_code.editableText.toString()
            val pwd = et_pwd.editableText.toString()
            // Checked in screen order; the first empty or wrong field gets the error and the focus.
            if (checkEmail(email) && et_code.check(code.isNotEmpty(), "请输入验证码") &&
                et_pwd.check(pwd.isNotEmpty(), "请输入密码")
            ) {
                mPresenter?.register(RegisterRequest().apply {
                    this.email = email
                    this.password = pwd
                    this.email_code = code
                })
            }
        }
    }

    // The && stops at the first failure, so an empty email gets only the first message, never
    // both.
    private fun checkEmail(email: String) =
        et_email.check(email.isNotEmpty(), "请输入邮箱") && et_email.check(email.isEmail(), "邮箱格式不正确")

    // Marks the field only on failure and passes ok through, so the calls chain with && and stop
    // at the first bad field.
    private fun AppCompatEditText.check(ok: Boolean, message: String): Boolean {
        if (!ok) {
            error = message
            requestFocus()
            textFocusEnd()
        }
        return ok
    }

    override fun onSend(success: Boolean) {
        if (!success) {
            showError("发送失败，请重试")
            return
        }
        toastSuccess("验证码已发送至邮箱，请查收")
        et_code.setText("")
        et_code.requestFocus()
        // Only the countdown's start in this code disables the button, so a disabled button means
        // a countdown is running; a second one is not started.
        if (!tv_send.isEnabled) return
        // The countdown runs sixty ticks. Each tick shows the seconds left, its start disables the
        // button, and its end restores the label and enables the button again.
        startCountdownCoroutines(60, mScope, { tv_send.text = "${it}s" },
            { tv_send.isEnabled = false }, {
                tv_send.text = "发送"
                tv_send.isEnabled = true
            })
    }

    override fun onSendError(e: ApiException.RespException) {
        showError("发送失败，请重试")
    }

    /** LoginActivity's result callback logs in with these. */
    override fun onRegister(bean: LoginBean, email: String) {
        // The extras carry the token, the auth data, the admin flag (0 when absent) and the email
        // that was registered.
        setResult(
            LoginActivity.ACTION_LOGIN_SUCCESS, Intent()
                .putExtra("token", bean.token)
                .putExtra("auth_data", bean.auth_data)
                .putExtra("is_admin", bean.is_admin ?: 0)
                .putExtra("email", email)
        )
        finish()
    }

    /** As LoginActivity: the last email error, then the last password error, then the message, then the raw text. */
    override fun onRegisterError(e: ApiException.RespException) {
        // e.message is the server's error body when there was one. Text that fails to parse yields
        // null here, and the raw text is shown instead.
        val resp = try {
            GsonUtils.instance.gson.fromJson(e.message, ApiResponse::class.java)
        } catch (ex: Exception) {
            null
        }
        showError(resp?.run { errors?.email?.last() ?: errors?.password?.last() ?: message } ?: e.message)
    }
}
