/*
 * Lets the user file a support ticket with a subject and a message, and checks the app's own
 * signing certificate against a value returned by native code. initView wires the focus styling
 * and the submit button, which validates both fields before passing a TicketAddRequest to the
 * presenter. The presenter answers through onTicketAdd or onTicketAddError. The same initView
 * hashes the first package signature into colon-separated hex and, if that differs from the native
 * value, shows a dialog that either exits the app or opens a link.
 */
package com.pelmelio.ui.mine

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.github.kr328.clash.core.Clash
import com.gyf.immersionbar.ImmersionBar
import com.lihang.ShadowLayout
import com.pelmelio.R
import com.pelmelio.app.AppManager
import com.pelmelio.app.asColor
import com.pelmelio.app.openBrowserUrl
import com.pelmelio.app.textFocusEnd
import com.pelmelio.app.toastError
import com.pelmelio.app.toastSuccess
import com.pelmelio.base.BaseActivity
import com.pelmelio.mvp.contract.TicketAddContract
import com.pelmelio.mvp.presenter.TicketAddPresenter
import com.pelmelio.mvp.request.TicketAddRequest
import com.pelmelio.net.ApiException
import com.pelmelio.net.ApiResponse
import com.pelmelio.utils.GsonUtils
import com.pelmelio.view.MyImageButton
import com.pelmelio.view.MyTextView
import com.pelmelio.view.TipsDialog
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale

class TicketAddActivity : BaseActivity<TicketAddPresenter>(), TicketAddContract.View {

    override fun createPresenter(): TicketAddPresenter = TicketAddPresenter(this)
    override fun initLayoutId(): Int = com.pelmelio.yueshen.R.layout.activity_ticket_add
    override fun initStatusBar() {
        super.initStatusBar()
        // Hands the layout's placeholder view to ImmersionBar so it can stand in for the system
        // status bar area.
        ImmersionBar.setStatusBarView(this, findViewById<View>(R.id.status_bar_view))
    }

    override fun initView() {
        findViewById<MyTextView>(R.id.tv_title).text = "新建工单"
        findViewById<MyImageButton>(R.id.ib_back).setOnClickListener { onBackPressed() }
        findViewById<MyImageButton>(R.id.ib_right).visibility = View.GONE
        // Both fields share focusItem, so the label turns bold and the frame stroke changes colour
        // only while that field has focus.
        findViewById<AppCompatEditText>(R.id.et_sub).setOnFocusChangeListener { v, hasFocus ->
            focusItem(hasFocus, findViewById(R.id.tv_sub), findViewById(R.id.sl_sub))
        }
        findViewById<AppCompatEditText>(R.id.et_content).setOnFocusChangeListener { v, hasFocus ->
            focusItem(hasFocus, findViewById(R.id.tv_content), findViewById(R.id.sl_content))
        }

        findViewById<ShadowLayout>(R.id.sl_commit).setOnClickListener {
            val title = findViewById<AppCompatEditText>(R.id.et_sub).editableText.toString().trim()
            val content =
                findViewById<AppCompatEditText>(R.id.et_content).editableText.toString().trim()
            // The subject is checked first, so when both fields are blank only the subject gets
            // the error and focus. Input is trimmed, so whitespace-only text counts as empty.
            if (title.isEmpty()) {
                findViewById<AppCompatEditText>(R.id.et_sub).error = "请输入工单主题"
                findViewById<AppCompatEditText>(R.id.et_sub).requestFocus()
                findViewById<AppCompatEditText>(R.id.et_sub).textFocusEnd()
            } else if (content.isEmpty()) {
                findViewById<AppCompatEditText>(R.id.et_content).error = "请描述您遇到的问题"
                findViewById<AppCompatEditText>(R.id.et_content).requestFocus()
                findViewById<AppCompatEditText>(R.id.et_content).textFocusEnd()
            } else {
                // The request is sent only after both trimmed fields are non-empty. Because
                // mPresenter is nullable, a tap does nothing when it is null.
                mPresenter?.ticketAdd(TicketAddRequest().apply {
                    subject = title
                    message = content
                })
            }
        }
        //防盗检测初始化
        val fakeFileSha1 = Clash.nativeCertSHA1()
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        val valueRealSig = packageInfo?.signatures
        // Stays empty when any step below fails: missing package info, no certificate factory, an
        // unparsable certificate or an unavailable digest.
        var sha1 = ""
        if (valueRealSig != null) {
            // Only the first signature is hashed, and any further signatures are ignored.
            val bytes = valueRealSig[0].toByteArray()
            val input: InputStream = ByteArrayInputStream(bytes)
            var cf: CertificateFactory? = null
            try {
                cf = CertificateFactory.getInstance("X509")
            } catch (e: Exception) {
            }
            var c: X509Certificate? = null
            try {
                // The cast is to a nullable type, so a null result from the factory leaves c null
                // instead of throwing.
                c = cf?.generateCertificate(input) as X509Certificate?
            } catch (e: Exception) {
            }
            var hexString: String? = null
            try {
                val md = MessageDigest.getInstance("SHA1")
                if (c != null) {
                    val publicKey = md.digest(c.encoded)
                    // Colon-separated upper-case hex of the certificate digest
                    val str = StringBuilder(publicKey.size * 2)
                    for (i in publicKey.indices) {
                        // Negative bytes sign-extend. For example, byte -1 becomes "ffffffff"
                        // (length 8) and is cut to its last two characters, "ff", while byte 5
                        // gives "5" and is padded to "05". A 20-byte SHA-1 digest therefore yields
                        // 20 upper-case pairs joined by 19 colons.
                        var h = Integer.toHexString(publicKey[i].toInt())
                        val l = h.length
                        if (l == 1) h = "0$h"
                        if (l > 2) h = h.substring(l - 2, l)
                        str.append(h.uppercase(Locale.getDefault()))
                        if (i < publicKey.size - 1) str.append(':')
                    }
                    hexString = str.toString()
                }
            } catch (e1: NoSuchAlgorithmException) {
            } catch (e1: CertificateEncodingException) {
            }
            if (hexString != null) {
                sha1 = hexString
            }
        }
        // This runs on every initView, and the dialog appears whenever the computed string differs
        // from the native value. The submit form is wired before this check.
        if (sha1 != fakeFileSha1) {
            TipsDialog(this).show {
                title(Clash.nativePiracyTitle())
                content(Clash.nativePiracyContent())
                negative("退出") { AppManager.exit(this@TicketAddActivity) }
                positive("联系开发者") {
                    this@TicketAddActivity.openBrowserUrl(Clash.nativePiracyLink())
                }
            }
        }
    }

    /**
     * Colours come from resource ids via the asColor extension. The focused and unfocused branches
     * each set both the typeface and the stroke, so the two states always restore each other.
     */
    private fun focusItem(focus: Boolean, tv: MyTextView, sl: ShadowLayout) {
        if (focus) {
            tv.typeface = Typeface.DEFAULT_BOLD
            sl.setStrokeColor(com.pelmelio.yueshen.R.color.blue_677.asColor)
        } else {
            tv.typeface = Typeface.DEFAULT
            sl.setStrokeColor(com.pelmelio.yueshen.R.color.white_dde.asColor)
        }
    }

    override fun onTicketAdd(success: Boolean) {
        if (success) {
            toastSuccess("提交成功")
            // After a successful submit, the screen closes through the same path as the back
            // button.
            onBackPressed()
        } else toastError("工单提交失败，请重试")
    }

    override fun onTicketAddError(e: ApiException.RespException) {
        // The exception message is parsed as an ApiResponse JSON body. If parsing fails, the
        // result is null and the raw message is shown instead.
        val bean = try {
            GsonUtils.getInstance().gson.fromJson<ApiResponse>(
                e.message,
                ApiResponse::class.java
            )
        } catch (e1: Exception) {
            e1.printStackTrace()
            null
        }
        val errorMsg = if (bean != null) {
            // The message is chosen in priority order: the last email error, else the last
            // password error, else the response message, else the raw exception message. For
            // example, email errors ["a","b"] produce "b".
            val error = bean.errors?.email?.last() ?: run {
                val password = bean.errors?.password
                if (password != null) password.last() else bean.message
            }
            error ?: e.message
        } else e.message
        toastError(errorMsg)
    }
}
