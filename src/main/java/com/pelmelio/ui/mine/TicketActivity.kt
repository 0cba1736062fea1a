/*
 * Shows the user's support tickets in a list backed by TicketAdapter and a TicketPresenter, which
 * is asked for the list in initView, on every resume and after a successful close. Row clicks
 * either confirm and ask the presenter to close that ticket, or open TicketMsgActivity for it,
 * while the title-bar action opens TicketAddActivity. Presenter callbacks fill the list, show an
 * empty or error view, or toast a close failure. initView also compares the SHA-1 fingerprint of
 * the app's first signing certificate with a value from Clash and, on mismatch, shows a dialog
 * offering to exit or open a link.
 */
package com.pelmelio.ui.mine

import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.kr328.clash.core.Clash
import com.gyf.immersionbar.ImmersionBar
import com.pelmelio.app.AppManager
import com.pelmelio.app.openBrowserUrl
import com.pelmelio.app.setErrorView
import com.pelmelio.app.toastError
import com.pelmelio.base.BaseActivity
import com.pelmelio.mvp.contract.TicketContract
import com.pelmelio.mvp.presenter.TicketPresenter
import com.pelmelio.mvp.response.TicketBean
import com.pelmelio.net.ApiException
import com.pelmelio.net.ApiResponse
import com.pelmelio.utils.GsonUtils
import com.pelmelio.view.TipsDialog
import com.pelmelio.yueshen.R
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.android.synthetic.main.activity_ticket.*
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import javax.inject.Inject

@AndroidEntryPoint(BaseActivity::class)
class TicketActivity : Hilt_TicketActivity<TicketPresenter>(), TicketContract.View {

    @Inject
    lateinit var rvAdapter: TicketAdapter

    /**
     * The load-more listener does nothing because the whole list arrives in one call, and
     * onTicketList calls loadMoreEnd. Only taps on tv_close and sl_show inside a row reach the
     * child click handler registered below.
     */
    private fun initRecyclerView() {
        recycler_view.setLayoutManager(LinearLayoutManager(this))
        recycler_view.setAdapter(rvAdapter)
        rvAdapter.loadMoreModule.setOnLoadMoreListener {}
        rvAdapter.addChildClickViewIds(R.id.tv_close, R.id.sl_show)
        rvAdapter.setOnItemChildClickListener { _, view, position ->
            val item = rvAdapter.getItem(position)
            when (view.id) {
                R.id.tv_close -> TipsDialog(this).show {
                    content("确定关闭该工单吗？")
                    positive("确定") {
                        // The outcome returns through onTicketClose or onTicketCloseError, and a
                        // success reloads the list.
                        mPresenter?.ticketClose(item.id)
                    }
                }
                R.id.sl_show -> {

                    // TicketMsgActivity receives the ticket under the keys "id" and "sub".
                    val bundle = bundleOf("id" to item.id, "sub" to item.subject)
                    val intent = Intent(this, TicketMsgActivity::class.java).putExtras(bundle)
                    startActivity(intent)
                }
            }
        }
    }

    override fun initLayoutId(): Int = R.layout.activity_ticket
    override fun initStatusBar() {
        super.initStatusBar()
        ImmersionBar.setStatusBarView(this, status_bar_view)
    }

    override fun initView() {
        tv_title.setText("工单历史")
        ib_back.setOnClickListener {
            onBackPressed()
        }

        tv_right.setText("提交工单")
        tv_right.setOnClickListener {
            // The bundle is empty, so TicketAddActivity starts with no extras.
            val bundle = bundleOf()
            val intent = Intent(this, TicketAddActivity::class.java).putExtras(bundle)
            startActivity(intent)
        }

        //刷新
        refresh_layout.apply {
            initRefreshLayout(this)
        }
        initRecyclerView()
        // The refresh spinner is shown while the first list request runs.
        refresh_layout.isRefreshing = true
        mPresenter?.ticketList()

        // pirate check
        val originBytes = Clash.nativeCertSHA1()
        var signBytes: String? = null

        val context = this

        // If the package lookup fails, packageInfo is null, signBytes stays null and the
        // comparison below reports a mismatch.
        val packageInfo = try {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

        val signatures = packageInfo?.signatures
        if (signatures != null) {
            // Only the first signature is hashed, even if the package has more.
            val signTo = signatures[0].toByteArray()
            val testStream = ByteArrayInputStream(signTo)

            val cf = try {
                CertificateFactory.getInstance("X509")
            } catch (e: Exception) {
                null
            }

            val cert = try {
                cf?.generateCertificate(testStream) as? X509Certificate
            } catch (e: Exception) {
                null
            }

            // A missing SHA1 algorithm or an encoding error is caught here and leaves signBytes
            // null, which also ends as a mismatch.
            try {
                val bytes = cert?.let { MessageDigest.getInstance("SHA1").digest(it.encoded) }

                if (bytes != null) {
                    // Each digest byte becomes two uppercase hex digits joined by colons. A byte
                    // of -1 gives "ffffffff" from toHexString, and takeLast(2) keeps "FF" after
                    // uppercasing. A byte of 10 gives "a", which padStart turns into "0A". A
                    // 20-byte SHA-1 therefore yields 59 characters.
                    signBytes =
                        bytes.indices.joinToString(":") { i ->
                            Integer.toHexString(
                                bytes[i].toInt()
                            ).takeLast(2).padStart(2, '0').uppercase(Locale.getDefault())
                        }
                }
            } catch (e: NoSuchAlgorithmException) {
            } catch (e: CertificateEncodingException) {
            }
        }

        // The dialog appears unless the computed text equals the expected value exactly, including
        // case and colon separators.
        val sameSign = signBytes.orEmpty() == originBytes
        if (!sameSign) {
            TipsDialog(this).show {
                title(Clash.nativePiracyTitle())
                content(Clash.nativePiracyContent())
                negative("退出") {
                    AppManager.exit(this@TicketActivity)
                }
                positive("联系开发者") {
                    this@TicketActivity.openBrowserUrl(Clash.nativePiracyLink())
                }
            }
        }

    }


    override fun createPresenter(): TicketPresenter = TicketPresenter(this)

    override fun onResume() {
        super.onResume()
        mPresenter?.ticketList()
    }


    /**
     * The message is the last email error, else the last password error, else the response's own
     * message. If the body does not parse as ApiResponse, the raw exception message is used
     * instead. The list is cleared so the error view replaces stale rows.
     */
    override fun onTicketListError(e: ApiException.RespException) {
        val response = try {
            GsonUtils.getInstance().gson.fromJson(e.message, ApiResponse::class.java)
        } catch (e1: Exception) {
            e1.printStackTrace()
            null
        }
        var message = response
            ?.let {
                it.errors?.email?.last()
                    ?: it.errors?.password.let { password -> if (password != null) password.last() else it.message }
            }
            ?: e.message
        rvAdapter.setList(null)
        rvAdapter.setErrorView(message)
    }

    /**
     * An empty list still ends load-more and then shows the no-tickets message as the error view.
     */
    override fun onTicketList(list: List<TicketBean>) {
        rvAdapter.setList(list)
        rvAdapter.loadMoreModule.loadMoreEnd()
        if (list.isEmpty()) {
            rvAdapter.setErrorView("暂无工单")
        }
    }

    /**
     * A false result only toasts and keeps the current rows, while true reloads the list.
     */
    override fun onTicketClose(success: Boolean) {
        if (!success) {
            toastError("工单关闭失败，请重试")
            return
        }
        mPresenter?.ticketList()
    }

    /**
     * Uses the same message selection as onTicketListError but shows it as a toast and leaves the
     * list untouched.
     */
    override fun onTicketCloseError(e: ApiException.RespException) {
        val response = try {
            GsonUtils.getInstance().gson.fromJson(e.message, ApiResponse::class.java)
        } catch (e1: Exception) {
            e1.printStackTrace()
            null
        }
        var message = response
            ?.let {
                it.errors?.email?.last()
                    ?: it.errors?.password.let { password -> if (password != null) password.last() else it.message }
            }
            ?: e.message
        toastError(message)
    }


}
