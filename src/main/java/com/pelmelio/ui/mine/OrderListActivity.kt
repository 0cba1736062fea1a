/*
 * Shows the user's orders in a swipe-refresh list. The list is fetched through the presenter on
 * every resume, and the results reach the injected adapter through onOrderList or
 * onOrderListError. Tapping a row opens OrderDetailActivity with that order's trade_no. initView
 * also computes the SHA-1 fingerprint of the app's first signing certificate and compares it with
 * Clash.nativeCertSHA1(). On a mismatch it shows a dialog whose title, text and link come from the
 * same native class, offering to exit or to open that link.
 */
package com.pelmelio.ui.mine

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.kr328.clash.core.Clash
import com.gyf.immersionbar.ImmersionBar
import com.pelmelio.R
import com.pelmelio.app.AppManager
import com.pelmelio.app.openBrowserUrl
import com.pelmelio.app.setErrorView
import com.pelmelio.base.BaseActivity
import com.pelmelio.mvp.contract.OrderListContract
import com.pelmelio.mvp.presenter.OrderListPresenter
import com.pelmelio.mvp.response.OrderBean
import com.pelmelio.net.ApiException
import com.pelmelio.net.ApiResponse
import com.pelmelio.ui.shop.OrderDetailActivity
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
class OrderListActivity : Hilt_OrderListActivity<OrderListPresenter>(), OrderListContract.View {
    override fun initLayoutId(): Int = com.pelmelio.yueshen.R.layout.activity_order_list

    /**
     * The same instance is bound to the RecyclerView in initRecyclerView and filled by the
     * contract callbacks below.
     */
    @Inject
    lateinit var rvAdapter: OrderListAdapter
    override fun createPresenter(): OrderListPresenter = OrderListPresenter(this)

    override fun initView() {
        findViewById<MyTextView>(R.id.tv_title).text = "我的订单"
        findViewById<MyImageButton>(R.id.ib_back).setOnClickListener { onBackPressed() }
        findViewById<MyImageButton>(R.id.ib_right).visibility = View.GONE
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).also {
            initRefreshLayout(it)
        }

        initRecyclerView()
        // Turns the spinner on before any data arrives. The fetch itself starts from onResume.
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true

        // 签名不正确给出提示
        val signNative = Clash.nativeCertSHA1()
        // Keeps its initial value if reading the package info, parsing the certificate or
        // computing the digest fails. The comparison below then runs against that initial value.
        var sha1 = ""
        // A NameNotFoundException gives null, which skips the whole fingerprint computation.
        val pi = try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val signatures = pi?.signatures
        if (signatures != null) {
            // Only the first signature is fingerprinted.
            val signature = signatures[0]
            val input = ByteArrayInputStream(signature.toByteArray())
            // Any parsing failure gives null, and the digest step is then skipped.
            val c = try {
                val cf = CertificateFactory.getInstance("X509")
                cf.generateCertificate(input) as X509Certificate
            } catch (e: Exception) {
                null
            }
            try {
                val md: MessageDigest = MessageDigest.getInstance("SHA1")
                if (c != null) {
                    // The digest is taken over the certificate's encoded form, which is read back
                    // from the parsed X509Certificate.
                    val publicKey: ByteArray = md.digest(c.encoded)
                    // Upper-case hex of each digest byte, separated by ':'
                    val stringBuilder = StringBuilder(2 * publicKey.size)
                    for (n in publicKey.indices) {
                        // toHexString works on the sign-extended int. A negative byte such as -1
                        // gives "ffffffff", and the code below cuts it to its last two digits,
                        // "ff". The value 10 gives "a", which is padded to "0a".
                        val appendString = Integer.toHexString(publicKey[n].toInt())
                        val appendStringLength = appendString.length
                        var resultStringSize = if (appendStringLength == 1) "0$appendString" else appendString
                        if (appendStringLength > 2) {
                            resultStringSize = resultStringSize.substring(appendStringLength - 2, appendStringLength)
                        }
                        stringBuilder.append(resultStringSize.uppercase(Locale.getDefault()))
                        // No separator follows the last byte, so a 20-byte SHA-1 digest gives 20
                        // pairs and 19 colons.
                        if (n < publicKey.size - 1) {
                            stringBuilder.append(':')
                        }
                    }
                    val sha11 = stringBuilder.toString()
                    sha1 = sha11
                }
            } catch (e: NoSuchAlgorithmException) {
            } catch (e: CertificateEncodingException) {
            }
        }
        // The comparison is exact and case-sensitive, so the native value must use the same
        // upper-case, colon-separated form.
        if (sha1 != signNative) {
            TipsDialog(this).show {
                title(Clash.nativePiracyTitle())
                content(Clash.nativePiracyContent())
                // The "退出" (exit) button closes the app through AppManager. The "联系开发者" (contact
                // developer) button opens Clash.nativePiracyLink() in a browser.
                negative("退出") { AppManager.exit(this@OrderListActivity) }
                positive("联系开发者") { openBrowserUrl(this@OrderListActivity, Clash.nativePiracyLink()) }
            }
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@OrderListActivity)
            adapter = rvAdapter
        }
        rvAdapter.loadMoreModule.setOnLoadMoreListener { }
        // Child clicks are routed only for ll_item, which is registered here so the listener below
        // receives them.
        rvAdapter.addChildClickViewIds(com.pelmelio.yueshen.R.id.ll_item)
        rvAdapter.setOnItemChildClickListener { _, view, position ->
            val item = rvAdapter.getItem(position)
            when (view.id) {
                com.pelmelio.yueshen.R.id.ll_item -> {
                    // The detail screen identifies the order only through the trade_no extra.
                    val bundle = bundleOf("trade_no" to item.trade_no)
                    startActivity(Intent(this, OrderDetailActivity::class.java).putExtras(bundle))
                }
            }
        }
    }

    override fun initStatusBar() {
        super.initStatusBar()
        // Hands the layout's status_bar_view placeholder to ImmersionBar so it sits under the
        // status bar.
        ImmersionBar.setStatusBarView(this, findViewById<View>(R.id.status_bar_view))
    }

    override fun onOrderList(list: List<OrderBean>) {
        // setList replaces the whole list, and loadMoreEnd right after it marks that no further
        // page follows. Each response is therefore treated as the complete set of orders.
        rvAdapter.setList(list)
        rvAdapter.loadMoreModule.loadMoreEnd()
        // An empty result leaves the list empty and shows the "暂无订单" (no orders) view in its
        // place.
        if (list.isEmpty()) {
            rvAdapter.setErrorView("暂无订单")
        }
    }

    override fun onOrderListError(e: ApiException.RespException) {
        // The exception message is parsed as a JSON ApiResponse. If parsing fails, the error is
        // logged and res is null.
        val res = try {
            GsonUtils.instance.gson.fromJson(e.message, ApiResponse::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val errMsg = res?.let {
            // The message is chosen in this order: the last email error, then the last password
            // error, then the response message. If all of these are null, or parsing failed, the
            // raw exception message is used.
            it.errors?.email?.last() ?: it.errors?.password?.last() ?: it.message
        } ?: e.message

        // The list is cleared first so that only the error view shows.
        rvAdapter.setList(null)
        rvAdapter.setErrorView(errMsg)
    }


    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning from the order detail screen fetches the list
        // again.
        mPresenter?.orderList()
    }

}
