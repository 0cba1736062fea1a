/*
 * Renders one order row: a status label with a matching background colour on the ShadowLayout, the
 * plan name, the formatted total and the creation time. It implements LoadMoreModule, which gives
 * the activity its loadMoreModule, and its constructor is injectable so Hilt can supply the
 * instance.
 */
package com.pelmelio.ui.mine

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lihang.ShadowLayout
import com.pelmelio.app.dateFormat
import com.pelmelio.app.getAsColor
import com.pelmelio.app.toPriceShow
import com.pelmelio.mvp.response.OrderBean
import com.pelmelio.view.MyTextView
import com.pelmelio.yueshen.R
import javax.inject.Inject

class OrderListAdapter @Inject constructor() : BaseQuickAdapter<OrderBean, BaseViewHolder>(R.layout.item_order),
    LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: OrderBean) {
        val price = item.total_amount.toPriceShow()
        val ssl = holder.getView<ShadowLayout>(R.id.sl_state)
        // Status codes map as follows: 0 is awaiting payment (red), 1 is activating (yellow), 2 is
        // cancelled, 3 is completed (green) and 4 is deducted (blue). Any other value matches no
        // branch, so tv_state and the background keep whatever the reused holder last showed.
        when (item.status) {
            1 -> {
                holder.getView<MyTextView>(R.id.tv_state).also {
                    it.text = "开通中"
                    ssl.setLayoutBackground(getAsColor(R.color.yellow_ffa))
                }
            }
            2 -> {
                holder.getView<MyTextView>(R.id.tv_state).also {
                    it.text = "已取消"
                    ssl.setLayoutBackground(getAsColor(R.color.white_c))
                }
            }
            3 -> {
                holder.getView<MyTextView>(R.id.tv_state).also {
                    it.text = "已完成"
                    ssl.setLayoutBackground(getAsColor(R.color.green))
                }
            }
            0 -> {
                holder.getView<MyTextView>(R.id.tv_state).also {
                    it.text = "待支付"
                    ssl.setLayoutBackground(getAsColor(R.color.red))
                }
            }
            4 -> {
                holder.getView<MyTextView>(R.id.tv_state).also {
                    it.text = "已抵扣"
                    ssl.setLayoutBackground(getAsColor(R.color.blue_007))
                }
            }
        }

        // Seconds are multiplied by 1000 to get milliseconds before formatting, and a null
        // created_at becomes 0.
        val date = (item.created_at ?: 0) * 1000
        val dateShow = date.dateFormat()
        // If the plan or its name is null, the row shows "未知" (unknown).
        holder.setText(R.id.tv_name, item.plan?.name ?: "未知")
            .setText(R.id.tv_price, price)
            .setText(R.id.tv_date, dateShow)
    }
}
