/*
 * Binds each TicketBean to an item_ticket row with a "#id - subject" title, a formatted creation
 * time, a status label and a close button. LoadMoreModule supplies the loadMoreModule that
 * TicketActivity drives.
 */
package com.pelmelio.ui.mine

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelmelio.app.dateFormat
import com.pelmelio.mvp.response.TicketBean
import com.pelmelio.view.MyTextView
import com.pelmelio.yueshen.R
import javax.inject.Inject

/**
 * 工单列表适配器
 */
class TicketAdapter @Inject constructor() : BaseQuickAdapter<TicketBean, BaseViewHolder>(R.layout.item_ticket), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: TicketBean) {
        val title = "#" + item.id + " - " + item.subject
        // created_at is multiplied by 1000 before formatting, and a null value stays null through
        // the safe call.
        val date = "创建时间：" + dateFormat(item.created_at?.times(1000), "yyyy-MM-dd HH:mm")
        // Status 1 means closed, while status 0 is split by reply_status (0 replied, 1 awaiting
        // reply). Any other value shows as unknown.
        val state = when (item.status) {
            0 -> when (item.reply_status) {
                0 -> "已回复"
                1 -> "待回复"
                else -> "未知"
            }
            1 -> "已关闭"
            else -> "未知"
        }
        holder.getView<MyTextView>(R.id.tv_state).apply { this.setText("当前状态：$state") }

        holder.setText(R.id.tv_title, title)
            .setText(R.id.tv_date, date)
            .setGone(R.id.tv_close, item.status == 1)
    }
}
