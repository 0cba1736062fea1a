/*
 * Binds each invite row, showing the invite code and its creation time in the pattern yyyy/MM/dd
 * HH:mm.
 */
package com.pelmelio.ui.mine

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pelmelio.app.dateFormat
import com.pelmelio.mvp.response.InviteBean
import com.pelmelio.yueshen.R

class InviteAdapter : BaseQuickAdapter<InviteBean.CodesBean, BaseViewHolder>(R.layout.item_invite) {
    override fun convert(holder: BaseViewHolder, item: InviteBean.CodesBean) {
        // created_at is treated as seconds and multiplied by 1000 to get milliseconds, so 1
        // becomes 1000. A missing value becomes 0.
        val date = (item.created_at ?: 0) * 1000
        val dateShow = dateFormat(date, "yyyy/MM/dd HH:mm")
        holder.setText(R.id.tv_code, item.code).setText(R.id.tv_date, dateShow)
    }
}
