/*
 * Runs the password-reset screen: the user requests an emailed verification code, then submits
 * email, code and new password through ForgetPresenter, which reports back via onSend,
 * onSendError, onResetPwd and onResetPwdError. Field validation happens in doSend and doCommit
 * before any presenter call, and the first invalid field gets an error and focus. A successful
 * send clears and focuses the code field and starts a 60-step countdown that keeps the send button
 * disabled. initView also computes the SHA1 fingerprint of the package's signing certificate and
 * shows a blocking dialog when it differs from Clash.nativeCertSHA1().
 */
package com.pelmelio.ui.login

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Typeface
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View

import com.github.kr328.clash.core.Clash
import com.gyf.immersionbar.ImmersionBar
import com.lihang.ShadowLayout
import com.pelmelio.yueshen.R
import com.pelmelio.app.AppManager
import com.pelmelio.app.getAsColor
import com.pelmelio.app.isEmail
import com.pelmelio.app.openBrowserUrl
import com.pelmelio.app.startCountdownCoroutines
import com.pelmelio.app.textFocusEnd
import com.pelmelio.app.toastSuccess
import com.pelmelio.base.BaseActivity
import com.pelmelio.mvp.contract.ForgetContract
import com.pelmelio.mvp.presenter.ForgetPresenter
import com.pelmelio.mvp.request.ResetPwdRequest
import com.pelmelio.mvp.request.SendEmailVerifyRequest
import com.pelmelio.net.ApiException
import com.pelmelio.net.ApiResponse
import com.pelmelio.utils.GsonUtils
import com.pelmelio.view.MyTextView
import com.pelmelio.view.TipsDialog

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale

import kotlinx.android.synthetic.main.activity_forget.*

/*
    重置密码
 */
class ForgetActivity : BaseActivity<ForgetPresenter>(), ForgetContract.View, View.OnClickListener {

    // Focus handlers take the activity explicitly; each one routes to focusItem with the label and
    // ShadowLayout that belong to its input field.
    companion object {

        private fun emailFocusChanged(activity: ForgetActivity, v: View, focus: Boolean) {
            focusEmailItem(activity, v, focus)
        }

        /**
         * The view argument is passed along but never read; only the focus flag and the activity's
         * fields decide the styling.
         */
        private fun focusEmailItem(activity: ForgetActivity, @Suppress("UNUSED_PARAMETER") v: View, focus: Boolean) {
            activity.focusItem(focus, activity.tv_email, activity.sl_email)
        }

        private fun codeFocusChanged(activity: ForgetActivity, v: View, focus: Boolean) {
            focusCodeItem(activity, v, focus)
        }

        private fun focusCodeItem(activity: ForgetActivity, @Suppress("UNUSED_PARAMETER") v: View, focus: Boolean) {
            activity.focusItem(focus, activity.tv_code, activity.sl_code)
        }

        private fun pwdFocusChanged(activity: ForgetActivity, v: View, focus: Boolean) {
            focusPwdItem(activity, v, focus)
        }

        private fun focusPwdItem(activity: ForgetActivity, @Suppress("UNUSED_PARAMETER") v: View, focus: Boolean) {
            activity.focusItem(focus, activity.tv_pwd, activity.sl_pwd)
        }
    }

    // 密码是否明文
    private var mPwdLook = false

    override fun initLayoutId(): Int {
        return R.layout.activity_forget
    }

    override fun createPresenter(): ForgetPresenter {
        return ForgetPresenter(this)
    }

    override fun initStatusBar() {
        super.initStatusBar()

        ImmersionBar.setStatusBarView(this, status_bar_view)
    }

    override fun initView() {
        tv_title.setText("重置密码")
        ib_right.visibility = View.GONE

        ib_back.setOnClickListener(this)
        tv_send.setOnClickListener(this)
        ib_pwd.setOnClickListener(this)
        sl_commit.setOnClickListener(this)
        // Each input restyles its own label and frame as focus enters or leaves it, so only the
        // focused row is highlighted.
        et_email.setOnFocusChangeListener { v, focus -> emailFocusChanged(this@ForgetActivity, v, focus) }
        et_code.setOnFocusChangeListener { v, focus -> codeFocusChanged(this@ForgetActivity, v, focus) }
        et_pwd.setOnFocusChangeListener { v, focus -> pwdFocusChanged(this@ForgetActivity, v, focus) }

        // Native reference value that the fingerprint computed below must equal exactly, including
        // letter case and colon separators.
        val sha1 = Clash.nativeCertSHA1()

        // 计算安装包签名证书的 SHA1 指纹（大写十六进制，冒号分隔），与 native 中的值比对
        val packageInfo: PackageInfo? = try {
            this.packageManager.getPackageInfo(this.packageName, PackageManager.GET_SIGNATURES)
        } catch (ex: PackageManager.NameNotFoundException) {
            null
        }
        // Only the first signature is examined; a missing package or missing signatures falls
        // through to an empty fingerprint.
        val signParams: Array<Signature>? = packageInfo?.signatures
        val digitalSign = if (signParams != null) {
            val asInputStream = ByteArrayInputStream(signParams[0].toByteArray())
            var x509Cert: X509Certificate? = null
            var cf: CertificateFactory? = null

            try {
                // Any failure here leaves cf null, so no certificate is produced and pubKey stays
                // null.
                cf = CertificateFactory.getInstance("X509")
            } catch (ex: Exception) {
            }

            try {
                x509Cert = cf?.generateCertificate(asInputStream) as X509Certificate
            } catch (ex: Exception) {
            }
            var pubKey: String? = null
            try {
                // The digest is taken over the whole encoded certificate, despite the variable
                // name publicKey.
                val md = MessageDigest.getInstance("SHA1")
                val cert = x509Cert
                if (cert != null) {
                    val publicKey = md.digest(cert.encoded)
                    val str = StringBuilder(publicKey.size * 2)
                    for (i in publicKey.indices) {
                        // toHexString sign-extends negative bytes, e.g. -102 gives "ffffff9a",
                        // which the next steps cut to "9a"; byte 10 gives "a", padded to "0a".
                        var h = Integer.toHexString(publicKey[i].toInt())
                        val l = h.length
                        if (l == 1) {
                            h = "0$h"
                        }
                        if (l > 2) {
                            h = h.substring(l - 2, l)
                        }
                        // Uppercased and colon-joined, so a three-byte digest of 10, -102, 0
                        // becomes "0A:9A:00".
                        str.append(h.toUpperCase(Locale.getDefault()))
                        if (i < publicKey.size - 1) {
                            str.append(':')
                        }
                    }
                    pubKey = str.toString()
                }
            } catch (e1: NoSuchAlgorithmException) {
            } catch (e1: CertificateEncodingException) {
            }

            // Every failure path above ends here as an empty string, which is compared with the
            // native value like any other result.
            pubKey ?: ""
        } else {
            ""
        }
        // On mismatch the dialog offers only leaving the app or opening the link returned by
        // nativePiracyLink.
        if (digitalSign != sha1) {
            TipsDialog(this)
                .show {
                    title(Clash.nativePiracyTitle())
                    content(Clash.nativePiracyContent())
                    negative("退出") {
                        AppManager.exit(this@ForgetActivity)
                    }
                    positive("联系开发者") {
                        openBrowserUrl(this@ForgetActivity, Clash.nativePiracyLink())
                    }
                }
        }
    }

    // Views are matched by identity against the synthetic view references; clicks on any other
    // view are ignored.
    override fun onClick(v: View) {
        when (v) {
            ib_back -> {
                onBackPressed()
            }
            tv_send -> {
                doSend()
            }
            ib_pwd -> {
                changePwdLook()
            }
            sl_commit -> {
                doCommit()
            }
        }
    }

    // mPwdLook true means the password is shown as plain text; each call flips the icon, the
    // transformation and the flag together so they stay in step.
    private fun changePwdLook() {
        if (mPwdLook) {
            ib_pwd.setImageResource(R.drawable.ic_pwd_un_look)
            et_pwd.transformationMethod = PasswordTransformationMethod.getInstance()
            et_pwd.textFocusEnd()
            mPwdLook = false
        } else {
            ib_pwd.setImageResource(R.drawable.ic_pwd_look)
            et_pwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            et_pwd.textFocusEnd()
            mPwdLook = true
        }
    }

    // Checks run in order email present, email format, code present, password present; the first
    // failure marks that field and returns without a request.
    private fun doCommit() {
        val email = et_email.editableText.toString()
        val code = et_code.editableText.toString()
        val pwd = et_pwd.editableText.toString()

        if (email.isEmpty()) {
            et_email.apply {
                error = "请输入邮箱"
                requestFocus()
                textFocusEnd()
            }
            return
        }
        if (!isEmail(email)) {
            et_email.apply {
                error = "邮箱格式不正确"
                requestFocus()
                textFocusEnd()
            }
            return
        }
        if (code.isEmpty()) {
            et_code.apply {
                error = "请输入验证码"
                requestFocus()
                textFocusEnd()
            }
            return
        }
        if (pwd.isEmpty()) {
            et_pwd.apply {
                error = "请输入新密码"
                requestFocus()
                textFocusEnd()
            }
            return
        }

        // With no presenter the call is skipped silently and no feedback is shown.
        mPresenter?.resetPwd(ResetPwdRequest().apply {
            this.email = email
            this.password = pwd
            this.email_code = code
        })
    }

    // Only the email is needed to request a code, so this repeats just the email checks from
    // doCommit.
    private fun doSend() {
        val email = et_email.editableText.toString()

        if (email.isEmpty()) {
            et_email.apply {
                error = "请输入邮箱"
                requestFocus()
                textFocusEnd()
            }
            return
        }
        if (!isEmail(email)) {
            et_email.apply {
                error = "邮箱格式不正确"
                requestFocus()
                textFocusEnd()
            }
            return
        }

        mPresenter?.send(SendEmailVerifyRequest().apply {
            this.email = email
        })
    }

    // Focused rows get a bold label and blue stroke; unfocused rows return to the default face and
    // light stroke.
    private fun focusItem(focus: Boolean, tv: MyTextView, sl: ShadowLayout) {
        if (focus) {
            tv.typeface = Typeface.DEFAULT_BOLD
            sl.setStrokeColor(getAsColor(R.color.blue_677))
        } else {
            tv.typeface = Typeface.DEFAULT
            sl.setStrokeColor(getAsColor(R.color.white_dde))
        }
    }

    override fun onSend(success: Boolean) {
        if (success) {
            toastSuccess("验证码已发送至邮箱，请查收")
            // The old code is cleared so the user types the newly sent one, with the cursor placed
            // in that field.
            et_code.apply {
                setText("")
                requestFocus()
                textFocusEnd()
            }
            startCountdown()
        } else {
            showError("发送失败，请重试")
        }
    }

    // The server's error detail is not shown for send failures, unlike onResetPwdError.
    override fun onSendError(e: ApiException.RespException) {
        showError("发送失败，请重试")
    }

    private fun startCountdown() {
        tv_send.apply {
            // If the button is already disabled, a countdown is running, so a second success does
            // not start another one.
            if (!isEnabled) return
            // Runs in mScope; the lambdas are the per-tick label such as "42s", the start step
            // that disables the button, and the finish step that restores "发送" and re-enables it.
            startCountdownCoroutines(
                60,
                mScope,
                {
                    text = "${it}s"
                }, {
                    isEnabled = false
                }, {
                    text = "发送"
                    isEnabled = true
                }
            )
        }
    }

    // A false result without an exception gets only a generic message; server details arrive
    // through onResetPwdError.
    override fun onResetPwd(success: Boolean) {
        if (success) {
            TipsDialog(this@ForgetActivity)
                .show {
                    title("温馨提示")
                    content("密码重置成功！")
                    // With no negative button, the only way out is the positive action, which
                    // finishes this screen.
                    hideNegative()
                    positive("去登陆") {
                        finish()
                    }
                }
        } else {
            showError("密码重置失败，请重试")
        }
    }

    override fun onResetPwdError(e: ApiException.RespException) {
        // The exception message is read as a JSON ApiResponse body; a parse failure is logged and
        // treated as no structured error.
        val err = try {
            GsonUtils.getInstance().getGson().fromJson(e.message, ApiResponse::class.java)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
        // Preference order is last email error, then last password error, then the body's message,
        // then the raw exception text; for example {"errors":{"email":["a","b"]}} shows "b".
        var errStr = err?.errors?.email?.last()
        if (errStr == null) {
            val password = err?.errors?.password
            errStr = if (password != null) password.last() else err?.message
        }
        if (errStr == null) {
            errStr = e.message
        }
        showError(errStr)
    }

}
