/*
 * Runs the launch screen. It shows an animated logo and asks the presenter for remote control
 * data. Startup then passes a series of gates: the signing-certificate fingerprint must match a
 * value from Clash's native layer, the YAML config must be present, parsed and saved, and a
 * decrypted license must equal a fixed string. After that it goes to the welcome flow on first
 * start (with an optional agreement dialog), to login when no auth is stored, or to a presenter
 * login check whose result arrives in onCheckLogin or onCheckLoginError. Most failures show a
 * TipsDialog whose buttons either exit the app or call the presenter again.
 */
package com.pelmelio.ui

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.text.method.LinkMovementMethod
import android.view.Gravity
import androidx.core.os.bundleOf
import coil.load
import com.facebook.shimmer.ShimmerFrameLayout
import com.github.kr328.clash.common.compat.fromHtmlCompat
import com.github.kr328.clash.core.Clash
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.pelmelio.R
import com.pelmelio.app.AppManager
import com.pelmelio.app.asColor
import com.pelmelio.app.removeLinksUnderline
import com.pelmelio.base.BaseActivity
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.helper.UserHelper
import com.pelmelio.mvp.contract.BootContract
import com.pelmelio.mvp.presenter.BootPresenter
import com.pelmelio.mvp.response.ControlBean
import com.pelmelio.net.ApiException
import com.pelmelio.ui.login.LoginActivity
import com.pelmelio.utils.Des3Utils
import com.pelmelio.utils.YamlUtils
import com.pelmelio.view.MyImageView
import com.pelmelio.view.MyTextView
import com.pelmelio.view.TipsDialog
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale

/**
 * The View side of BootContract. The presenter from createPresenter is held in the nullable
 * mPresenter, so each call to it uses ?. and does nothing if it is absent.
 */
class BootActivity : BaseActivity<BootPresenter>(), BootContract.View {
    override fun initStatusBar() {
        // Makes the bars transparent and hides the navigation bar for a full-screen launch.
        ImmersionBar.with(this)
            .transparentBar()
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR).init()
    }

    override fun initView() {
        // Fades the round launcher icon in over 1000 ms while the shimmer runs.
        findViewById<MyImageView>(R.id.iv)
            .load(com.pelmelio.yueshen.R.mipmap.ic_launcher_round) {
                crossfade(true)
                crossfade(1000)
            }
        findViewById<ShimmerFrameLayout>(R.id.shimmer).startShimmer()
        // Starts the boot sequence. onControlData and onControlDataError below handle its outcome.
        mPresenter?.controlData()
    }

    override fun onCheckLogin(isLogin: Boolean) {
        findViewById<ShimmerFrameLayout>(R.id.shimmer).stopShimmer()
        if (isLogin) {
            // The two branches differ only in their target. finish() keeps the boot screen out of
            // the back stack.
            startActivity(Intent(this, MainActivity::class.java).putExtras(bundleOf()))
        } else {
            startActivity(Intent(this, LoginActivity::class.java).putExtras(bundleOf()))
        }
        finish()
    }

    override fun onCheckLoginError(e: ApiException.RespException) {
        findViewById<ShimmerFrameLayout>(R.id.shimmer).stopShimmer()
        val auth = UserHelper.instance.auth
        val token = UserHelper.instance.token
        // With stored auth and token both present, a failed login check still opens the main
        // screen, so an already logged-in user is not blocked.
        if (auth.isNotEmpty() && token.isNotEmpty()) {
            startActivity(Intent(this, MainActivity::class.java).putExtras(bundleOf()))
            finish()
            return
        }

        TipsDialog(this)
            .show {
                content("${e.errMsg}")
                negative("退出") { AppManager.exit(this@BootActivity) }
                // Retry repeats the login check, which reports back to this callback pair.
                positive("重试") { mPresenter?.checkLogin() }
            }
    }

    override fun onControlData(yml: String?) {
        // The native value is compared as a plain string with the fingerprint built below, so both
        // must use the same uppercase, colon-separated hex form.
        val nativeCertSHA1 = Clash.nativeCertSHA1()
        // A missing package leaves packageInfo null, and the fingerprint stays empty.
        val packageInfo: PackageInfo? = try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val signatures: Array<Signature>? = packageInfo?.signatures
        var publicKeySHA1 = ""
        if (signatures != null) {
            // Only the first signer's certificate is hashed.
            val cer: ByteArray = signatures[0].toByteArray()
            val input = ByteArrayInputStream(cer)
            var cf: CertificateFactory? = null;
            try {
                // A failure here or in generateCertificate is swallowed and leaves the variable
                // null, so the fingerprint stays empty.
                cf = CertificateFactory.getInstance("X509")
            } catch (e: Exception) {
            }
            var c: X509Certificate? = null
            try {
                c = cf?.generateCertificate(input) as X509Certificate
            } catch (e: Exception) {
            }
            try {
                val md: MessageDigest = MessageDigest.getInstance("SHA1")
                // Without a certificate the fingerprint stays empty
                if (c != null) {
                    // Hashes the full encoded certificate, which is 20 bytes for SHA-1.
                    val publicKey: ByteArray = md.digest(c.encoded)
                    val hexString = StringBuilder(2 * publicKey.size)
                    for (i in publicKey.indices) {
                        var appendString =
                            Integer.toHexString(publicKey[i].toInt())
                        val length = appendString.length
                        if (length == 1) {
                            appendString = "0$appendString"
                        }
                        // length is read before padding, so only sign-extended values (length 8)
                        // are trimmed to their last two hex digits.
                        if (length > 2) {
                            appendString = appendString.substring(length - 2, length)
                        }
                        hexString.append(appendString.uppercase(Locale.getDefault()))
                        // A colon goes between bytes but not after the last one, so 20 bytes give
                        // 59 characters, such as "0A:9C:...".
                        if (i < publicKey.size - 1) {
                            hexString.append(':')
                        }
                    }
                    publicKeySHA1 = hexString.toString()
                }
            } catch (eNoSuchAlgorithm: NoSuchAlgorithmException) {
            } catch (eCertEncoding: CertificateEncodingException) {
            }
        }
        // On a mismatch, both dialog buttons exit the app, and no config is loaded.
        if (publicKeySHA1 != nativeCertSHA1) {
            findViewById<ShimmerFrameLayout>(R.id.shimmer).stopShimmer()
            TipsDialog(this)
                .show {
                    title(Clash.nativePiracyTitle())
                    content(Clash.nativePiracyContent())
                    negative("退出") { AppManager.exit(this@BootActivity) }
                    positive("联系开发者") { AppManager.exit(this@BootActivity) }
                }
            return
        }

        // With no YAML and no stored base URL, the user is asked to retry the fetch.
        if (yml.isNullOrEmpty() && ConfigHelper.instance.baseUrl.isEmpty()) {
            findViewById<ShimmerFrameLayout>(R.id.shimmer).stopShimmer()
            TipsDialog(this)
                .show {
                    content("获取云端配置失败，请重试")
                    negative("退出") { AppManager.exit(this@BootActivity) }
                    positive("重试") { mPresenter?.controlData() }
                }
            return
        }

        // An empty YAML gets the same retry dialog even when a base URL is stored, so the steps
        // below always have non-empty text.
        if (yml.isNullOrEmpty()) {
            findViewById<ShimmerFrameLayout>(R.id.shimmer).stopShimmer()
            TipsDialog(this)
                .show {
                    content("获取云端配置失败，请重试")
                    negative("退出") { AppManager.exit(this@BootActivity) }
                    positive("重试") { mPresenter?.controlData() }
                }
            return
        }

        // A parse error is printed and turned into null, which the next check handles.
        val controlBean = try {
            YamlUtils.instance.yaml.parse<ControlBean>(yml)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // A null bean stops startup only when no base URL is stored. Otherwise the flow goes on,
        // and controlBean?.license below is null.
        if (controlBean == null && ConfigHelper.instance.baseUrl.isEmpty()) {
            findViewById<ShimmerFrameLayout>(R.id.shimmer).stopShimmer()
            TipsDialog(this)
                .show {
                    content("获取云端配置失败，请重试")
                    negative("退出") { AppManager.exit(this@BootActivity) }
                    positive("重试") { mPresenter?.controlData() }
                }
            return
        }

        // The raw YAML is stored through ConfigHelper. A false result stops startup with a retry
        // dialog.
        if (!ConfigHelper.instance.saveControlData(yml)) {
            findViewById<ShimmerFrameLayout>(R.id.shimmer).stopShimmer()
            TipsDialog(this)
                .show {
                    content("云端配置处理失败，请重试")
                    negative("退出") { AppManager.exit(this@BootActivity) }
                    positive("重试") { mPresenter?.controlData() }
                }
            return
        }

        // The license from the parsed bean is decrypted and must equal the fixed string checked
        // next.
        val dataLicense = Des3Utils.decrypt(controlBean?.license)
        if (dataLicense.isEmpty()) {
            TipsDialog(this@BootActivity)
                .show {
                    content("当前客户端未授权，请联系客服")
                    // Only the confirm button is left, and it exits the app.
                    hideNegative()
                    positive("好的") { AppManager.exit(this@BootActivity) }
                }
            return
        }

        if (dataLicense != "https://gitee.com/example-user/example-config/raw/master/android_config_2.2.2.yaml") {
            TipsDialog(this@BootActivity)
                .show {
                    content("客户端授权无效，请联系客服")
                    hideNegative()
                    positive(
                        "好的"
                    ) { AppManager.exit(this@BootActivity) }
                }
            return
        }

        // First start is handled before any login routing and always ends in WelcomeActivity or
        // exit.
        if (ConfigHelper.instance.firstStart) {
            findViewById<ShimmerFrameLayout>(R.id.shimmer).stopShimmer()
            val agreements = controlBean?.agreements
            val content = agreements?.content
            // A null show or null content still shows the dialog. For example, show=null with
            // content=null shows an empty body, while content="" or show=false goes straight to
            // welcome.
            if (agreements != null && agreements.show != false && content?.isNotEmpty() != false) {
                TipsDialog(this).show {
                    title(agreements.title ?: "")
                    // The content view is set up to render the agreement HTML with clickable,
                    // non-underlined links, left-aligned.
                    val textView = findViewById<MyTextView>(R.id.tv_content)
                    textView.text = fromHtmlCompat(agreements.content ?: "")
                    textView.movementMethod = LinkMovementMethod.getInstance()
                    textView.setLinkTextColor(com.pelmelio.yueshen.R.color.blue_677.asColor)
                    textView.gravity = Gravity.START
                    textView.removeLinksUnderline()
                    negative("不同意") { AppManager.exit(this@BootActivity) }
                    // Agreeing opens the welcome flow. Declining exits.
                    positive("同意") {
                        this@BootActivity.startActivity(
                            Intent(this@BootActivity, WelcomeActivity::class.java).putExtras(bundleOf())
                        )
                        this@BootActivity.finish()
                    }
                }
            } else {
                startActivity(Intent(this, WelcomeActivity::class.java).putExtras(bundleOf()))
                finish()
            }
        } else {
            val auth = UserHelper.instance.auth
            // With no stored auth there is nothing to check, so login opens directly.
            if (auth.isEmpty()) {
                findViewById<ShimmerFrameLayout>(R.id.shimmer).stopShimmer()
                startActivity(Intent(this, LoginActivity::class.java).putExtras(bundleOf()))
                finish()
            } else {
                // Stored auth is checked through the presenter, which answers in onCheckLogin or
                // onCheckLoginError.
                mPresenter?.checkLogin()
            }
        }
    }

    override fun onControlDataError(e: ApiException.RespException) {
        // If the fetch failed and no base URL is stored, nothing can be used, so only exit or
        // retry is offered.
        if (ConfigHelper.instance.baseUrl.isEmpty()) {
            findViewById<ShimmerFrameLayout>(R.id.shimmer).stopShimmer()
            TipsDialog(this)
                .show {
                    // Sets the text view directly instead of calling content().
                    findViewById<MyTextView>(R.id.tv_content).text = "获取云端配置失败，请重试"
                    negative("退出") { AppManager.exit(this@BootActivity) }
                    positive("重试") { mPresenter?.controlData() }
                }
            return
        }
        // The license check falls back on the previously saved control data.
        val dataLicense = Des3Utils.decrypt(ConfigHelper.instance.controlData?.license)
        if (dataLicense.isEmpty()) {
            TipsDialog(this@BootActivity)
                .show {
                    content("当前客户端未授权，请联系客服")
                    hideNegative()
                    positive("好的") { AppManager.exit(this@BootActivity) }
                }
            return
        }

        if (dataLicense != "https://gitee.com/example-user/example-config/raw/master/android_config_2.2.2.yaml") {
            TipsDialog(this@BootActivity)
                .show {
                    content("客户端授权无效，请联系客服")
                    hideNegative()
                    positive("好的") { AppManager.exit(this@BootActivity) }
                }
            return
        }

        // Same auth routing as in onControlData, but with no first-start handling on this path.
        val auth = UserHelper.instance.auth
        if (auth.isEmpty()) {
            findViewById<ShimmerFrameLayout>(R.id.shimmer).stopShimmer()
            startActivity(Intent(this, LoginActivity::class.java).putExtras(bundleOf()))
            finish()
        } else {
            mPresenter?.checkLogin()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the shimmer when the activity is destroyed.
        findViewById<ShimmerFrameLayout>(R.id.shimmer).stopShimmer()
    }

    override fun initLayoutId(): Int {
        // Applies the theme as a side effect of supplying the layout id.
        setTheme(com.pelmelio.yueshen.R.style.Theme_Pelmelio)
        return com.pelmelio.yueshen.R.layout.activity_boot
    }

    override fun createPresenter(): BootPresenter {
        return BootPresenter(this)
    }
}
