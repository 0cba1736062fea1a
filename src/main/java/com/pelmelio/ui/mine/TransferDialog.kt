/*
 * Asks for an amount to move into the user balance. The caller opens it with show, whose block
 * runs after the dialog is shown and sets the displayed balance and the confirm callback there.
 * Cancel only dismisses the dialog. Confirm passes the dialog and the trimmed input to the
 * callback, and since the dialog does not close itself, the callback has to dismiss it.
 */
package com.pelmelio.ui.mine

import android.app.Activity
import androidx.appcompat.widget.AppCompatEditText

import com.pelmelio.app.getAsString
import com.pelmelio.app.toPriceShow
import com.pelmelio.base.BaseDialog
import com.pelmelio.base.BasePresenter
import com.pelmelio.view.MyTextView
import com.pelmelio.yueshen.R

/**
 * 划转余额到用户余额的dialog
 */
class TransferDialog(activity: Activity) : BaseDialog<BasePresenter<*>>(activity, R.style.dialog_tips) {

    /**
     * Null until positive is called, and a confirm click does nothing while it stays null.
     */
    private var positive: ((TransferDialog, String) -> Unit)? = null

    override fun createPresenter() = null

    override fun initLayoutId() = R.layout.dialog_transfer

    override fun initView() {
        // The tip embeds the app name from string resources.
        findViewById<MyTextView>(R.id.tv_tips)
                .setText("划转后的余额仅用于${R.string.app_name.getAsString()}消费使用")

        findViewById<MyTextView>(R.id.tv_negative).setOnClickListener { this.dismiss() }
        findViewById<MyTextView>(R.id.tv_positive).setOnClickListener {
            // The input is not parsed or checked here, so empty or non-numeric text reaches the
            // callback as it is.
            val balance = findViewById<AppCompatEditText>(R.id.et_balance).editableText.toString().trim()
            positive?.invoke(this, balance)
        }
    }

    fun show(func: TransferDialog.() -> Unit): TransferDialog {
        // show() runs before the block, so the setters act on the dialog once it is shown.
        show()
        func(this)
        return this
    }

    fun balance(balance: Int): TransferDialog {
        // Takes an Int amount and shows it as formatted by toPriceShow.
        findViewById<MyTextView>(R.id.tv_balance).setText(balance.toPriceShow())
        return this
    }

    /**
     * Calling it with no argument sets the callback back to null.
     */
    fun positive(click: ((TransferDialog, String) -> Unit)? = null): TransferDialog {
        this.positive = click
        return this
    }
}
