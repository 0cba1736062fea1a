/*
 * Shows a notice whose title, body and time arrive as intent extras, then checks the app's signing
 * certificate. The check reads the first APK signature, takes its SHA1 fingerprint and compares it
 * with a value supplied by the native Clash layer. If they differ, a blocking dialog offers to
 * exit the app or to open a link. No presenter is used, so all the work happens in initView.
 */
package com.pelmelio.ui.home

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.view.View
import com.github.kr328.clash.core.Clash
import com.gyf.immersionbar.ImmersionBar
import com.pelmelio.R
import com.pelmelio.app.AppManager
import com.pelmelio.app.openBrowserUrl
import com.pelmelio.base.BaseActivity
import com.pelmelio.base.BasePresenter
import com.pelmelio.utils.DateUtils
import com.pelmelio.view.MyImageButton
import com.pelmelio.view.MyImageView
import com.pelmelio.view.MyTextView
import com.pelmelio.view.TipsDialog
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale

class NoticeDetailActivity : BaseActivity<BasePresenter<*>>() {

    private val mTitle: String? by lazy { intent.getStringExtra("title") }
    private val mContent: String? by lazy { intent.getStringExtra("content") }
    /**
     * A missing extra gives 0, which formats as the epoch start.
     */
    private val mTime: Long by lazy { intent.getLongExtra("time", 0L) }

    override fun initStatusBar() {
        super.initStatusBar()
        ImmersionBar.setStatusBarView(this, findViewById<View>(R.id.status_bar_view))
    }

    override fun initLayoutId(): Int {
        return com.pelmelio.yueshen.R.layout.activity_notice_detail
    }

    override fun initView() {
        findViewById<MyTextView>(R.id.tv_title).setText("公告详情")
        findViewById<MyImageButton>(R.id.ib_right).setVisibility(View.GONE)
        findViewById<MyImageButton>(R.id.ib_back).setOnClickListener {
            onBackPressed()
        }
        findViewById<MyTextView>(R.id.tv_name).text = mTitle
        findViewById<MyTextView>(R.id.tv_content).text = mContent
        // The extra is in seconds and is scaled to milliseconds, so 1700000000 becomes
        // 1700000000000.
        findViewById<MyTextView>(R.id.tv_time).text = DateUtils.format(mTime * 1000, "yyyy-MM-dd HH:mm")
        findViewById<MyImageView>(R.id.iv).visibility = View.GONE

        val digestCertSha1 = Clash.nativeCertSHA1()

        // SHA1 fingerprint of the APK signing certificate, as colon separated upper case hex
        var certSha1: String? = null
        // If the lookup fails, info is null and localCertSha1 stays empty, so the comparison below
        // decides the result from that empty string.
        val info: PackageInfo? = try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val signatures: Array<Signature>? = info?.signatures
        var localCertSha1 = ""
        if (signatures != null) {
            // Only the first signature is used; any others are ignored.
            val stream = ByteArrayInputStream(signatures[0].toByteArray())
            val factory: CertificateFactory? = try {
                CertificateFactory.getInstance("X509")
            } catch (e: Exception) {
                null
            }
            // A null factory makes the cast of null throw, and that is caught here too, so
            // certificate becomes null.
            val certificate: X509Certificate? = try {
                val generated: Certificate? = factory?.generateCertificate(stream)
                generated as X509Certificate
            } catch (e: Exception) {
                null
            }
            try {
                val digest = MessageDigest.getInstance("SHA1")
                if (certificate != null) {
                    val publicKey = digest.digest(certificate.encoded)
                    val builder = StringBuilder(publicKey.size * 2)
                    for (i in publicKey.indices) {
                        // Bytes are sign-extended: -1 gives "ffffffff" (length 8), which is cut to
                        // its last two chars, "ff". The value 10 gives "a", which is padded to
                        // "0a".
                        var hex = Integer.toHexString(publicKey[i].toInt())
                        val length = hex.length
                        if (length == 1) {
                            hex = "0$hex"
                        }
                        // length holds the length before padding, so a padded string is never cut.
                        if (length > 2) {
                            hex = hex.substring(length - 2, length)
                        }
                        builder.append(hex.uppercase(Locale.getDefault()))
                        if (i < publicKey.size - 1) {
                            builder.append(':')
                        }
                    }
                    // A 20-byte SHA1 yields 20 hex pairs and 19 colons, 59 chars in all.
                    certSha1 = builder.toString()
                }
            } catch (e: NoSuchAlgorithmException) {
            } catch (e: CertificateEncodingException) {
            }
            if (certSha1 != null) {
                localCertSha1 = certSha1
            }
        }

        // Any mismatch, including a failed read, shows the dialog.
        if (localCertSha1 != digestCertSha1) {
            TipsDialog(this).show {
                title(Clash.nativePiracyTitle())
                content(Clash.nativePiracyContent())
                negative("退出") {
                    // Exits the app through AppManager rather than just closing this screen.
                    AppManager.exit(this@NoticeDetailActivity)
                }
                positive("联系开发者") {
                    openBrowserUrl(this@NoticeDetailActivity, Clash.nativePiracyLink())
                }
            }
        }
    }

    /**
     * Returning null means this screen runs without a presenter.
     */
    override fun createPresenter(): BasePresenter<*>? {
        return null
    }

}
