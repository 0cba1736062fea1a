/*
 * Shows a message dialog with a title, content and two buttons. Callers show it and set it up in
 * one block, and each setter looks up its view in the dialog. Every button click runs through one
 * helper, which dismisses the dialog first unless the button is forced, then runs the caller's
 * click.
 */
package com.pelmelio.view

import android.app.Activity
import android.view.View
import com.pelmelio.base.BaseDialog
import com.pelmelio.base.BasePresenter
import com.pelmelio.yueshen.R

/** A message with up to two buttons; a click dismisses it unless the button is forced. */
class TipsDialog(activity: Activity) : BaseDialog<BasePresenter<*>>(activity, R.style.dialog_tips) {
    override fun initLayoutId() = R.layout.dialog_tips

    override fun createPresenter(): BasePresenter<*>? = null

    override fun initView() {
        // By default both buttons dismiss the dialog and do nothing else, until a caller replaces
        // them.
        button(R.id.tv_negative, "取消", false, null)
        button(R.id.tv_positive, "确定", false, null)
    }

    /** Shows the dialog, then sets it up with func. */
    fun show(func: TipsDialog.() -> Unit): TipsDialog {
        show()
        func()
        return this
    }

    fun title(text: String) = findViewById<MyTextView>(R.id.tv_title).run {
        this.text = text
        visibility = View.VISIBLE
    }

    fun content(text: String) {
        findViewById<MyTextView>(R.id.tv_content).text = text
    }

    fun negative(text: String, click: (() -> Unit)? = null) = button(R.id.tv_negative, text, false, click)

    fun positive(text: String = "确定", force: Boolean = false, click: (() -> Unit)? = null) =
        button(R.id.tv_positive, text, force, click)

    fun hideNegative() {
        findViewById<MyTextView>(R.id.tv_negative).visibility = View.GONE
    }

    fun hidePositive() {
        findViewById<MyTextView>(R.id.tv_positive).visibility = View.GONE
    }

    private fun button(id: Int, text: String, force: Boolean, click: (() -> Unit)?) =
        findViewById<MyTextView>(id).run {
            this.text = text
            setOnClickListener {
                if (!force) dismiss()
                // A forced button leaves the dialog open, so its click must dismiss the dialog
                // itself if it should close.
                click?.invoke()
            }
        }
}
