/*
 * Robolectric tests of the ticket screens: the list with its states and close action, a new
 * ticket, and one ticket's message thread. The panel keeps tickets in memory, so each test checks
 * both the screen and panel.state after acting. A ticket's status is 0 while open and 1 once
 * closed. The panel refuses replies to a closed ticket with 工单已关闭, and the thread hides its reply
 * bar for it.
 */
package com.pelmelio

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelmelio.app.asColor
import com.pelmelio.ui.mine.TicketActivity
import com.pelmelio.ui.mine.TicketAddActivity
import com.pelmelio.ui.mine.TicketMsgActivity
import com.pelmelio.yueshen.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TicketTest : AppTest() {
    /** The list with each state; close after confirming; open a thread; "提交工单". */
    @Test
    fun ticketsCloseAndOpen() {
        login()
        val activity = launch(TicketActivity::class.java)
        val rv = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("tickets") { activity.rvAdapter.data.size == 2 }
        assertEquals("当前状态：已回复", rv.row(0).text(R.id.tv_state))
        assertEquals("当前状态：已关闭", rv.row(1).text(R.id.tv_state))
        // A closed ticket offers no close button.
        assertEquals(View.GONE, rv.row(1).findViewById<View>(R.id.tv_close).visibility)
        rv.row(0).findViewById<View>(R.id.tv_close).performClick()
        // The close tap only asks first; the ticket closes after the positive button.
        assertEquals("确定关闭该工单吗？", dialogContent())
        dialog()!!.findViewById<View>(R.id.tv_positive).performClick()
        // Polls until the first row's ticket has status 1, then checks that the panel holds the
        // same.
        waitUntil("closed") { activity.rvAdapter.data[0].status == 1 }
        assertEquals(1, panel.state.tickets[0].status)
        assertEquals(View.GONE, rv.row(0).findViewById<View>(R.id.tv_close).visibility)
        rv.row(0).findViewById<View>(R.id.sl_show).performClick()
        val thread = shadowOf(activity).nextStartedActivity
        assertEquals(TicketMsgActivity::class.java.name, thread.component!!.className)
        assertEquals(1, thread.getIntExtra("id", 0))
        assertEquals("无法连接", thread.getStringExtra("sub"))
        activity.findViewById<View>(R.id.tv_right).performClick()
        assertEquals(TicketAddActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** Subject, then content, each trimmed, must be given; the ticket is submitted and the screen closes. */
    @Test
    fun newTicket() {
        login()
        val activity = launch(TicketAddActivity::class.java)
        val subject = activity.findViewById<AppCompatEditText>(R.id.et_sub)
        val content = activity.findViewById<AppCompatEditText>(R.id.et_content)
        val commit = activity.findViewById<View>(R.id.sl_commit)
        // Spaces alone count as empty, so the app trims before its check.
        subject.setText("   ")
        commit.performClick()
        assertEquals("请输入工单主题", subject.error)
        // The subject's spaces must also be trimmed before sending, as the panel's saved subject
        // shows.
        subject.setText(" 续费问题 ")
        content.setText("  ")
        commit.performClick()
        assertEquals("请描述您遇到的问题", content.error)
        content.setText("如何续费？")
        commit.performClick()
        waitUntil("submitted") { activity.isFinishing }
        assertEquals("提交成功", toast())
        assertEquals("续费问题", panel.state.tickets.last().subject)
    }

    private fun thread(id: Int) = launch(TicketMsgActivity::class.java, Intent().putExtra("id", id).putExtra("sub", "工单"))

    /** Own messages right on white, the others left on green; a reply (not empty) shows in the thread. */
    @Test
    fun ticketThreadAndReply() {
        login()
        val activity = thread(1)
        val rv = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("messages") { activity.rvAdapter.data.size == 2 }
        // The title shows the subject fetched from the panel, not the sub extra 工单 given at
        // launch.
        assertEquals("无法连接", activity.window.decorView.text(R.id.tv_title))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rl_reply).visibility)
        // The panel's is_me decides the side: row 0, the user's own message, goes right on white,
        // and row 1, from the other side, goes left on green_e4e.
        listOf(Gravity.END to R.color.white, Gravity.START to R.color.green_e4e).forEachIndexed { i, (gravity, color) ->
            val bubble = rv.row(i).findViewById<View>(R.id.sl_msg)
            assertEquals(gravity, (bubble.layoutParams as LinearLayoutCompat.LayoutParams).gravity)
            assertEquals(color.asColor, (bubble.background as GradientDrawable).color!!.defaultColor)
        }
        val reply = activity.findViewById<View>(R.id.sl_reply)
        val input = activity.findViewById<AppCompatEditText>(R.id.et_content)
        input.setText("  ")
        reply.performClick()
        // The toast differs from the panel's 消息不能为空, so this blank check is the app's own.
        assertEquals("请输入内容以回复工单", toast())
        input.setText("已更新，可以用了")
        reply.performClick()
        // The panel appends the reply and sets reply_status 1; the thread then holds three
        // messages.
        waitUntil("reply shown") { activity.rvAdapter.data.size == 3 }
        assertEquals("已更新，可以用了", activity.rvAdapter.data[2].message)
        assertTrue(input.text.isNullOrEmpty())
    }

    /** A closed ticket's thread has no reply bar. */
    @Test
    fun closedThreadHasNoReplyBar() {
        login()
        val activity = thread(2)
        waitUntil("messages") { activity.rvAdapter.data.size == 1 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rl_reply).visibility)
    }
}
