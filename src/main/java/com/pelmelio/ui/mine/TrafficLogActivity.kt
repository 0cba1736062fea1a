/*
 * Shows the user's traffic history in a pull-to-refresh list and checks the app's own signing
 * certificate. initView sets up the title bar, refresh layout and recycler view, turns on the
 * refresh spinner and asks the presenter for the list. The presenter answers through
 * onTrafficLogList or onTrafficLogListError, and both fill the injected adapter. initView then
 * hashes the first signing certificate, and if the result differs from Clash.nativeCertSHA1 it
 * opens a dialog whose only choices are exit or open a link.
 */
package com.pelmelio.ui.mine

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.kr328.clash.core.Clash
import com.gyf.immersionbar.ImmersionBar
import com.pelmelio.R
import com.pelmelio.app.openBrowserUrl
import com.pelmelio.app.setErrorView
import com.pelmelio.mvp.contract.TrafficLogContract
import com.pelmelio.mvp.presenter.TrafficLogPresenter
import com.pelmelio.mvp.response.TrafficLogBean
import com.pelmelio.net.ApiException
import com.pelmelio.net.ApiResponse
import com.pelmelio.utils.GsonUtils
import com.pelmelio.view.MyImageButton
import com.pelmelio.view.MyTextView
import com.pelmelio.view.TipsDialog
import com.pelmelio.app.AppManager
import com.pelmelio.base.BaseActivity

import dagger.hilt.android.AndroidEntryPoint

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale

import javax.inject.Inject

//流量记录
@AndroidEntryPoint(BaseActivity::class)
class TrafficLogActivity : Hilt_TrafficLogActivity<TrafficLogPresenter>(), TrafficLogContract.View {

    /**
     * Shared by initRecyclerView and both presenter callbacks.
     */
    @Inject
    lateinit var rvAdapter: TrafficLogAdapter

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recycler_view).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = rvAdapter
            // The listener is empty, so nothing ever asks for a further page, and onTrafficLogList
            // marks loading as ended after every result.
            rvAdapter.loadMoreModule.setOnLoadMoreListener {}
        }
    }

    /**
     * 状态栏
     */
    override fun initStatusBar() {
        super.initStatusBar()
        ImmersionBar.setStatusBarView(this, findViewById(R.id.status_bar_view));
    }

    override fun initView() {
        findViewById<MyTextView>(R.id.tv_title).setText("流量记录")
        findViewById<MyImageButton>(R.id.ib_back).setOnClickListener { onBackPressed() }
        findViewById<MyImageButton>(R.id.ib_right).visibility = View.GONE
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).run {
            initRefreshLayout(this)
        }
        initRecyclerView()

        // Set by hand because this first load is started in code, not by a pull gesture.
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        mPresenter?.trafficLogList()

        // The expected fingerprint comes from native code and is compared as a string with sign
        // below.
        val sha1 = Clash.nativeCertSHA1()

        // SHA1 fingerprint of the signing certificate, as colon-separated upper-case hex
        val packageInfo: PackageInfo? = try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val signatures: Array<Signature>? = packageInfo?.signatures
        // Stays empty if the package info, certificate factory, certificate or SHA1 digest can't
        // be obtained.
        var sign = ""
        if (signatures != null) {
            // Only the first signature is hashed, and any other signers are ignored.
            val stream = ByteArrayInputStream(signatures[0].toByteArray())
            val factory: CertificateFactory? = try {
                CertificateFactory.getInstance("X509")
            } catch (e: Exception) {
                null
            }
            val certificate: X509Certificate? = try {
                // A null factory makes this cast throw, and the catch turns that into a null
                // certificate as well.
                factory?.generateCertificate(stream) as X509Certificate
            } catch (e: Exception) {
                null
            }
            try {
                val digest = MessageDigest.getInstance("SHA1")
                if (certificate != null) {
                    val publicKey = digest.digest(certificate.encoded)
                    val s = StringBuilder(publicKey.size * 2)
                    for (i in publicKey.indices) {
                        // A negative byte yields eight hex digits and only the last two are kept,
                        // while one digit gets a leading zero, so -1 gives "ffffffff", then "ff",
                        // then "FF", and 10 gives "a", then "0A".
                        var h = Integer.toHexString(publicKey[i].toInt())
                        val l = h.length
                        if (l == 1) h = "0$h"
                        if (l > 2) h = h.substring(l - 2, l)
                        s.append(h.uppercase(Locale.getDefault()))
                        if (i < publicKey.size - 1) s.append(':')
                    }
                    sign = s.toString()
                }
            } catch (e: NoSuchAlgorithmException) {
            } catch (e: CertificateEncodingException) {
            }
        }
        // When the fingerprints match, initView ends here; otherwise the dialog appears every time
        // this screen is set up.
        if (sign == sha1) return

        TipsDialog(this).show {
            title(Clash.nativePiracyTitle())
            content(Clash.nativePiracyContent())
            // Exit closes the app through AppManager, and the other button opens the link supplied
            // by native code.
            negative("退出") { AppManager.exit(this@TrafficLogActivity) }
            positive("联系开发者") { this@TrafficLogActivity.openBrowserUrl(Clash.nativePiracyLink()) }
        }
    }

    override fun createPresenter() = TrafficLogPresenter(this)

    /**
     * The layout comes from the com.pelmelio.yueshen R class, while the view ids come from the
     * imported com.pelmelio.R.
     */
    override fun initLayoutId() = com.pelmelio.yueshen.R.layout.activity_traffic_log

    override fun onTrafficLogList(list: List<TrafficLogBean>) {
        rvAdapter.setList(list)
        rvAdapter.loadMoreModule.loadMoreEnd()
        // An empty result replaces the list with the "暂无记录" error view.
        if (list.isEmpty()) rvAdapter.setErrorView("暂无记录")
    }

    override fun onTrafficLogListError(e: ApiException.RespException) {
        val resp = try {
            // The exception message is read as an ApiResponse JSON body, and a parse failure is
            // logged and falls back to the raw message.
            GsonUtils.getInstance().gson.fromJson(e.message, ApiResponse::class.java)
        } catch (e1: Exception) {
            e1.printStackTrace()
            null
        }
        // Takes the last email error, else the last password error, else the response message,
        // else the exception message, so errors.email = ["a","b"] shows "b".
        var str = if (resp != null) {
            resp.errors?.email?.last()
                    ?: resp.errors?.password.let { if (it != null) it.last() else resp.message }
                    ?: e.message
        } else e.message
        // Clears the old rows so that only the error view remains.
        rvAdapter.setList(null)
        rvAdapter.setErrorView(str)
    }
}
