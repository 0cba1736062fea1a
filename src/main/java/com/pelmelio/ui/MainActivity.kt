/*
 * Shows the logged-in account's page and routes each entry to its screen. Each resume asks the
 * presenter for the user, the user's config and the notices. The answers land in three fields and
 * in the views. A click reads those fields at the moment it happens, so it passes whatever has
 * arrived by then. Errors from any of the requests are shown through showError.
 */
package com.pelmelio.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import com.gyf.immersionbar.ImmersionBar
import com.pelmelio.app.getAsString
import com.pelmelio.app.toPriceShow
import com.pelmelio.base.BaseActivity
import com.pelmelio.mvp.contract.MainContract
import com.pelmelio.mvp.presenter.MainPresenter
import com.pelmelio.mvp.response.NoticeBean
import com.pelmelio.mvp.response.UserConfigBean
import com.pelmelio.mvp.response.UserInfoBean
import com.pelmelio.net.ApiException
import com.pelmelio.ui.home.NoticeDetailActivity
import com.pelmelio.ui.mine.InviteActivity
import com.pelmelio.ui.mine.OrderListActivity
import com.pelmelio.ui.mine.SettingActivity
import com.pelmelio.ui.mine.TicketActivity
import com.pelmelio.ui.mine.TrafficLogActivity
import com.pelmelio.ui.mine.WalletActivity
import com.pelmelio.view.MyImageButton
import com.pelmelio.view.MyTextView
import com.pelmelio.yueshen.R

/**
 * The user's page after login: the account, the newest notice, and an entry to each screen, which
 * gets the extras it reads from the answers below.
 */
class MainActivity : BaseActivity<MainPresenter>(), MainContract.View {
    /**
     * These hold the latest answers and stay null until the first one arrives, so the extras below
     * fall back to their defaults.
     */
    private var mUser: UserInfoBean? = null
    private var mConfig: UserConfigBean? = null
    private var mNotice: NoticeBean? = null

    override fun initLayoutId() = R.layout.activity_main

    override fun createPresenter() = MainPresenter(this)

    override fun initStatusBar() {
        super.initStatusBar()
        ImmersionBar.setStatusBarView(this, findViewById<View>(R.id.status_bar_view))
    }

    override fun initView() {
        findViewById<MyTextView>(R.id.tv_title).text = R.string.app_name.getAsString()
        findViewById<MyImageButton>(R.id.ib_back).visibility = View.GONE
        findViewById<MyImageButton>(R.id.ib_right).visibility = View.GONE
        // Of the entries here, only this one can yield null extras. Until a notice loads, its
        // click does nothing; a missing creation time is sent as 0.
        entry(R.id.tv_notice, NoticeDetailActivity::class.java) {
            mNotice?.run { bundleOf("title" to title, "content" to content, "time" to (created_at ?: 0L)) }
        }
        entry(R.id.tv_wallet, WalletActivity::class.java) {
            // The balance goes already formatted for display, and the currency comes from the
            // config, which may still be null.
            bundleOf("balance" to mUser?.balance.toPriceShow(), "balance_unit" to mConfig?.currency)
        }
        entry(R.id.tv_order, OrderListActivity::class.java) { bundleOf() }
        entry(R.id.tv_ticket, TicketActivity::class.java) { bundleOf() }
        entry(R.id.tv_traffic, TrafficLogActivity::class.java) { bundleOf() }
        entry(R.id.tv_invite, InviteActivity::class.java) { bundleOf() }
        // Both reminder flags default to 0 while the user has not loaded.
        entry(R.id.tv_setting, SettingActivity::class.java) {
            bundleOf(
                "remind_expire" to (mUser?.remind_expire ?: 0),
                "remind_traffic" to (mUser?.remind_traffic ?: 0),
                "tg_group" to mConfig?.telegram_discuss_link
            )
        }
    }

    /** A click opens cls with the extras; null extras (nothing loaded yet) open nothing. */
    private fun entry(id: Int, cls: Class<*>, extras: () -> Bundle?) {
        // The extras lambda runs at click time, not here, so it sees the fields as they are then.
        findViewById<View>(id).setOnClickListener {
            extras()?.let { startActivity(Intent(this, cls).putExtras(it)) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on each return, so balances and reminders changed elsewhere show here.
        mPresenter?.userInfo()
        mPresenter?.userConfig()
        mPresenter?.notices()
    }

    override fun onUserInfo(bean: UserInfoBean) {
        mUser = bean
        // The email is the only account field this page shows.
        findViewById<MyTextView>(R.id.tv_email).text = bean.email
    }

    override fun onUserConfig(bean: UserConfigBean) {
        mConfig = bean
    }

    override fun onNotices(list: List<NoticeBean>) {
        mNotice = list.firstOrNull()
        // Only the first notice of the list is kept. An empty list shows the placeholder text and
        // leaves the notice entry inert.
        findViewById<MyTextView>(R.id.tv_notice).text = mNotice?.title ?: "暂无公告"
    }

    override fun onError(e: ApiException.RespException) {
        // Only the display text reaches the user, not the raw body.
        showError(e.errMsg)
    }
}
