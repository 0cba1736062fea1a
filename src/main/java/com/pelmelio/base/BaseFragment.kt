/*
 * Base for fragments. Once the view exists, onViewCreated passes the arguments to initData,
 * creates the presenter and calls initView, in that order, so initView sees both the data and the
 * presenter. onDestroy detaches the presenter so its pending requests no longer call back.
 */
package com.pelmelio.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

abstract class BaseFragment<P : BasePresenter<*>> : Fragment() {
    var mPresenter: P? = null
    /**
     * Null while the fragment isn't attached to an activity.
     */
    val mActivity: FragmentActivity? get() = activity

    abstract fun initLayoutId(): Int

    abstract fun createPresenter(): P?

    abstract fun initView()

    open fun initData(arguments: Bundle?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(initLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData(arguments)
        mPresenter = createPresenter()
        initView()
    }

    override fun onDestroy() {
        mPresenter?.detach()
        super.onDestroy()
    }
}
