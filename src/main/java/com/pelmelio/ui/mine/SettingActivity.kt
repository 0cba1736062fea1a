/*
 * Shows the settings screen: two reminder switches seeded from intent extras, version and build
 * info, optional group and agreement links, a password-change dialog and an update check. initView
 * reads the extras and the shared ConfigHelper config, routes every clickable view to this
 * activity, and compares the installed signing certificate's SHA-1 with a native value, showing a
 * dialog that can exit the app when they differ. Clicks and switch toggles go to the nullable
 * mPresenter, which answers through the SettingContract.View callbacks below. Each error callback
 * turns a JSON error body into one toast message.
 */
package com.pelmelio.ui.mine

import android.content.Context
import android.content.pm.PackageManager
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat

import com.github.kr328.clash.core.Clash
import com.gyf.immersionbar.ImmersionBar
import com.lihang.ShadowLayout
import com.pelmelio.R
import com.pelmelio.app.AppManager
import com.pelmelio.app.ENV
import com.pelmelio.app.getAsString
import com.pelmelio.app.openBrowserUrl
import com.pelmelio.app.toastError
import com.pelmelio.app.toastSuccess
import com.pelmelio.app.compareVersion
import com.pelmelio.base.BaseActivity
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.mvp.contract.SettingContract
import com.pelmelio.mvp.presenter.SettingPresenter
import com.pelmelio.mvp.request.UserUpdateRequest
import com.pelmelio.mvp.response.VersionBean
import com.pelmelio.net.ApiException
import com.pelmelio.net.ApiResponse
import com.pelmelio.utils.DateUtils
import com.pelmelio.utils.GsonUtils
import com.pelmelio.view.MyImageButton
import com.pelmelio.view.MyTextView
import com.pelmelio.view.TipsDialog

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale

import model.UiConfig
import model.UpdateConfig

import update.UpdateAppUtils

//个人-设置页面
class SettingActivity :
    BaseActivity<SettingPresenter>(),
    SettingContract.View,
    View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

    /**
     * Reminder flags arrive as ints on the starting intent. Only the value 1 turns a switch on;
     * any other value, or a missing extra (default 0), leaves it off.
     */
    private val mRemindExpire by lazy {
        intent.getIntExtra("remind_expire", 0)
    }
    private val mRemindTraffic by lazy {
        intent.getIntExtra("remind_traffic", 0)
    }
    /**
     * This is empty when the extra is missing, and initView then hides the whole ll_other row.
     */
    private val mTgGroup by lazy {
        intent.getStringExtra("tg_group") ?: ""
    }

    /**
     * These are set in initView only when the config shows agreements and gives a non-empty link.
     * Otherwise they stay empty and their text views stay hidden, so they cannot be clicked.
     */
    private var mServiceLink = ""
    private var mPrivacyLink = ""

    override fun initView() {
        findViewById<MyTextView>(R.id.tv_title).text = "其他设置"
        findViewById<MyImageButton>(R.id.ib_right).visibility = View.GONE

        findViewById<SwitchCompat>(R.id.switch_expired).isChecked = mRemindExpire == 1
        findViewById<SwitchCompat>(R.id.switch_traffic).isChecked = mRemindTraffic == 1

        findViewById<LinearLayoutCompat>(R.id.ll_other).visibility = if (mTgGroup.isEmpty()) View.GONE else View.VISIBLE
        findViewById<MyTextView>(R.id.tv_version).text = "1.2.3"
        findViewById<MyTextView>(R.id.tv_build_time).text = getAsString(com.pelmelio.yueshen.R.string.build_time)
        // Both agreement entries start hidden. Each is revealed below only if agreements.show is
        // true and its own link is non-empty. A null controlData leaves both hidden.
        findViewById<MyTextView>(R.id.tv_agreement_service).visibility = View.GONE
        findViewById<MyTextView>(R.id.tv_agreement_privacy).visibility = View.GONE
        ConfigHelper.getInstance().controlData?.let {
            if (it.agreements?.show == true) {
                if ((it.agreements?.serviceLink?.length ?: 0) > 0) {
                    mServiceLink = it.agreements?.serviceLink ?: ""
                    findViewById<MyTextView>(R.id.tv_agreement_service).visibility = View.VISIBLE
                }
                if ((it.agreements?.privacyLink?.length ?: 0) > 0) {
                    mPrivacyLink = it.agreements?.privacyLink ?: ""
                    findViewById<MyTextView>(R.id.tv_agreement_privacy).visibility = View.VISIBLE
                }
            }
        }

        findViewById<MyImageButton>(R.id.ib_back).setOnClickListener(this)
        findViewById<MyTextView>(R.id.tv_change_pwd).setOnClickListener(this)
        findViewById<LinearLayoutCompat>(R.id.ll_version).setOnClickListener(this)
        findViewById<ShadowLayout>(R.id.sl_tg_group).setOnClickListener(this)
        findViewById<MyTextView>(R.id.tv_agreement_service).setOnClickListener(this)
        findViewById<MyTextView>(R.id.tv_agreement_privacy).setOnClickListener(this)
        findViewById<SwitchCompat>(R.id.switch_expired).setOnCheckedChangeListener(this)
        findViewById<SwitchCompat>(R.id.switch_traffic).setOnCheckedChangeListener(this)
        // A long press on the build-time row shows the package and the current base URL. The
        // content is left-aligned and selectable so it can be copied. Returning true consumes the
        // long press, so no click follows.
        findViewById<LinearLayoutCompat>(R.id.ll_build_time).setOnLongClickListener {
            TipsDialog(this).show {
                title("授权信息")
                content(
                    "包名：com.pelmelio.yueshen\n授权类型：永久版\n" +
                            "授权域名：${ConfigHelper.getInstance().baseUrl}\n" +
                            "配置地址：https://gitee.com/example-user/example-config/raw/master/android_config_2.2.2.yaml"
                )
                hidePositive()
                negative("好的")
                findViewById<MyTextView>(R.id.tv_content).gravity = Gravity.START
                findViewById<MyTextView>(R.id.tv_content).setTextIsSelectable(true)
            }
            return@setOnLongClickListener true
        }

        // 检查签名是否匹配
        val cert1 = Clash.nativeCertSHA1()
        // getSHA1 returns an empty string when the certificate can't be read, so that case is
        // compared like any other value. On a mismatch, the negative button closes the app through
        // AppManager and the positive one opens the native link.
        val cert2 = getSHA1(this)
        if (cert2 != cert1) {
            TipsDialog(this).show {
                title(Clash.nativePiracyTitle())
                content(Clash.nativePiracyContent())
                negative("退出") {
                    AppManager.exit(this@SettingActivity)
                }
                positive("联系开发者") {
                    openBrowserUrl(this@SettingActivity, Clash.nativePiracyLink())
                }
            }
        }
    }

    override fun createPresenter(): SettingPresenter {
        return SettingPresenter(this)
    }

    override fun initLayoutId(): Int {
        return com.pelmelio.yueshen.R.layout.activity_setting
    }

    /**
     * The base status-bar setup runs first. ImmersionBar then fits the status_bar_view placeholder
     * as the title bar under the system status bar.
     */
    override fun initStatusBar() {
        super.initStatusBar()
        ImmersionBar.setTitleBar(this, findViewById<View>(R.id.status_bar_view))
    }

    /**
     * Each branch looks the view up again and compares it with v. A view that matches no branch
     * does nothing.
     */
    override fun onClick(v: View) {
        if (v == findViewById<MyImageButton>(R.id.ib_back)) {
            onBackPressed()
        } else if (v == findViewById<MyTextView>(R.id.tv_change_pwd)) {
            // The dialog is handed to the presenter so that onChangePwd can dismiss it after a
            // successful change. On failure the dialog stays open for another try.
            ChangePwdDialog(this).show {
                it.positive { dialog, pwdOld, pwdNew ->
                    mPresenter?.changePwd(pwdOld, pwdNew, dialog)
                }
            }
        } else if (v == findViewById<LinearLayoutCompat>(R.id.ll_version)) {
            mPresenter?.version()
        } else if (v == findViewById<ShadowLayout>(R.id.sl_tg_group)) {
            openBrowserUrl(this@SettingActivity, mTgGroup)
        } else if (v == findViewById<MyTextView>(R.id.tv_agreement_service)) {
            openBrowserUrl(this@SettingActivity, mServiceLink)
        } else if (v == findViewById<MyTextView>(R.id.tv_agreement_privacy)) {
            openBrowserUrl(this@SettingActivity, mPrivacyLink)
        }
    }

    /**
     * For example, turning switch_expired on sends remind_expire = 1 with false as the previous
     * state. Only the field of the toggled switch is set in the request.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView == findViewById<SwitchCompat>(R.id.switch_expired)) {
            // The third argument is the state before this change. The failure callbacks set
            // the switch back to it.
            mPresenter?.userUpdate(
                UserUpdateRequest().also { it.remind_expire = if (isChecked) 1 else 0 },
                buttonView,
                !isChecked
            )
        } else if (buttonView == findViewById<SwitchCompat>(R.id.switch_traffic)) {
            mPresenter?.userUpdate(
                UserUpdateRequest().also { it.remind_traffic = if (isChecked) 1 else 0 },
                buttonView,
                !isChecked
            )
        }
    }

    /**
     * compareVersion decides whether the server's android_version counts as an update. With
     * versionUpdateJump set, the user is sent to the download URL in a browser; otherwise
     * UpdateAppUtils downloads the APK in-app. In both paths versionUpdateForce is passed on as
     * the force flag, and in the dialog path it also removes the negative button.
     */
    override fun onVersion(bean: VersionBean) {
        if (compareVersion(bean.android_version)) {
            if (ConfigHelper.getInstance().controlData?.versionUpdateJump == true) {
                TipsDialog(this).show {
                    title("发现新版本")
                    content("当前版本：1.2.3\n最新版本：${bean.android_version}\n是否跳转至下载页？")
                    positive(force = ConfigHelper.getInstance().controlData?.versionUpdateForce ?: false) {
                        openBrowserUrl(
                            this@SettingActivity,
                            bean.android_download_url
                        )
                    }
                    if (ConfigHelper.getInstance().controlData?.versionUpdateForce == true) {
                        hideNegative()
                    }
                }
            } else {
                val uiConfig = UiConfig()
                uiConfig.uiType = "PLENTIFUL"
                uiConfig.titleTextSize = 18F

                val updateConfig = UpdateConfig()
                updateConfig.debug = false
                updateConfig.force = ConfigHelper.getInstance().controlData?.versionUpdateForce ?: false
                updateConfig.apkSavePath = ENV.APP.UPDATE_APK_CACHE_FOLDER
                // The file name is the current time in milliseconds, so each download gets a fresh
                // name in the cache folder.
                updateConfig.apkSaveName = DateUtils.currentTimeMillis().toString()
                updateConfig.showNotification = false
                updateConfig.notifyImgRes = com.pelmelio.yueshen.R.mipmap.ic_launcher
                updateConfig.showDownloadingToast = true
                updateConfig.alwaysShowDownLoadDialog = true

                UpdateAppUtils.getInstance()
                    .apkUrl(bean.android_download_url)
                    .updateTitle("发现新版本")
                    .updateContent("当前版本：1.2.3\n最新版本：${bean.android_version}")
                    .updateConfig(updateConfig)
                    .uiConfig(uiConfig)
                    .update()
            }
        } else {
            toastSuccess("已是最新版本")
        }
    }

    override fun onVersionError(e: ApiException.RespException) {
        // e.message is parsed as an ApiResponse JSON body. The toast shows the last email error,
        // else the last password error, else the response message. If parsing throws or all three
        // are null, the raw e.message is shown instead.
        var errMessage = try {
            GsonUtils.getInstance().getGson().fromJson(e.message, ApiResponse::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }?.let {
            it.errors?.email?.last()
                ?: it.errors?.password?.last()
                ?: it.message
        }
        if (errMessage == null) {
            errMessage = e.message
        }

        toastError(errMessage)
    }

    /**
     * On failure only a toast is shown and the dialog stays open. On success the dialog is closed
     * here.
     */
    override fun onChangePwd(success: Boolean, dialog: ChangePwdDialog) {
        if (!success) {
            toastError("修改失败，请重试")
        } else {
            toastSuccess("修改成功")
            dialog.dismiss()
        }
    }

    override fun onChangePwdError(e: ApiException.RespException) {
        // This uses the same fallback chain as onVersionError, but checks old_password errors
        // before new_password ones.
        var errMessage = try {
            GsonUtils.getInstance().getGson().fromJson(e.message, ApiResponse::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }?.let {
            it.errors?.old_password?.last()
                ?: it.errors?.new_password?.last()
                ?: it.message
        }
        if (errMessage == null) {
            errMessage = e.message
        }

        toastError(errMessage)
    }

    override fun onUserUpdate(success: Boolean, cb: CompoundButton?, isChecked: Boolean) {
        if (!success) {
            toastError("操作失败，请重试")
            // The switch is reverted only on failure. On success it keeps the new state. The
            // listener is off meanwhile, so the revert sends no request of its own.
            cb?.setOnCheckedChangeListener(null)
            cb?.isChecked = isChecked
            cb?.setOnCheckedChangeListener(this)
        }
    }

    override fun onUserUpdateError(e: ApiException.RespException, cb: CompoundButton?, isChecked: Boolean) {
        // This uses the same message lookup as onVersionError. Unlike onUserUpdate, this path
        // always resets the switch to isChecked, the state from before the toggle.
        var errMessage = try {
            GsonUtils.getInstance().getGson().fromJson(e.message, ApiResponse::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }?.let {
            it.errors?.email?.last()
                ?: it.errors?.password?.last()
                ?: it.message
        }
        if (errMessage == null) {
            errMessage = e.message
        }

        toastError(errMessage)
        cb?.setOnCheckedChangeListener(null)
        cb?.isChecked = isChecked
        cb?.setOnCheckedChangeListener(this)
    }

    /**
     * 获取apk中的签名hash值
     *
     * @param context
     * @return hash值，获取失败时为空字符串
     */
    private fun getSHA1(context: Context): String {
        // This reads the first signing certificate of this package using the GET_SIGNATURES flag.
        // A missing package or a null signatures array returns an empty string.
        val packageName: String = context.packageName
        val packageInfo = try {
            context.packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES
            )
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val signatures = packageInfo?.signatures ?: return ""
        val cert = signatures[0].toByteArray()
        // The signature bytes are parsed as an X.509 certificate. A parse failure leaves c null,
        // and that null is turned into an empty result below.
        val input: ByteArrayInputStream = ByteArrayInputStream(cert)
        var cf: CertificateFactory? = null
        try {
            cf = CertificateFactory.getInstance("X509")
        } catch (e: java.lang.Exception) {
        }
        var c: X509Certificate? = null
        try {
            c = cf!!.generateCertificate(input) as X509Certificate
        } catch (e: Exception) {
        }
        var hexString: String? = null
        try {
            val digest = MessageDigest.getInstance("SHA1")
            // The null check comes after the digest is created. A certificate that failed to parse
            // yields an empty string, as do the two caught digest errors.
            if (c == null) return ""
            // The hash covers the whole DER-encoded certificate from c.encoded, not the public key
            // alone, whatever the variable name says.
            val publicKey: ByteArray = digest.digest(c.encoded)
            hexString = byte2HexFormatted(publicKey)
        } catch (e1: NoSuchAlgorithmException) {
        } catch (e: CertificateEncodingException) {
        }
        return hexString ?: ""
    }

    /**
     * This formats bytes as upper-case two-digit hex pairs joined by colons. For example, bytes 10
     * and -1 give "0A:FF".
     */
    private fun byte2HexFormatted(arr: ByteArray): String {
        val str: StringBuilder = StringBuilder(arr.size * 2)
        for (i in arr.indices) {
            // toInt sign-extends negative bytes, so -1 becomes "ffffffff". Keeping the last two
            // characters restores the byte's own "ff", and a single digit such as "a" is padded to
            // "0a".
            var h: String = Integer.toHexString(arr[i].toInt())
            val l: Int = h.length
            if (l == 1) h = "0$h"
            if (l > 2) h = h.substring(l - 2, l)
            str.append(h.uppercase(Locale.getDefault()))
            // No colon follows the last byte, so n bytes give 3n-1 characters, and an empty array
            // gives an empty string.
            if (i < arr.size - 1) str.append(':')
        }
        return str.toString()
    }
}
