// Stand-in for the update library's settings (not served): the fields the app sets.
package model

class UpdateConfig {
    var debug = false
    var force = false
    var apkSavePath = ""
    var apkSaveName = ""
    var showNotification = true
    var notifyImgRes = 0
    var showDownloadingToast = true
    var alwaysShowDownLoadDialog = false
}

class UiConfig {
    var uiType = "SIMPLE"
    var titleTextSize: Float? = null
}
