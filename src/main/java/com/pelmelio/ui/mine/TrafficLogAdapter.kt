/*
 * Binds each TrafficLogBean to an item_traffic_log row with its date and its upload, download and
 * total traffic. It mixes in LoadMoreModule so the activity can reach loadMoreModule, and it is
 * built by constructor injection.
 */
package com.pelmelio.ui.mine

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelmelio.app.dateFormat
import com.pelmelio.app.flowAutoShow
import com.pelmelio.mvp.response.TrafficLogBean
import com.pelmelio.yueshen.R
import javax.inject.Inject

class TrafficLogAdapter @Inject constructor() : BaseQuickAdapter<TrafficLogBean, BaseViewHolder>(R.layout.item_traffic_log), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: TrafficLogBean) {
        // record_at holds seconds and is multiplied into milliseconds, so 86400 becomes 86400000,
        // and null is treated as 0.
        val date = dateFormat((item.record_at ?: 0L) * 1000, "yyyy/MM/dd")
        // A null upload or download counts as 0, and the total column formats their sum.
        val u: Double = (item.u ?: 0L).toDouble()
        val d: Double = (item.d ?: 0L).toDouble()
        holder.setText(R.id.tv_date, date)
                .setText(R.id.tv_u, flowAutoShow(u))
                .setText(R.id.tv_d, flowAutoShow(d))
                .setText(R.id.tv_total, flowAutoShow(u + d))
    }
}
