package xiaomi.com.mifos

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.xiaomi.passport.accountmanager.SignInActivity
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
        fun await(): Reply = also { until { answered } }
    }

    /** Runs the main looper until the condition holds, for results of background tasks and callbacks. */
    fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** MainActivity as the app starts it, with a fresh account manager over this test's application. */
    fun start(): MainActivity {
        NiceMiAccountManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Types the user id on the account SDK's sign-in screen and taps "sign in"; returns its result code. */
    fun typeOnSignInScreen(intent: Intent = Intent(), userId: String): Int {
        val controller = Robolectric.buildActivity(SignInActivity::class.java, intent).setup()
        val decor = controller.get().window.decorView
        decor.findViewWithTag<EditText>(SignInActivity.EXTRA_USER_ID).setText(userId)
        decor.findViewWithTag<View>("sign_in").performClick()
        return shadowOf(controller.get()).resultCode
    }

    /** Dart's getUserData with the sign-in screen answered as the user would; returns the login reply. */
    fun signIn(activity: MainActivity, userId: String): Reply {
        val reply = call(activity, "getUserData", "sid" to NiceMiAccountManager.PROD_SID)
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, typeOnSignInScreen(started.intent, userId), null)
        return reply.await()
    }

    fun call(activity: MainActivity, method: String, vararg args: Pair<String, Any?>, channel: String = LOGIN): Reply {
        val reply = Reply()
        activity.flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, mapOf(*args)), reply)
        return reply
    }
}
