/*
 * Binds one ticket message row and places it by sender. Messages with is_me sit on the end side
 * with a white bubble; the others sit on the start side with the green_e4e colour. Fresh layout
 * params are set on every bind, so a recycled row does not keep the alignment of its previous
 * item.
 */
package com.pelmelio.ui.mine

import android.view.Gravity
import androidx.appcompat.widget.LinearLayoutCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lihang.ShadowLayout
import com.pelmelio.app.asColor
import com.pelmelio.app.dp
import com.pelmelio.mvp.response.TicketMsgBean
import com.pelmelio.utils.DateUtils
import com.pelmelio.view.MyTextView
import com.pelmelio.yueshen.R
import javax.inject.Inject

class TicketMsgAdapter @Inject constructor() :
    BaseQuickAdapter<TicketMsgBean.MessageBean, BaseViewHolder>(R.layout.item_ticket_msg) {

    override fun convert(holder: BaseViewHolder, item: TicketMsgBean.MessageBean) {
        holder.getView<MyTextView>(R.id.tv_time).run {
            layoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            ).apply {
                // The timestamp sits on the same side as its bubble.
                gravity = if (item.is_me) Gravity.END else Gravity.START
                setMargins(16.dp, 10.dp, 16.dp, 10.dp)
            }
            // created_at is read as seconds and multiplied by 1000 for formatQQTime; a null time
            // becomes 0, and e.g. 1,000 seconds becomes 1,000,000 milliseconds.
            text = DateUtils.formatQQTime((item.created_at ?: 0L) * 1000)
        }
        holder.getView<ShadowLayout>(R.id.sl_msg).run {
            layoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = if (item.is_me) Gravity.END else Gravity.START
                // The 50dp margin goes on the side away from the sender, e.g. own messages get
                // 50dp at the left and 16dp at the right, which keeps bubbles off the far edge.
                setMargins(
                    if (item.is_me) 50.dp else 16.dp,
                    0,
                    if (item.is_me) 16.dp else 50.dp,
                    10.dp
                )
            }
            setLayoutBackground((if (item.is_me) R.color.white else R.color.green_e4e).asColor)
        }
        holder.setText(R.id.tv_msg, item.message)
    }

}
