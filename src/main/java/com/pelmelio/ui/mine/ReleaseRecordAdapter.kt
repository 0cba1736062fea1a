/*
 * Binds each CommissionBean into an item_invite_detail row, showing its creation time and amount.
 * LoadMoreModule gives the activity the load-more hooks it sets up.
 */
package com.pelmelio.ui.mine

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelmelio.app.dateFormat
import com.pelmelio.app.toPriceShow
import com.pelmelio.mvp.response.CommissionBean
import com.pelmelio.yueshen.R

import javax.inject.Inject

class ReleaseRecordAdapter @Inject constructor() : BaseQuickAdapter<CommissionBean, BaseViewHolder>(R.layout.item_invite_detail)
    , LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: CommissionBean) {
        // created_at is read as seconds, so 1 becomes 1000 ms; a null value formats as time 0.
        val date = (item.created_at ?: 0L).times(1000).dateFormat("yyyy/MM/dd HH:mm")
        val amount = item.get_amount.toPriceShow()
        holder.setText(R.id.tv_date, date)
            .setText(R.id.tv_balance, amount)
    }
}
