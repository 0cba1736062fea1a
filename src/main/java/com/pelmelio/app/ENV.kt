/*
 * Holds app-wide settings that are read on each access: the address of the control YAML, which a
 * JVM system property can replace, and the cache folder where update APKs go.
 */
package com.pelmelio.app

import java.io.File

object ENV {
    object APP {
        /** Where the control YAML is fetched at boot; the system property points it elsewhere. */
        val CONTROL_URL: String
            get() = System.getProperty(
                "pelmelio.control.url",
                "https://gitee.com/example-user/example-config/raw/master/android_config_2.2.2.yaml"
            )!!

        /**
         * Built from MyApp.context on every read, so it works only after the application has been
         * created.
         */
        val UPDATE_APK_CACHE_FOLDER: String
            get() = File(MyApp.context.cacheDir, "apk").path
    }
}
