/*
 * Robolectric tests of the main screen: the user's email and newest notice, and the extras its
 * entries pass to Setting, NoticeDetail and Wallet. openFromMain logs in, launches MainActivity
 * and keeps clicking an entry until the started intent passes ready, because the extras are filled
 * only after the panel's answers arrive. Each detail screen is then launched with that intent.
 */
package com.pelmelio

import android.content.Intent
import android.view.View
import com.pelmelio.ui.MainActivity
import com.pelmelio.ui.home.NoticeDetailActivity
import com.pelmelio.ui.mine.SettingActivity
import com.pelmelio.ui.mine.WalletActivity
import com.pelmelio.utils.DateUtils
import com.pelmelio.yueshen.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainTest : AppTest() {
    private lateinit var main: MainActivity

    /** Main, logged in, and the intent that an entry starts once its extras are ready. */
    private fun openFromMain(entry: Int, ready: (Intent) -> Boolean): Intent {
        login()
        main = launch(MainActivity::class.java)
        var intent: Intent? = null
        // An early click starts the entry with extras not yet loaded. Each intent is taken off the
        // queue, so every round sees a fresh one, and a null intent counts as not ready.
        waitUntil("extras") {
            main.findViewById<View>(entry).performClick()
            intent = shadowOf(main).nextStartedActivity
            intent?.let(ready) == true
        }
        return intent!!
    }

    /** The user's data, and the entries with their extras. */
    @Test
    fun mainShowsUserAndHandsOnExtras() {
        val setting = openFromMain(R.id.tv_setting) { it.getStringExtra("tg_group") != null && it.getIntExtra("remind_expire", 0) == 1 }
        waitUntil("user and notice") { main.window.decorView.text(R.id.tv_notice) == "年末维护通知" }
        assertEquals("demo@example.com", main.window.decorView.text(R.id.tv_email))
        assertEquals(SettingActivity::class.java.name, setting.component!!.className)
        assertEquals(1, setting.getIntExtra("remind_expire", -1))
        assertEquals(0, setting.getIntExtra("remind_traffic", -1))
        assertEquals("https://t.me/example_group", setting.getStringExtra("tg_group"))
    }

    /** The newest notice's title, content and time. */
    @Test
    fun noticeDetail() {
        val intent = openFromMain(R.id.tv_notice) { it.hasExtra("title") }
        val root = launch(NoticeDetailActivity::class.java, intent).window.decorView
        assertEquals("年末维护通知", root.text(R.id.tv_name))
        assertEquals("12 月 20 日凌晨进行线路维护。", root.text(R.id.tv_content))
        // The expected time applies the same DateUtils format to created_at in seconds times 1000,
        // so it holds in any time zone.
        assertEquals(DateUtils.format(1765900800L * 1000, "yyyy-MM-dd HH:mm"), root.text(R.id.tv_time))
    }

    /** The balance (in cents at the panel) and its unit. */
    @Test
    fun wallet() {
        // A balance of "0.00" is taken as not yet loaded.
        val intent = openFromMain(R.id.tv_wallet) { it.getStringExtra("balance_unit") != null && it.getStringExtra("balance") != "0.00" }
        val root = launch(WalletActivity::class.java, intent).window.decorView
        assertEquals("12.50", root.text(R.id.tv_balance))
        assertEquals("CNY", root.text(R.id.tv_unit))
    }
}
