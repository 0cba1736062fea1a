/*
 * Collects a withdrawal account from an edit box and hands it, with the current type string, to
 * callbacks the caller sets. Callers chain show { positive {...}; onType {...}; type(...) }, where
 * show() opens the dialog before the configuring lambda runs. Only the cancel button calls
 * dismiss(); the confirm handler leaves closing to the callback.
 */
package com.pelmelio.ui.mine

import android.app.Activity

import androidx.appcompat.widget.AppCompatEditText

import com.lihang.ShadowLayout
import com.pelmelio.R
import com.pelmelio.base.BaseDialog
import com.pelmelio.base.BasePresenter
import com.pelmelio.view.MyTextView

class WithdrawDialog(activity: Activity): BaseDialog<BasePresenter<*>>(activity, com.pelmelio.yueshen.R.style.dialog_tips) {

	override fun initLayoutId(): Int = com.pelmelio.yueshen.R.layout.dialog_withdraw

	override fun createPresenter(): BasePresenter<*>? = null

	override fun initView() {
		findViewById<MyTextView>(R.id.tv_negative).setOnClickListener {
			dismiss()
		}
		findViewById<MyTextView>(R.id.tv_positive).setOnClickListener {
			// The account text is trimmed first; if positive was never set, the tap does nothing.
			positive?.invoke(this, mCurrentType, findViewById<AppCompatEditText>(R.id.et_account).editableText.toString().trim())
		}
		findViewById<ShadowLayout>(R.id.sl_type).setOnClickListener {
			onType?.invoke(this, mCurrentType)
		}
	}

	fun show(func: WithdrawDialog.() -> Unit) : WithdrawDialog {
		show()
		func.invoke(this)
		return this
	}

	private var positive: ( WithdrawDialog.(String, String) -> Unit)? = null

	fun positive(click : (WithdrawDialog.(String, String) -> Unit)? = null): WithdrawDialog {
		positive = click
		return this
	}

	private var onType: ( WithdrawDialog.(String) -> Unit)? = null

	fun onType(click : (WithdrawDialog.(String) -> Unit)? = null): WithdrawDialog {
		onType = click
		return this
	}

	private var mCurrentType: String = ""

	/**
	 * Updates both the value passed to the callbacks and the visible label, so calling it from
	 * onType keeps them in step.
	 */
	fun type(type: String): WithdrawDialog {
		mCurrentType = type
		findViewById<MyTextView>(R.id.tv_type).text = mCurrentType
		return this
	}
}
