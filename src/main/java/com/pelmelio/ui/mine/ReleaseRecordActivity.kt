/*
 * Shows a list of commission payout records and checks the app's signing certificate against a
 * value from native code. Setup fills the title bar and pull-to-refresh, attaches the injected
 * ReleaseRecordAdapter with a header, then asks the presenter for commissions. The presenter
 * answers through onCommission or onCommissionError, and each of these replaces the adapter's
 * list. The same setup computes the SHA1 fingerprint of the first APK signature and, if it differs
 * from Clash.nativeCertSHA1(), shows a dialog whose title, text and link all come from native
 * calls. initRecyclerView runs before the request so the adapter is attached when results arrive.
 */
package com.pelmelio.ui.mine

import android.content.pm.PackageManager
import android.view.View

import androidx.core.view.isGone
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.kr328.clash.core.Clash
import com.gyf.immersionbar.ImmersionBar
import com.pelmelio.R
import com.pelmelio.app.AppManager
import com.pelmelio.app.getAsView
import com.pelmelio.app.openBrowserUrl
import com.pelmelio.app.setErrorText
import com.pelmelio.base.BaseActivity
import com.pelmelio.mvp.contract.ReleaseRecordContract
import com.pelmelio.mvp.presenter.ReleaseRecordPresenter
import com.pelmelio.mvp.response.CommissionBean
import com.pelmelio.net.ApiException
import com.pelmelio.net.ApiResponse
import com.pelmelio.utils.GsonUtils
import com.pelmelio.view.MyImageButton
import com.pelmelio.view.MyTextView
import com.pelmelio.view.TipsDialog

import dagger.hilt.android.AndroidEntryPoint

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale

import javax.inject.Inject

@AndroidEntryPoint(BaseActivity::class)
class ReleaseRecordActivity : Hilt_ReleaseRecordActivity<ReleaseRecordPresenter>(), ReleaseRecordContract.View {
    /**
     * Inflated only on first access, which happens when initRecyclerView adds it as the list
     * header.
     */
    private val mHeaderView by lazy { com.pelmelio.yueshen.R.layout.view_invite_detail_header.getAsView() }
    @Inject
    lateinit var rvAdapter: ReleaseRecordAdapter

    override fun initStatusBar() {
        super.initStatusBar()
        ImmersionBar.setStatusBarView(this, findViewById<View>(R.id.status_bar_view))
    }

    override fun initView() {
        findViewById<MyTextView>(R.id.tv_title).text = "佣金发放记录"
        findViewById<MyImageButton>(R.id.ib_right).isGone = true
        findViewById<MyImageButton>(R.id.ib_back).setOnClickListener {
            onBackPressed()
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).run {
            initRefreshLayout(this)
        }

        initRecyclerView()
        // The spinner is turned on before the request so loading is visible while the presenter
        // fetches.
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        mPresenter?.commission()
        // Expected fingerprint; the string built below must match it exactly, format included, for
        // the check at the end to pass.
        val sha1 = Clash.nativeCertSHA1()

        // SHA1 of the APK signing certificate, formatted as upper-case hex pairs joined by ':'
        val packageInfo = try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            // A failed lookup leaves signatures null, so signingSha1 is never filled.
            null
        }
        val signatures = packageInfo?.signatures
        var signingSha1 = ""
        if (signatures != null) {
            val stream = ByteArrayInputStream(signatures[0].toByteArray())
            val factory = try {
                CertificateFactory.getInstance("X509")
            } catch (e: Exception) {
                null
            }
            val certificate = try {
                // If factory is null, casting null to X509Certificate throws and is caught, so
                // every failure here ends in null.
                factory?.generateCertificate(stream) as X509Certificate
            } catch (e: Exception) {
                null
            }
            val hexString = try {
                val digest = MessageDigest.getInstance("SHA1")
                if (certificate == null) {
                    null
                } else {
                    val publicKey = digest.digest(certificate.encoded)
                    val s = StringBuilder(publicKey.size * 2)
                    for (i in publicKey.indices) {
                        // A negative byte such as -85 gives "ffffffab", so the last two characters
                        // "ab" are kept; a byte of 10 gives "a", which is padded to "0a".
                        var h = Integer.toHexString(publicKey[i].toInt())
                        val l = h.length
                        if (l == 1) h = "0$h"
                        if (l > 2) h = h.substring(l - 2, l)
                        s.append(h.uppercase(Locale.getDefault()))
                        // Colons go only between bytes, so a 20-byte SHA1 gives 59 characters, 40
                        // hex digits and 19 separators.
                        if (i < publicKey.size - 1) s.append(':')
                    }
                    s.toString()
                }
            } catch (e: NoSuchAlgorithmException) {
                null
            } catch (e: CertificateEncodingException) {
                null
            }
            if (hexString != null) signingSha1 = hexString
        }

        // The dialog does not cancel the list request already sent; the app exits only if the user
        // picks the negative button.
        if (signingSha1 != sha1) {
            TipsDialog(this).show {
                title(text = Clash.nativePiracyTitle())
                content(text = Clash.nativePiracyContent())

                negative(text = "退出") {
                    AppManager.exit(this@ReleaseRecordActivity)
                }
                positive(text = "联系开发者") {
                    this@ReleaseRecordActivity.openBrowserUrl(Clash.nativePiracyLink())
                }
            }
        }
    }

    override fun initLayoutId(): Int {
        return com.pelmelio.yueshen.R.layout.activity_release_record
    }

    override fun createPresenter(): ReleaseRecordPresenter {
        return ReleaseRecordPresenter(this)
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recycler_view).run {
            layoutManager = LinearLayoutManager(this@ReleaseRecordActivity)
            adapter = rvAdapter
        }
        // Keeps the header visible when the list is empty or shows an error.
        rvAdapter.headerWithEmptyEnable = true
        rvAdapter.headerViewAsFlow = true
        rvAdapter.addHeaderView(mHeaderView)
        // All records arrive in one response, so loading more does nothing
        rvAdapter.loadMoreModule.setOnLoadMoreListener {

        }
    }
    /**
     * Replaces any earlier rows with the whole result and marks loading more as ended, since
     * everything arrives at once.
     */
    override fun onCommission(list: List<CommissionBean>) {
        rvAdapter.setList(list)
        rvAdapter.loadMoreModule.loadMoreEnd(false)
        // An empty result shows the error text in place of rows.
        if (list.isEmpty()) rvAdapter.setErrorText("无数据")
    }

    override fun onCommissionError(e: ApiException.RespException) {
        // The exception message may carry the server's JSON body; text that is not valid JSON
        // makes Gson throw, which falls back to the raw message.
        val respJson = try {
            GsonUtils.instance.gson.fromJson(e.message, ApiResponse::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val error = if (respJson != null) {
            // Order of preference: last email error, then last password error, then the response
            // message, then the raw exception message.
            respJson.errors?.email?.last()
                ?: respJson.errors?.password?.last()
                ?: respJson.message
                ?: e.message
        } else {
            e.message
        }
        // Clearing the rows first lets the error text show alone under the header.
        rvAdapter.setList(null)
        rvAdapter.setErrorText(error)
    }
}
