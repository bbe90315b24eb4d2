package xiaomi.com.mifos

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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

        val login = Dart.signIn(app, "1234567")
        println("xioami.fso/login getUserData -> " + login.value)
        println("xioami.fso/login refresh -> " + Dart.call(app, "refresh", "sid" to NiceMiAccountManager.PROD_SID).await().value)
        println("xioami.fso/login signOut -> " + Dart.call(app, "signOut").await().value)
    }
}
