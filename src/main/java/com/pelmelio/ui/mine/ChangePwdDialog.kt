/*
 * Builds a password-change dialog that needs no presenter. The caller registers a callback through
 * positive() and then shows the dialog. A tap on the confirm view passes the dialog and the old
 * and new password texts to that callback.
 */
package com.pelmelio.ui.mine

import android.app.Activity
import androidx.appcompat.widget.AppCompatEditText
import com.pelmelio.R
import com.pelmelio.base.BaseDialog
import com.pelmelio.base.BasePresenter
import com.pelmelio.view.MyTextView

class ChangePwdDialog(activity: Activity) : BaseDialog<BasePresenter<*>>(activity, com.pelmelio.yueshen.R.style.dialog_tips) {
    override fun createPresenter(): BasePresenter<*>? = null
    override fun initLayoutId(): Int = com.pelmelio.yueshen.R.layout.dialog_change_pwd

    /**
     * Set by positive(). While it is null, a tap on the confirm view does nothing.
     */
    private var positive: ((dialog: ChangePwdDialog, pwdOld: String, pwdNew: String) -> Unit)? = null

    override fun initView() {
        findViewById<MyTextView>(R.id.tv_negative).setOnClickListener { dismiss() }
        // This handler does not dismiss the dialog. The callback receives the dialog so it can
        // decide when to close it.
        findViewById<MyTextView>(R.id.tv_positive).setOnClickListener {
            positive?.invoke(this,
                findViewById<AppCompatEditText>(R.id.et_pwd_old).editableText.toString(),
                findViewById<AppCompatEditText>(R.id.et_pwd_new).editableText.toString())
        }
    }

    /**
     * Passing null, or calling with no argument, clears any earlier callback. The dialog is
     * returned so calls can be chained.
     */
    fun positive(click: ((dialog: ChangePwdDialog, pwdOld: String, pwdNew: String) -> Unit)? = null): ChangePwdDialog {
        positive = click
        return this
    }

    /**
     * show() runs before func, so any setup done in func applies to a dialog that is already
     * shown.
     */
    fun show(func: (dialog: ChangePwdDialog) -> Unit): ChangePwdDialog {
        show()
        func(this)
        return this
    }
}
