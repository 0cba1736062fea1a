/*
 * Shows one support ticket's message thread and lets the user reply to it. initView reads the
 * ticket id and subject from the launching intent, wires the views, passes the id to the presenter
 * and starts the first load with the refresh spinner on. The presenter answers through onTicketMsg
 * or onTicketMsgError, which fill the injected adapter or show its error view. A reply goes from
 * onReplyClick to the presenter, and a successful onTicketReply clears the input and reloads the
 * thread. The screen also compares the app's signing certificate fingerprint with a value from
 * Clash and shows a dialog when they differ.
 */
package com.pelmelio.ui.mine

import android.annotation.SuppressLint
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.kr328.clash.core.Clash
import com.gyf.immersionbar.ImmersionBar
import com.lihang.ShadowLayout
import com.pelmelio.R
import com.pelmelio.app.AppManager
import com.pelmelio.app.hideSoftInput
import com.pelmelio.app.openBrowserUrl
import com.pelmelio.app.setErrorView
import com.pelmelio.app.toastError
import com.pelmelio.base.BaseActivity
import com.pelmelio.mvp.contract.TicketMsgContract
import com.pelmelio.mvp.presenter.TicketMsgPresenter
import com.pelmelio.mvp.request.TicketReplyRequest
import com.pelmelio.mvp.response.TicketMsgBean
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
import kotlin.math.max

/**
 * 描述：工单详情
 *
 */
@AndroidEntryPoint(BaseActivity::class)
class TicketMsgActivity : Hilt_TicketMsgActivity<TicketMsgPresenter>(), TicketMsgContract.View {

    /**
     * Ticket id from the "id" extra; 0 means the extra is absent, and initView treats that as a
     * missing ticket.
     */
    private val mId: Int by lazy {
        intent.getIntExtra("id", 0)
    }

    /**
     * Title shown until a loaded ticket supplies its own subject; the fixed default is used when
     * the "sub" extra is absent.
     */
    private val mSub: String by lazy {
        intent.getStringExtra("sub") ?: "工单详情"
    }

    /**
     * Injected by Hilt, so it is set before initRecyclerView attaches it to the list.
     */
    @Inject
    lateinit var rvAdapter: TicketMsgAdapter

    override fun initLayoutId(): Int = com.pelmelio.yueshen.R.layout.activity_ticket_msg

    override fun initStatusBar() {
        ImmersionBar.with(this, false).run {
            transparentBar()
            findViewById<View>(R.id.status_bar_view)?.let {
                // use the given view as status bar placeholder
                statusBarView(it)
            }
            // enable keyboard handling, keeping the current keyboard mode
            keyboardEnable(true)
            // init() applies the settings made above, so it stays the last call in this block.
            init()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initView() {
        // Without an id no ticket can be requested, so the screen reports the error and closes
        // before any view is wired.
        if (mId == 0) {
            toastError("工单不存在")
            onBackPressed()
            return

        }
        findViewById<MyTextView>(R.id.tv_title).text = mSub
        findViewById<MyImageButton>(R.id.ib_back).setOnClickListener(::onBackClick)
        findViewById<MyImageButton>(R.id.ib_right).visibility = View.GONE
        findViewById<ShadowLayout>(R.id.sl_reply).setOnClickListener(::onReplyClick)
        findViewById<AppCompatEditText>(R.id.et_content).setOnTouchListener(::onContentTouch)
        initRefreshLayout(findViewById(R.id.refresh_layout))
        initRecyclerView()
        // Hands the id to the presenter before the first load request below.
        mPresenter?.setId(mId)
        // Shows the spinner while the first load runs.
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        mPresenter?.ticketMsg()
        // Compares this install's signing fingerprint with the value from Clash.nativeCertSHA1();
        // on a mismatch the dialog offers leaving the app or opening the link supplied by Clash.
        val nativeCertSHA1 = Clash.nativeCertSHA1()
        if (getSignCertFingerprintSHA1() != nativeCertSHA1) {
            TipsDialog(this).show {
                title(Clash.nativePiracyTitle())
                content(Clash.nativePiracyContent())
                negative("退出") {
                    AppManager.exit(this@TicketMsgActivity)
                }
                positive("联系开发者") {
                    openBrowserUrl(this@TicketMsgActivity, Clash.nativePiracyLink())
                }
            }
        }
    }

    /**
     * SHA1 fingerprint of the app's signing certificate as colon separated upper case hex,
     * or an empty string when it cannot be read.
     */
    private fun getSignCertFingerprintSHA1(): String {
        // A failed lookup gives null, which leads to the empty result below.
        val packageInfo: PackageInfo? = try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val signatures: Array<Signature>? = packageInfo?.signatures
        if (signatures == null) {
            return ""
        }
        // Only the first signature is read.
        val input = ByteArrayInputStream(signatures[0].toByteArray())
        val factory: CertificateFactory? = try {
            CertificateFactory.getInstance("X509")
        } catch (e: Exception) {
            null
        }
        // A parse failure or a missing factory leaves certificate null.
        val certificate: X509Certificate? = try {
            factory?.generateCertificate(input) as X509Certificate
        } catch (e: Exception) {
            null
        }
        val fingerprint: String? = try {
            val digest = MessageDigest.getInstance("SHA1")
            // This return leaves the whole function, not just the try expression.
            if (certificate == null) {
                return ""
            }
            val publicKey = digest.digest(certificate.encoded)
            val sb = StringBuilder(publicKey.size * 2)
            for (i in publicKey.indices) {
                // toHexString sign-extends negative bytes, e.g. byte -1 gives "ffffffff", so only
                // the last two digits are kept; byte 10 gives "a" and is padded to "0a".
                var h = Integer.toHexString(publicKey[i].toInt())
                val l = h.length
                if (l == 1) {
                    h = "0$h"
                }
                if (l > 2) {
                    h = h.substring(l - 2, l)
                }
                // Each byte becomes two upper-case hex digits joined by colons, so a 20-byte SHA-1
                // digest gives a 59-character string.
                sb.append(h.uppercase(Locale.getDefault()))
                if (i < publicKey.size - 1) {
                    sb.append(':')
                }
            }
            sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            null
        } catch (e: CertificateEncodingException) {
            null
        }
        return fingerprint ?: ""
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initRecyclerView() {
        with(findViewById<RecyclerView>(R.id.recycler_view)) {
            setLayoutManager(LinearLayoutManager(this@TicketMsgActivity))
            setAdapter(rvAdapter)
            // Touching the list hides the keyboard.
            setOnTouchListener(::onRecyclerTouch)
        }
    }



    /**
     * Fills the list; an empty or null message list shows a placeholder instead. Otherwise the
     * scroll to the last message waits 200 ms, giving the list time to lay out the new items.
     */
    override fun onTicketMsg(bean: TicketMsgBean) {
        rvAdapter.setList(bean.message)
        if (bean.message.isNullOrEmpty()) {
            rvAdapter.setErrorView("暂无消息")
        } else {
            findViewById<RecyclerView>(R.id.recycler_view).postDelayed(::scrollToLastItemOnMessage, 200)
        }
        // A null subject from the server keeps the title taken from the intent.
        findViewById<MyTextView>(R.id.tv_title).text = bean.subject ?: mSub
        // The reply bar is shown only when status is 0; any other status hides it.
        findViewById<RelativeLayout>(R.id.rl_reply).visibility = if (bean.status == 0) View.VISIBLE else View.GONE
    }

    /**
     * The exception message is read as an ApiResponse JSON body. The text shown is the last email
     * error, else the last password error, else the response message, else the raw exception
     * message; e.g. email errors ["a", "b"] give "b". If parsing fails, the raw message is used.
     */
    override fun onTicketMsgError(e: ApiException.RespException) {
        val response = try {
            GsonUtils.getInstance().gson.fromJson<ApiResponse>(e.message, ApiResponse::class.java)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
        val msg = response?.let {
            val errors = it.errors
            (errors?.email?.last() ?: if (errors != null) {
                val password = errors.password
                if (password != null) password.last() else it.message
            } else {
                it.message
            }) ?: e.message
        } ?: e.message
        // Clearing the list lets the error view replace any messages shown earlier.
        rvAdapter.setList(null)
        rvAdapter.setErrorView(msg)
    }

    override fun onTicketReply(success: Boolean) {
        if (!success) {
            toastError("回复失败，请重试")
            return
        }
        findViewById<AppCompatEditText>(R.id.et_content).setText("")
        // Reloads the thread so the new reply appears.
        mPresenter?.ticketMsg()
    }

    /**
     * Picks the message exactly as onTicketMsgError does, but shows it as a toast so the loaded
     * thread stays in place.
     */
    override fun onTicketReplyError(e: ApiException.RespException) {
        val response = try {
            GsonUtils.getInstance().gson.fromJson<ApiResponse>(e.message, ApiResponse::class.java)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
        val msg = response?.let {
            val errors = it.errors
            (errors?.email?.last() ?: if (errors != null) {
                val password = errors.password
                if (password != null) password.last() else it.message
            } else {
                it.message
            }) ?: e.message
        } ?: e.message
        toastError(msg)
    }

    override fun createPresenter(): TicketMsgPresenter = TicketMsgPresenter(this)

    private fun onBackClick(v: View) {
        onBackPressed()
    }

    private fun onRecyclerTouch(view: View, event: MotionEvent): Boolean {
        hideSoftInput(this)
        // Returning false leaves the event to the RecyclerView, so scrolling still works.
        return false
    }

    private fun onContentTouch(view: View, event: MotionEvent): Boolean {
        // Each touch on the input schedules a scroll to the last message 200 ms later; returning
        // false lets the edit text handle the touch as usual.
        view.postDelayed(::scrollToLastItemOnTouch, 200)
        return false
    }

    private fun onReplyClick(v: View) {
        // Trimmed, so input made only of whitespace counts as empty.
        val content = findViewById<AppCompatEditText>(R.id.et_content).text.toString().trim()
        if (content.isEmpty()) {
            toastError("请输入内容以回复工单")
            return
        }
        val request = TicketReplyRequest().apply {
            this.id = mId
            this.message = content
        }
        mPresenter?.ticketReply(request)
    }

    private fun scrollToLastItemOnTouch() {
        with(findViewById<RecyclerView>(R.id.recycler_view)) {
            // max(…, 0) keeps the position at 0 when the adapter is empty, where itemCount - 1
            // would be -1.
            smoothScrollToPosition(max(rvAdapter.itemCount - 1, 0))
        }
    }

    private fun scrollToLastItemOnMessage() {
        with(findViewById<RecyclerView>(R.id.recycler_view)) {
            // Same scroll as scrollToLastItemOnTouch, run after a load.
            smoothScrollToPosition(max(rvAdapter.itemCount - 1, 0))
        }
    }

}
