/*
 * Checks that the dev_mode_checker channel reports the system developer-options setting as it
 * stands at each call, and that both channels answer notImplemented for a method they do not know.
 */
package xiaomi.com.mifos

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun isDeveloperModeFollowsTheDeveloperOptionsSetting() {
        val activity = Dart.start()
        // The setting changes between the two calls and each answer follows it, so the value is
        // read per call, not once at start.
        Settings.Global.putInt(activity.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        assertEquals(true, Dart.call(activity, "isDeveloperMode", channel = Dart.DEV_MODE).value)
        Settings.Global.putInt(activity.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        assertEquals(false, Dart.call(activity, "isDeveloperMode", channel = Dart.DEV_MODE).value)
    }

    @Test
    fun unknownMethodsAreNotImplementedOnBothChannels() {
        val activity = Dart.start()
        assertTrue(Dart.call(activity, "noSuchMethod").notImplemented)
        assertTrue(Dart.call(activity, "noSuchMethod", channel = Dart.DEV_MODE).notImplemented)
    }
}
