/*
 * Logs in, then drives the referral screen against the panel. It covers the codes list, the
 * transfer dialog's checks and results, the records entry, and a withdrawal that the panel files
 * as a ticket.
 */
package com.pelmelio

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmelio.ui.mine.InviteActivity
import com.pelmelio.ui.mine.ReleaseRecordActivity
import com.pelmelio.yueshen.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class InviteTest : AppTest() {
    private fun invite(): InviteActivity {
        login()
        val activity = launch(InviteActivity::class.java)
        // The commission text is the sign that the user's answer has arrived.
        waitUntil("commission") { activity.window.decorView.text(R.id.tv_balance) == "佣金余额：30.00" }
        return activity
    }

    private fun click(id: Int) = dialog()!!.findViewById<View>(id).performClick()

    /** The codes; a transfer of commission to the balance; the records' entry. */
    @Test
    fun inviteCodesTransferAndRecords() {
        val activity = invite()
        waitUntil("codes") { activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount == 1 }
        assertEquals("Xy7Qa9", activity.findViewById<RecyclerView>(R.id.recycler_view).row(0).text(R.id.tv_code))
        activity.findViewById<View>(R.id.tv_transfer).performClick()
        assertEquals("30.00", dialog()!!.text(R.id.tv_balance))
        click(R.id.tv_positive)
        assertEquals("请输入划转金额", toast())
        // 40 becomes 4000 cents, more than the 30.00 commission, so the panel refuses with its own
        // message.
        dialog()!!.findViewById<EditText>(R.id.et_balance).setText("40")
        click(R.id.tv_positive)
        waitUntil("refusal") { toast() == "推广佣金余额不足" }
        dialog()!!.findViewById<EditText>(R.id.et_balance).setText("10.5")
        // 10.5 becomes 1050 cents. The success reloads the user, and 30.00 less 10.50 shows as
        // 19.50.
        click(R.id.tv_positive)
        waitUntil("transferred") { activity.window.decorView.text(R.id.tv_balance) == "佣金余额：19.50" }
        // The panel's stored balance, in cents, after the 1050-cent transfer.
        assertEquals(2300, panel.state.users[0].balance)
        activity.findViewById<View>(R.id.tv_record).performClick()
        assertEquals(ReleaseRecordActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** Withdraw: a method from the user's config, then an account, are needed; the request becomes a ticket. */
    @Test
    fun withdraw() {
        val activity = invite()
        activity.findViewById<View>(R.id.tv_withdraw).performClick()
        val withdraw = dialog()!!
        // Confirming with no method chosen is refused locally, before any request.
        click(R.id.tv_positive)
        assertEquals("请选择提现方式", toast())
        // The methods may not have loaded yet, so the picker is reopened until it lists two.
        waitUntil("methods") {
            withdraw.findViewById<View>(R.id.sl_type).performClick()
            ShadowAlertDialog.getLatestAlertDialog()?.listView?.adapter?.count == 2
        }
        // Picks the second method, whose name the dialog then shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("USDT", withdraw.findViewById<TextView>(R.id.tv_type).text.toString())
        withdraw.findViewById<View>(R.id.tv_positive).performClick()
        assertEquals("请输入提现账号", toast())
        withdraw.findViewById<EditText>(R.id.et_account).setText("T-address")
        withdraw.findViewById<View>(R.id.tv_positive).performClick()
        waitUntil("submitted") { toast() == "提现申请已提交" }
        // The ticket's first message holds the method and the account on two lines.
        assertEquals("提现方式：USDT\n提现账号：T-address", panel.state.tickets.last().messages[0].message)
    }
}
