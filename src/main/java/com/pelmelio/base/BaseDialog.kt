/*
 * Base for dialogs that are shown over an activity with a given theme style and have their own
 * presenter: onCreate sets the layout, then creates dialogPresenter, then calls initView, so
 * initView can use both.
 */
package com.pelmelio.base

import android.app.Activity
import android.app.Dialog
import android.os.Bundle

abstract class BaseDialog<P : BasePresenter<*>>(activity: Activity, style: Int) : Dialog(activity, style) {
    /** Not named mPresenter: inside a dialog's set-up lambdas, that name is the activity's presenter. */
    protected var dialogPresenter: P? = null

    abstract fun initLayoutId(): Int

    abstract fun createPresenter(): P?

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(initLayoutId())
        dialogPresenter = createPresenter()
        initView()
    }
}
