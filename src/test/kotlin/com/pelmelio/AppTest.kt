/*
 * Gives each app test a fresh PanelServer seeded from a JSON file, and passes its control file's
 * address through a system property. Helpers save the control file or log in directly against the
 * panel, and launch activities. They pump the main looper until a condition holds, then read
 * toasts, dialogs, list rows and started activities.
 */
package com.pelmelio

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmelio.helper.ConfigHelper
import com.pelmelio.helper.UserHelper
import com.pelmelio.panel.PanelServer
import com.pelmelio.yueshen.R
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Shared set-up: the panel stand-in on 127.0.0.1, its control file saved as boot saves it, and waiting on the app. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var panel: PanelServer

    @Before
    fun startPanel() {
        panel = PanelServer(File("stubs/panel/seed.json")).start()
        // The control file's address for this test run.
        System.setProperty("pelmelio.control.url", "${panel.url}/control.yaml")
    }

    @After
    fun stopPanel() = panel.stop()

    /** What boot does once the licence check passes: the control file is saved. */
    fun saveControl() = ConfigHelper.instance.saveControlData(panel.controlYaml())

    /** Logs in through the panel's API and keeps the session as LoginActivity does. */
    fun login(email: String = "demo@example.com", password: String = "demo12345") {
        // The control file is saved first, as a real login would find it already saved.
        saveControl()
        val body = """{"email":"$email","password":"$password"}""".toRequestBody("application/json".toMediaType())
        val text = OkHttpClient().newCall(Request.Builder().url("${panel.url}/api/v1/passport/auth/login").post(body).build())
            .execute().body!!.string()
        // Only the auth_data string is taken from the answer, by pattern; a missing field fails
        // the test at the !!.
        UserHelper.instance.saveAuth(Regex("\"auth_data\":\"([^\"]+)\"").find(text)!!.groupValues[1])
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(cls, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), cls)).setup().visible().get()
            .also { idle() }

    /**
     * Runs the main-looper tasks due within the next 50 ms, so posted callbacks and short delays
     * complete.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Lets the requests finish until the condition holds (10 s at most). */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The real sleeps let the network threads answer, and pumping the looper between checks
        // lets their results reach the views.
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        // The condition is checked once more, so one met right at the deadline still passes.
        assertTrue("timed out waiting for $what", condition())
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun Dialog.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun dialogContent() = dialog()?.takeIf { it.isShowing }?.text(R.id.tv_content)

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** The row at position, laid out by the list. */
    fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        // Rows exist only after layout, so the list is measured and laid out at 1080 by 4000
        // first.
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Each call takes the next started intent off the queue, so a second call returns the one
     * after it.
     */
    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
