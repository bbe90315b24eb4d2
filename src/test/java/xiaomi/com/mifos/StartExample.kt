package xiaomi.com.mifos

import android.app.Activity
import android.widget.EditText
import com.xiaomi.passport.accountmanager.SignInActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, kept out of the default test run: MainActivity under Robolectric through the Flutter
 * engine stand-in, sent a few channel calls as the Dart side would, each reply printed.
 * Run: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun run() {
        val app = Dart.start()
        println("dev_mode_checker isDeveloperMode -> " + Dart.call(app, "isDeveloperMode", channel = Dart.DEV_MODE).value)
        println("xioami.fso/login unknownMethod -> notImplemented=" + Dart.call(app, "unknownMethod").notImplemented)

        val login = Dart.call(app, "getUserData", "sid" to NiceMiAccountManager.PROD_SID)
        val started = shadowOf(app).nextStartedActivityForResult
        val signIn = Robolectric.buildActivity(SignInActivity::class.java, started.intent).setup().get()
        signIn.window.decorView.findViewWithTag<EditText>(SignInActivity.EXTRA_USER_ID).setText("1234567")
        signIn.window.decorView.findViewWithTag<android.view.View>("sign_in").performClick()
        shadowOf(app).receiveResult(started.intent, shadowOf(signIn).resultCode, null)
        println("xioami.fso/login getUserData -> " + login.await().value)
        println("xioami.fso/login refresh -> " + Dart.call(app, "refresh", "sid" to NiceMiAccountManager.PROD_SID).await().value)
        println("xioami.fso/login signOut -> " + Dart.call(app, "signOut").await().value)
    }
}
