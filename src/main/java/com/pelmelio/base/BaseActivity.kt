/*
 * Base for screens. onCreate registers the activity with AppManager, sets the layout, creates the
 * presenter, styles the status bar and calls initView, in that order. onDestroy undoes this: it
 * detaches the presenter, cancels the screen's scope and unregisters the activity. Subclasses
 * supply the layout, the presenter and the view set-up. They can start activities for a result
 * through one shared launcher, and they can hand over a SwipeRefreshLayout whose spinner
 * BasePresenter stops when a request ends.
 */
package com.pelmelio.base

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.gyf.immersionbar.ImmersionBar
import com.pelmelio.app.AppManager
import com.pelmelio.view.TipsDialog
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

abstract class BaseActivity<P : BasePresenter<*>> : AppCompatActivity() {
    /**
     * Set in onCreate before initView, so initView can already make requests through it.
     */
    var mPresenter: P? = null
    private var mRefreshLayout: SwipeRefreshLayout? = null
    /** Work of this screen's own, such as a countdown; cancelled when the screen is destroyed. */
    val mScope = MainScope()
    /**
     * Registered as a field initialiser, so it exists before the activity starts, as the result
     * API requires. Each result goes to whatever initActivityResultCallback returns at that
     * moment; null drops the result.
     */
    private val mLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        initActivityResultCallback()?.onActivityResult(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppManager.activities.add(this)
        setContentView(initLayoutId())
        mPresenter = createPresenter()
        initStatusBar()
        initView()
    }

    abstract fun initLayoutId(): Int

    abstract fun createPresenter(): P?

    abstract fun initView()

    open fun initStatusBar() {
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).init()
    }

    /** Receives the result of an activity started with startActivityCallback. */
    open fun initActivityResultCallback(): ActivityResultCallback<ActivityResult>? = null

    fun startActivityCallback(intent: Intent) = mLauncher.launch(intent)

    /** The layout's spinner shows while a request of this screen runs; it stops when the request ends. */
    fun initRefreshLayout(layout: SwipeRefreshLayout) {
        mRefreshLayout = layout
        // Disabled so the user can't pull to refresh; stopRefresh clears its spinner when a
        // request ends.
        layout.isEnabled = false
    }

    fun stopRefresh() {
        // Does nothing until initRefreshLayout has been called.
        mRefreshLayout?.isRefreshing = false
    }

    fun showError(message: String?) {
        TipsDialog(this).show {
            // A null message shows as empty text.
            content(message ?: "")
            hideNegative()
        }
    }

    override fun onDestroy() {
        // Detaching first cancels pending requests and drops the view, so their callbacks can't
        // reach this destroyed screen.
        mPresenter?.detach()
        mScope.cancel()
        AppManager.activities.remove(this)
        super.onDestroy()
    }
}
