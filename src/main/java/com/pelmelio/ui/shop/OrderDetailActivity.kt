/*
 * Shows one order, named by the trade_no extra, once the presenter returns it: its plan, its
 * formatted total, its status label and its creation time. Errors show only their display text.
 */
package com.pelmelio.ui.shop

import android.view.View
import com.gyf.immersionbar.ImmersionBar
import com.pelmelio.app.dateFormat
import com.pelmelio.app.toPriceShow
import com.pelmelio.base.BaseActivity
import com.pelmelio.mvp.contract.OrderDetailContract
import com.pelmelio.mvp.presenter.OrderDetailPresenter
import com.pelmelio.mvp.response.OrderBean
import com.pelmelio.net.ApiException
import com.pelmelio.view.MyImageButton
import com.pelmelio.view.MyTextView
import com.pelmelio.yueshen.R

class OrderDetailActivity : BaseActivity<OrderDetailPresenter>(), OrderDetailContract.View {
    /**
     * A missing extra gives an empty trade number, which is still sent to the presenter.
     */
    private val mTradeNo by lazy { intent.getStringExtra("trade_no") ?: "" }

    override fun initLayoutId() = R.layout.activity_order_detail

    override fun createPresenter() = OrderDetailPresenter(this)

    override fun initStatusBar() {
        super.initStatusBar()
        ImmersionBar.setStatusBarView(this, findViewById<View>(R.id.status_bar_view))
    }

    override fun initView() {
        findViewById<MyTextView>(R.id.tv_title).text = "订单详情"
        findViewById<MyImageButton>(R.id.ib_back).setOnClickListener { onBackPressed() }
        findViewById<MyImageButton>(R.id.ib_right).visibility = View.GONE
        mPresenter?.orderDetail(mTradeNo)
    }

    override fun onOrderDetail(bean: OrderBean) {
        // The status labels of the order list, by status 0 to 4.
        val state = listOf("待支付", "开通中", "已取消", "已完成", "已抵扣").getOrElse(bean.status ?: -1) { "未知" }
        // A missing plan or plan name also shows the unknown label.
        findViewById<MyTextView>(R.id.tv_name).text = bean.plan?.name ?: "未知"
        findViewById<MyTextView>(R.id.tv_price).text = bean.total_amount.toPriceShow()
        findViewById<MyTextView>(R.id.tv_state).text = state
        // created_at is multiplied by 1000 before formatting, and a missing one counts as 0.
        findViewById<MyTextView>(R.id.tv_date).text = ((bean.created_at ?: 0) * 1000).dateFormat()
    }

    override fun onOrderDetailError(e: ApiException.RespException) {
        showError(e.errMsg)
    }
}
