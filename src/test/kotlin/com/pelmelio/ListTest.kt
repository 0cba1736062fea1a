/*
 * Robolectric tests of the list screens (orders, order detail, traffic log and commission records)
 * against the in-process panel. Each test logs in, or for a refusal only writes the control file,
 * then launches the screen. It then polls with waitUntil until the panel's answer is bound, and
 * only then checks the views. emptyText reads row 0, which fits lists without a header;
 * commissionRecords reads row 1 because its list has one.
 */
package com.pelmelio

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import androidx.recyclerview.widget.RecyclerView
import com.pelmelio.app.asColor
import com.pelmelio.ui.mine.OrderListActivity
import com.pelmelio.ui.mine.ReleaseRecordActivity
import com.pelmelio.ui.mine.TrafficLogActivity
import com.pelmelio.ui.shop.OrderDetailActivity
import com.pelmelio.yueshen.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ListTest : AppTest() {
    private fun list(activity: android.app.Activity) = activity.findViewById<RecyclerView>(R.id.recycler_view)

    /** The message shown in place of the list. */
    private fun RecyclerView.emptyText() = row(0).text(R.id.tv_error)

    /** Each order's status label and colour, price and plan; a tap opens its detail. */
    @Test
    fun ordersShowStatusAndOpenDetail() {
        login()
        val activity = launch(OrderListActivity::class.java)
        val rv = list(activity)
        // Rows arrive only after the panel answers, so the test polls until all five orders are in
        // the adapter.
        waitUntil("orders") { activity.rvAdapter.data.size == 5 }
        // Newest first: status 4, 3, 2, 1, 0.
        val expected = listOf("已抵扣" to R.color.blue_007, "已完成" to R.color.green, "已取消" to R.color.white_c,
            "开通中" to R.color.yellow_ffa, "待支付" to R.color.red)
        // Row i must match entry i, so this list follows the panel's sort by created_at.
        expected.forEachIndexed { i, (label, color) ->
            val row = rv.row(i)
            assertEquals(label, row.text(R.id.tv_state))
            assertEquals(color.asColor, (row.findViewById<android.view.View>(R.id.sl_state).background as GradientDrawable).color!!.defaultColor)
        }
        assertEquals("15.00", rv.row(4).text(R.id.tv_price))
        assertEquals("年付套餐", rv.row(1).text(R.id.tv_name))
        // Row 1, the completed yearly order, must open OrderDetailActivity with its own trade_no.
        rv.row(1).findViewById<android.view.View>(R.id.ll_item).performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("202612040004", detail.getStringExtra("trade_no"))
    }

    /** Without a session the panel refuses, and its message stands in place of the list. */
    @Test
    fun ordersShowRefusal() {
        // Only the control file is written and no login is made, so the panel finds no session and
        // answers 403.
        saveControl()
        val activity = launch(OrderListActivity::class.java)
        waitUntil("refusal") { activity.rvAdapter.hasEmptyView() }
        assertEquals("未登录或登陆已过期", list(activity).emptyText())
        assertFalse(activity.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing)
    }

    /** The order's plan, price, status and date. */
    @Test
    fun orderDetail() {
        login()
        val root = launch(OrderDetailActivity::class.java, Intent().putExtra("trade_no", "202612020002")).window.decorView
        waitUntil("detail") { root.text(R.id.tv_name) == "月付套餐" }
        assertEquals("15.00", root.text(R.id.tv_price))
        assertEquals("开通中", root.text(R.id.tv_state))
    }

    /** Each day's upload, download and total, in the largest unit. */
    @Test
    fun trafficLog() {
        login()
        val activity = launch(TrafficLogActivity::class.java)
        waitUntil("traffic") { activity.rvAdapter.data.size == 2 }
        val row = list(activity).row(0)
        assertEquals("50.00 MB", row.text(R.id.tv_u))
        assertEquals("1.00 GB", row.text(R.id.tv_d))
        // The total is the sum of the two values above: 1.00 GB plus 50.00 MB rounds to 1.05 GB.
        assertEquals("1.05 GB", row.text(R.id.tv_total))
        assertEquals("1.00 KB", list(activity).row(1).text(R.id.tv_u))
    }

    /** The records under the header, with the spinner stopped, and "无数据" under it when there are none. */
    @Test
    fun commissionRecords() {
        login()
        val activity = launch(ReleaseRecordActivity::class.java)
        waitUntil("records") { activity.rvAdapter.data.size == 2 }
        // One header sits above the records, so the first record is at adapter position 1 and
        // row(1) reads it.
        assertEquals(1, activity.rvAdapter.headerLayoutCount)
        assertEquals("20.00", list(activity).row(1).text(R.id.tv_balance))
        assertFalse(activity.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing)
        (panel.state.commissions as MutableList).clear()
        val empty = launch(ReleaseRecordActivity::class.java)
        waitUntil("no records") { empty.rvAdapter.hasEmptyView() }
        assertEquals("无数据", list(empty).row(1).text(R.id.tv_error))
    }
}
