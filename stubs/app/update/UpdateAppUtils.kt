// Stand-in for the update library (not served): a dialog with the update's title and text whose
// button downloads the APK through Android's DownloadManager; no cancel button when forced.
package update

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import com.pelmelio.app.AppManager
import model.UiConfig
import model.UpdateConfig
import java.io.File

class UpdateAppUtils private constructor() {
    private var apkUrl = ""
    private var title = ""
    private var content = ""
    private var updateConfig = UpdateConfig()

    fun apkUrl(url: String?) = apply { apkUrl = url ?: "" }

    fun updateTitle(text: String) = apply { title = text }

    fun updateContent(text: String) = apply { content = text }

    fun updateConfig(config: UpdateConfig) = apply { updateConfig = config }

    /**
     * The UI settings are ignored, so the dialog is always a plain AlertDialog, unlike the
     * library, which styles it by uiType.
     */
    @Suppress("UNUSED_PARAMETER")
    fun uiConfig(config: UiConfig) = this

    fun update() {
        val activity = AppManager.activities.lastOrNull() ?: return
        val builder = AlertDialog.Builder(activity).setTitle(title).setMessage(content)
            .setCancelable(!updateConfig.force)
            .setPositiveButton("立即更新") { _, _ -> download(activity) }
        if (!updateConfig.force) builder.setNegativeButton("取消", null)
        builder.show()
    }

    private fun download(context: Context) {
        val file = File(updateConfig.apkSavePath, "${updateConfig.apkSaveName}.apk")
        val request = DownloadManager.Request(Uri.parse(apkUrl)).setTitle(title).setDestinationUri(Uri.fromFile(file))
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    companion object {
        fun getInstance() = UpdateAppUtils()
    }
}
