package xiaomi.com.mifos.geoFencing

import android.content.Context
import android.provider.Settings

class AndroidDeveloperMode {
    object DeveloperChecker {
        /**
         * True when the device's developer options are switched on.
         */
        fun checkDeveloperModeEnabled(context: Context): Boolean {
            return Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                0
            ) != 0
        }
    }
}
