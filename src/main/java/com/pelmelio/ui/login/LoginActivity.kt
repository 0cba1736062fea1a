/*
 * Runs the sign-in screen: it validates the email and password, sends a LoginRequest through the
 * presenter, and on success stores the token, auth data and email in onLogin, then opens
 * MainActivity and finishes. The same onLogin path runs when RegisterActivity returns
 * ACTION_LOGIN_SUCCESS with the credentials as extras. initView also asks for remote config, uses
 * stored control data to show or hide the agreement row, and compares the signing certificate's
 * SHA1 fingerprint with an expected value, showing a dialog when they differ. initView fills
 * mPrivacyLink and mServiceLink, and onClick reads them later.
 */
package com.pelmelio.ui.login

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Typeface
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.os.bundleOf
import com.github.kr328.clash.core.Clash
import com.gyf.immersionbar.ImmersionBar
import com.lihang.ShadowLayout
import com.pelmelio.yueshen.R
import com.pelmelio.app.AppManager
import com.pelmelio.app.MyApp
import com.pelmelio.app.getAsColor
import com.pelmelio.app.getAsString
import com.pelmelio.app.isEmail
import com.pelmelio.app.openBrowserUrl
import com.pelmelio.app.textFocusEnd
import com.pelmelio.app.toastWarning
import com.pelmelio.base.BaseActivity
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.helper.UserHelper
import com.pelmelio.mvp.contract.LoginContract
import com.pelmelio.mvp.presenter.LoginPresenter
import com.pelmelio.mvp.request.LoginRequest
import com.pelmelio.mvp.response.ConfigBean
import com.pelmelio.mvp.response.LoginBean
import com.pelmelio.net.ApiException
import com.pelmelio.net.ApiResponse
import com.pelmelio.ui.MainActivity
import com.pelmelio.utils.DateUtils
import com.pelmelio.utils.GsonUtils
import com.pelmelio.view.MyTextView
import com.pelmelio.view.TipsDialog
import im.crisp.client.Crisp
import kotlinx.android.synthetic.main.activity_login.*
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale

class LoginActivity : BaseActivity<LoginPresenter>(), LoginContract.View,
    View.OnClickListener {
  /**
   * Time of the last back press that showed the exit hint; it starts at zero, so the first press
   * only warns.
   */
  private var mExitTime: Long = 0
  /**
   * True while the password shows as plain text; only changePwdLook flips it.
   */
  private var mPwdLook = false
  /**
   * Both links stay empty unless the control data says to show agreements and supplies both links.
   */
  private var mServiceLink = ""
  private var mPrivacyLink = ""

  override fun initLayoutId(): Int {
    return R.layout.activity_login
  }

  override fun initStatusBar() {
    super.initStatusBar()
    ImmersionBar.setStatusBarView(this, status_bar_view)
  }

  override fun initView() {
    tv_cr.text = "© ${DateUtils.format(pattern = "yyyy")} · ${R.string.app_name.getAsString()}"

    ib_pwd.setOnClickListener(this)
    tv_forget.setOnClickListener(this)
    sl_login.setOnClickListener(this)
    tv_register.setOnClickListener(this)
    tv_agreement_privacy.setOnClickListener(this)
    tv_agreement_service.setOnClickListener(this)

    // A focus change restyles the matching label and frame through focusItem.
    et_email.setOnFocusChangeListener { v, hasFocus -> onEmailFocusChanged(v, hasFocus) }
    et_pwd.setOnFocusChangeListener { v, hasFocus -> onPwdFocusChanged(v, hasFocus) }

    // Fills in the email that onLogin saved on the last successful sign-in.
    val email = ConfigHelper.instance.lastLoggedEmail
    if (email.isNotEmpty()) {
      et_email.setText(email)
    }

    // The result comes back later through onConfig.
    mPresenter?.config()

    val controlData = ConfigHelper.instance.controlData
    if (controlData != null) {
      if (!controlData.crispId.isNullOrEmpty()) {
        Crisp.resetChatSession(MyApp.context)
      }

      // The agreement row starts hidden and is shown only when show is true and both links are
      // non-empty; while it is hidden, doLogin skips the checkbox check.
      ll_agreement.visibility = View.GONE
      controlData.agreements?.run {
        if (show == true && !serviceLink.isNullOrEmpty() && !privacyLink.isNullOrEmpty()) {
          ll_agreement.visibility = View.VISIBLE
          mPrivacyLink = privacyLink ?: ""
          mServiceLink = serviceLink ?: ""
        }
      }
    }

    // Compare the SHA1 fingerprint of the app's signing certificate with the expected one
    val piracyCheckRight = Clash.nativeCertSHA1()
    // Stays empty if any step below fails (no signatures, no factory, a bad certificate or a
    // missing digest), so a failure is compared as an empty string.
    var piracyCheckNow = ""
    val packageInfo: PackageInfo? = try {
      packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
    } catch (e: PackageManager.NameNotFoundException) {
      null
    }
    val signatures: Array<Signature>? = packageInfo?.signatures
    if (signatures != null) {
      // Only the first signature is fingerprinted.
      val stream = ByteArrayInputStream(signatures[0].toByteArray())
      val factory: CertificateFactory? = try {
        CertificateFactory.getInstance("X509")
      } catch (e: Exception) {
        null
      }
      val certificate: X509Certificate? = try {
        // If the factory is null, the cast of the null result throws, and the catch turns that
        // into a null certificate.
        factory?.generateCertificate(stream) as X509Certificate
      } catch (e: Exception) {
        null
      }
      var fingerprint: String? = null
      try {
        val digest = MessageDigest.getInstance("SHA1")
        if (certificate != null) {
          val publicKey = digest.digest(certificate.encoded)
          val builder = StringBuilder(publicKey.size * 2)
          for (i in publicKey.indices) {
            // Negative bytes sign-extend: byte -1 gives ffffffff, which the substring trims to ff,
            // while byte 10 gives a, which is padded to 0a.
            var h = Integer.toHexString(publicKey[i].toInt())
            val length = h.length
            if (length == 1) {
              h = "0$h"
            }
            if (length > 2) {
              h = h.substring(length - 2, length)
            }
            // The result is uppercase pairs joined by colons, such as AB:0C:..., and a 20-byte
            // digest gives 59 characters.
            builder.append(h.uppercase(Locale.getDefault()))
            if (i < publicKey.size - 1) {
              builder.append(':')
            }
          }
          fingerprint = builder.toString()
        }
      } catch (e: NoSuchAlgorithmException) {
      } catch (e: CertificateEncodingException) {
      }
      if (fingerprint != null) {
        piracyCheckNow = fingerprint
      }
    }
    // Any difference shows the dialog, including an empty fingerprint left by a failed step; its
    // negative button exits the app through AppManager and its positive button opens a link.
    if (piracyCheckNow != piracyCheckRight) {
      TipsDialog(this).show {
        title(Clash.nativePiracyTitle())
        content(Clash.nativePiracyContent())
        negative("退出") {
          AppManager.exit(this@LoginActivity)
        }
        positive("联系开发者") {
          openBrowserUrl(this@LoginActivity, Clash.nativePiracyLink())
        }
      }
    }
  }

  /**
   * Swaps between masked and plain text and updates the eye icon to match the new state.
   */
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

  /**
   * The checks run in order: empty email, email format, empty password, then the agreement. The
   * first one that fails sets an error or shows a toast and returns before any request is sent.
   */
  private fun doLogin() {
    val email = et_email.editableText.toString()
    val pwd = et_pwd.editableText.toString()

    if (email.isEmpty()) {
      et_email.error = "请输入邮箱"
      et_email.requestFocus()
      et_email.textFocusEnd()
      return
    }

    if (!email.isEmail()) {
      et_email.error = "邮箱格式不正确"
      et_email.requestFocus()
      et_email.textFocusEnd()
      return
    }

    if (pwd.isEmpty()) {
      et_pwd.error = "请输入密码"
      et_pwd.requestFocus()
      et_pwd.textFocusEnd()
      return
    }

    // The checkbox only matters when initView made the agreement row visible.
    if (ll_agreement.visibility == View.VISIBLE) {
      if (!cb_agreement.isChecked) {
        "请阅读并同意隐私政策及用户协议".toastWarning()
        return
      }
    }

    mPresenter?.login(LoginRequest().apply {
      this.email = email
      this.password = pwd
    })
  }

  /**
   * Used by both the presenter's success path and the registration result. It saves the
   * credentials before starting MainActivity, and finish removes this screen so back does not
   * return to it.
   */
  override fun onLogin(bean: LoginBean, email: String) {
    UserHelper.instance.saveAuth(bean.auth_data)
    UserHelper.instance.saveToken(bean.token)

    ConfigHelper.instance.saveLastLoggedEmail(email)

    Intent(this, MainActivity::class.java).putExtras(bundleOf()).also {
      startActivity(it)
    }
    finish()
  }

  override fun onLoginError(e: ApiException.RespException) {
    // The exception message is parsed as an ApiResponse JSON body; if parsing fails, resp is null.
    val resp = try {
      GsonUtils.instance.gson.fromJson(e.message, ApiResponse::class.java)
    } catch (e: Exception) {
      e.printStackTrace()
      null
    }
    var error = if (resp != null) {
      // The order is the last email error, then the last password error, then the response
      // message. For example, errors.email = [a, b] shows b. If all of these are null, the raw
      // exception message is used.
      resp.errors?.email?.last() ?: resp.errors?.password?.last() ?: resp.message
    } else {
      null
    }
    if (error == null) {
      error = e.message
    }
    showError(error)
  }

  override fun onClick(v: View?) {
    if (v == ib_pwd) {
      changePwdLook()
    } else if (v == tv_forget) {
      Intent(this, ForgetActivity::class.java).putExtras(bundleOf()).also {
        startActivity(it)
      }
    } else if (v == sl_login) {
      doLogin()
    } else if (v == tv_register) {
      Intent(this, RegisterActivity::class.java).putExtras(bundleOf()).also {
        startActivityCallback(it)
      }
    } else if (v == tv_agreement_privacy) {
      openBrowserUrl(this, mPrivacyLink)
    } else if (v == tv_agreement_service) {
      openBrowserUrl(this, mServiceLink)
    }
  }

  override fun createPresenter(): LoginPresenter {
    return LoginPresenter(this)
  }

  override fun initActivityResultCallback(): ActivityResultCallback<ActivityResult> {
    // Only ACTION_LOGIN_SUCCESS is handled; other codes, such as RESULT_CANCELED, do nothing.
    return ActivityResultCallback<ActivityResult> { result ->
        if (result.resultCode == ACTION_LOGIN_SUCCESS) {
          val resultData = result.data
          val bean = LoginBean(
            resultData?.getStringExtra("token"),
            resultData?.getStringExtra("auth_data"),
            resultData?.getIntExtra("is_admin", -1)
          )
          // A missing email becomes an empty string, which onLogin still saves as the last logged
          // email.
          val email = result.data?.getStringExtra("email") ?: ""

          onLogin(bean, email)
        }
    }
  }

  override fun onBackPressed() {
    val currentTime = DateUtils.currentTimeMillis()

    // Two presses less than 2000 ms apart exit the app, while a slower second press only restarts
    // the window. For example, presses at t and t+1500 exit, but presses at t and t+2500 warn
    // twice.
    if (currentTime - mExitTime > 2000) {
      R.string.on_more_click_exit.getAsString().toastWarning()

      mExitTime = currentTime
    } else {
      AppManager.exit(this)
    }
  }

  /**
   * A focused field gets a bold label and the blue_677 stroke; losing focus restores the default
   * typeface and the white_dde stroke.
   */
  private fun focusItem(focus: Boolean, tv: MyTextView, sl: ShadowLayout) {
    if (focus) {
      tv.typeface = Typeface.DEFAULT_BOLD
      sl.strokeColor = R.color.blue_677.getAsColor()
    } else {
      tv.typeface = Typeface.DEFAULT
      sl.strokeColor = R.color.white_dde.getAsColor()
    }
  }

  private fun onEmailFocusChanged(view: View, hasFocus: Boolean) {
    focusItem(hasFocus, findViewById(com.pelmelio.R.id.tv_email), findViewById(com.pelmelio.R.id.sl_email))
  }

  private fun onPwdFocusChanged(view: View, hasFocus: Boolean) {
    focusItem(hasFocus, findViewById(com.pelmelio.R.id.tv_pwd), findViewById(com.pelmelio.R.id.sl_pwd))
  }

  /**
   * The description replaces tv_ad only when it is non-empty, while app_url goes to saveAppUrl
   * without any check.
   */
  override fun onConfig(bean: ConfigBean) {
    if (!bean.app_description.isNullOrEmpty()) {
      tv_ad.text = bean.app_description
    }

    ConfigHelper.instance.saveAppUrl(bean.app_url)
  }

  companion object {
    /**
     * The first result code free for the app's own use, so it is distinct from RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    const val ACTION_LOGIN_SUCCESS = Activity.RESULT_FIRST_USER
  }
}
