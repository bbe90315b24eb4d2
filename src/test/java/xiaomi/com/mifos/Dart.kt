package xiaomi.com.mifos

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side: starts MainActivity through the engine stand-in and sends its channel calls. */
object Dart {
    const val LOGIN = "xioami.fso/login"
    const val DEV_MODE = "dev_mode_checker"

    /** One reply as Dart receives it. */
    class Reply : MethodChannel.Result {
        @Volatile var answered = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) { value = result; answered = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { this.errorCode = errorCode; answered = true }
        override fun notImplemented() { notImplemented = true; answered = true }

        @Suppress("UNCHECKED_CAST")
        val map get() = value as Map<String, Any?>

        /** Runs the main looper until the reply came from a background task or a callback. */
        fun await(): Reply {
            val deadline = System.currentTimeMillis() + 10_000
            while (!answered && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            return this
        }
    }

    /** MainActivity as the app starts it, with a fresh account manager over this test's application. */
    fun start(): MainActivity {
        NiceMiAccountManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun call(activity: MainActivity, method: String, vararg args: Pair<String, Any?>, channel: String = LOGIN): Reply {
        val reply = Reply()
        activity.flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, mapOf(*args)), reply)
        return reply
    }
}
