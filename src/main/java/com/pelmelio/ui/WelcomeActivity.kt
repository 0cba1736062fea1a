/*
 * Runs the first-launch walkthrough. It builds one WelcomeFragment per drawable in mPicList, shows
 * them in view_pager, and hands the last page a callback that records the first start and moves on
 * to LoginActivity. In the same initView pass it reads the app's own signing certificate from
 * PackageManager, hashes it with SHA1 into colon-separated hex, and compares that text with the
 * string from Clash.nativeCertSHA1(). On a mismatch a TipsDialog is shown whose title, content and
 * browser link also come from Clash, with one button calling AppManager.exit and the other opening
 * the link.
 */
package com.pelmelio.ui

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import androidx.core.os.bundleOf
import com.github.kr328.clash.core.Clash
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.pelmelio.app.AppManager
import com.pelmelio.app.openBrowserUrl
import com.pelmelio.base.BaseActivity
import com.pelmelio.base.BaseFragmentStateAdapter
import com.pelmelio.base.BasePresenter
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.ui.login.LoginActivity
import com.pelmelio.view.TipsDialog
import com.pelmelio.yueshen.R
import kotlinx.android.synthetic.main.activity_welcome.*
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale

class WelcomeActivity : BaseActivity<BasePresenter<*>>() {
    /**
     * The number of drawables here sets the page count, since each index becomes one fragment, so
     * adding a drawable adds a page and a dot.
     */
    private val mPicList: ArrayList<Int> by lazy {
        arrayListOf(
            R.drawable.pic_welcome_1,
            R.drawable.pic_welcome_2,
            R.drawable.pic_welcome_3
        )
    }
    /**
     * Nothing in this class adds to mTitleList or mTextList, so getOrElse in initView falls back
     * to an empty title and text for every page.
     */
    private val mTitleList: ArrayList<String> by lazy {
        arrayListOf<String>()
    }

    private val mTextList: ArrayList<String> by lazy {
        arrayListOf<String>()
    }

    override fun initStatusBar() {
        ImmersionBar.with(this, false)
            .transparentBar()
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()
    }

    override fun createPresenter(): BasePresenter<*>? {
        return null
    }

    override fun initLayoutId(): Int {
        return R.layout.activity_welcome
    }

    override fun initView() {
        val fList = arrayListOf<WelcomeFragment>()
        for (index in 0 until mPicList.size) {
            fList.add(
                WelcomeFragment.instance(
                    index,
                    mPicList[index],
                    mPicList.size,
                    mTitleList.getOrElse(index) { "" },
                    mTextList.getOrElse(index) { "" }
                ) {
                    // Only the last page invokes this callback, and finish() removes the welcome
                    // screen so pressing back from LoginActivity does not return to it.
                    ConfigHelper.getInstance().firstStartDone()
                    startActivity(Intent(this, LoginActivity::class.java).putExtras(bundleOf()))
                    finish()
                })
        }
        val adapter = BaseFragmentStateAdapter(this, fList)
        view_pager.adapter = adapter
        // Keeps the limit at least 1 even with a single page; with the three pictures it is 2, so
        // every page stays built while swiping.
        view_pager.offscreenPageLimit = Math.max(fList.size - 1, 1)
        view_pager.setCurrentItem(0, false)
        val expectedSignature = Clash.nativeCertSHA1()

        // SHA1 of the signing certificate, formatted as upper-case hex bytes joined by ':'
        var info: PackageInfo? = null
        try {
            info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        // Only the first signer, signatures[0], is hashed; any failure before hexString is set
        // leaves androidSignature at its empty start value.
        val signatures: Array<Signature>? = info?.signatures
        var androidSignature = ""
        if (signatures != null) {
            val cert = signatures[0].toByteArray()
            val input = ByteArrayInputStream(cert)
            var cf: CertificateFactory? = null
            try {
                cf = CertificateFactory.getInstance("X509")
            } catch (e: Exception) {
            }
            var c: X509Certificate? = null
            try {
                // If cf is null, casting null to the non-null X509Certificate throws, and the
                // catch leaves c null, so no hash is computed below.
                c = cf?.generateCertificate(input) as X509Certificate
            } catch (e: Exception) {
            }
            var hexString: String? = null
            try {
                val md = MessageDigest.getInstance("SHA1")
                if (c != null) {
                    val publicKey = md.digest(c.encoded)
                    val s = StringBuilder(publicKey.size * 2)
                    for (i in publicKey.indices) {
                        // toHexString of a negative byte gives its sign-extended int, so only the
                        // last two digits are kept: byte -85 gives ffffffab, cut to ab, while byte
                        // 5 gives 5, padded to 05, and both are then upper-cased.
                        var h = Integer.toHexString(publicKey[i].toInt())
                        val l = h.length
                        if (l == 1) {
                            h = "0$h"
                        }
                        if (l > 2) {
                            h = h.substring(l - 2, l)
                        }
                        s.append(h.uppercase(Locale.getDefault()))
                        if (i < publicKey.size - 1) {
                            s.append(':')
                        }
                    }
                    hexString = s.toString()
                }
            } catch (e: NoSuchAlgorithmException) {
            } catch (e: CertificateEncodingException) {
            }
            if (hexString != null) {
                androidSignature = hexString
            }
        }

        // This is plain string equality, so the expected value must use the same upper-case,
        // colon-joined format built above.
        if (androidSignature != expectedSignature) {
            TipsDialog(this)
                .show {
                    title(Clash.nativePiracyTitle())
                    content(Clash.nativePiracyContent())
                    negative("退出") {
                        AppManager.exit(this@WelcomeActivity)
                    }
                    positive("联系开发者") {
                        openBrowserUrl(this@WelcomeActivity, Clash.nativePiracyLink())
                    }
                }
        }
    }
}
