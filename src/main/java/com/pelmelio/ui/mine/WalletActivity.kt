/*
 * Shows the wallet balance and unit passed in the launching intent, then checks the app's own
 * signing certificate. The SHA1 fingerprint of the first package signature is formatted as
 * colon-separated upper-case hex and compared with the string from Clash.nativeCertSHA1(). On a
 * mismatch a TipsDialog with texts from Clash appears, offering to exit through AppManager or to
 * open a link in the browser.
 */
package com.pelmelio.ui.mine

import android.content.pm.PackageManager
import android.view.View

import com.github.kr328.clash.core.Clash
import com.gyf.immersionbar.ImmersionBar
import com.pelmelio.R
import com.pelmelio.app.AppManager
import com.pelmelio.app.openBrowserUrl
import com.pelmelio.base.BaseActivity
import com.pelmelio.base.BasePresenter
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

class WalletActivity: BaseActivity<BasePresenter<*>>() {

	/**
	 * Read lazily on first access in initView; a missing extra gives null text.
	 */
	private val mBalance by lazy { intent.getStringExtra("balance") }

	private val mBalanceUnit by lazy { intent.getStringExtra("balance_unit") }

    override fun initLayoutId(): Int  = com.pelmelio.yueshen.R.layout.activity_wallet

	override fun initStatusBar() {
		super.initStatusBar()
		ImmersionBar.setStatusBarView(this, findViewById<View>(R.id.status_bar_view))
	}

	override fun initView() {
		findViewById<MyTextView>(R.id.tv_title).text = "我的钱包"
		findViewById<MyImageButton>(R.id.ib_back).setOnClickListener { onBackPressed() }
		findViewById<MyImageButton>(R.id.ib_right).visibility = View.GONE

		findViewById<MyTextView>(R.id.tv_balance).text = mBalance
		findViewById<MyTextView>(R.id.tv_unit).text = mBalanceUnit

		// Expected fingerprint, compared below by plain string equality, so its format must match
		// the one built here exactly.
		val certSha1 = Clash.nativeCertSHA1()

		// SHA1 fingerprint of the app's signing certificate, as colon-separated upper-case hex
		val packageInfo = try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
		} catch (e: PackageManager.NameNotFoundException) {
			null
		}
		val signatures = packageInfo?.signatures
		// Keeps its empty initial value if any step fails (no package info, no signatures,
		// factory, parsing or SHA1 lookup error), and is compared in that state.
		var signature = ""
		if (signatures != null) {
			val stream = ByteArrayInputStream(signatures[0].toByteArray())
			val factory = try {
				CertificateFactory.getInstance("X509")
			} catch (e: Exception) {
				null
			}
			val certificate = try {
				factory?.generateCertificate(stream) as X509Certificate
			} catch (e: Exception) {
				null
			}
			try {
				val digest = MessageDigest.getInstance("SHA1")
				if (certificate != null) {
					val publicKey = digest.digest(certificate.encoded)
					val builder = StringBuilder(publicKey.size * 2)
					for (i in publicKey.indices) {
						// The byte is sign-extended first: 0x0A gives "a", padded to "0A"; -1
						// gives "ffffffff", cut to "ff", so every byte yields exactly two digits.
						var h = Integer.toHexString(publicKey[i].toInt())
						val length = h.length
						if (length == 1) {
							h = "0$h"
						}
						if (length > 2) {
							h = h.substring(length - 2, length)
						}
						builder.append(h.toUpperCase(Locale.getDefault()))
						// Separator only between bytes: two bytes give "0A:FF", with no trailing
						// colon.
						if (i < publicKey.size - 1) {
							builder.append(':')
						}
					}
					signature = builder.toString()
				}
			} catch (e: NoSuchAlgorithmException) {
			} catch (e: CertificateEncodingException) {
			}
		}

		if (signature != certSha1) {
			TipsDialog(this).show {
				title(Clash.nativePiracyTitle())
				content(Clash.nativePiracyContent())
				negative("退出") {
					AppManager.exit(this@WalletActivity)
				}
				positive("联系开发者") {
					this@WalletActivity.openBrowserUrl(Clash.nativePiracyLink())
				}
			}
		}

	}

    override fun createPresenter(): BasePresenter<*>? = null

}
