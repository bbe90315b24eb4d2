/*
 * Exercises the login channel's account methods through the Dart helper, each test on a fresh
 * MainActivity from Dart.start. getUserData opens the account SDK sign-in screen for a result and
 * answers with the account's token fields, or cancel if the screen is cancelled. refresh and
 * refresh_token issue a new token for a signed-in account and answer fail without one, and signOut
 * removes the account. Replies that complete only after an activity result are collected with
 * await.
 */
package xiaomi.com.mifos

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val sid = NiceMiAccountManager.PROD_SID

    @Test
    fun getUserDataSignsInOnTheLoginPageAndAnswersTheToken() {
        val activity = Dart.start()
        val reply = Dart.call(activity, "getUserData", "sid" to sid)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The request code the test expects MainActivity to use for the sign-in screen.
        assertEquals(101, started.requestCode)
        // The sign-in screen's result code is fed back as MainActivity's activity result, which
        // completes the pending getUserData reply.
        shadowOf(activity).receiveResult(started.intent, Dart.typeOnSignInScreen(started.intent, "8800123"), null)

        val user = reply.await().map
        assertEquals("success", user["loginStatus"])
        assertEquals("8800123", user["accountId"])
        assertEquals("8800123", user["userId"])
        // Token fields differ per sign-in, so only presence is checked; a missing key is read as
        // empty and fails the assertion.
        for (key in listOf("token", "cUserId", "security")) assertNotEquals("", user[key] ?: "")
    }

    @Test
    fun getUserDataAnswersCancelWhenTheLoginPageIsCancelled() {
        val activity = Dart.start()
        val reply = Dart.call(activity, "getUserData", "sid" to sid)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(mapOf("loginStatus" to "cancel"), reply.await().value)
    }

    @Test
    fun refreshIssuesANewTokenAndFailsWithoutAccount() {
        val activity = Dart.start()
        assertEquals("fail", Dart.call(activity, "refresh", "sid" to sid).await().map["loginStatus"])

        val first = Dart.signIn(activity, "8800123").map
        val refreshed = Dart.call(activity, "refresh", "sid" to sid).await().map
        assertEquals("success", refreshed["loginStatus"])
        assertNotEquals(first["token"], refreshed["token"])
        // Refreshing replaces the token but keeps cUserId.
        assertEquals(first["cUserId"], refreshed["cUserId"])
    }

    @Test
    fun refreshTokenReplacesTheExpiredTokenAndFailsWithoutAccount() {
        val activity = Dart.start()
        // Read without await, in both calls, so refresh_token is expected to answer during the
        // call itself, with or without an account.
        val noAccount = Dart.call(activity, "refresh_token", "token" to "t", "security" to "s", "sid" to sid).map
        assertEquals("fail", noAccount["loginStatus"])
        assertEquals("Not logged In", noAccount["accountId"])

        val first = Dart.signIn(activity, "8800123").map
        val renewed = Dart.call(activity, "refresh_token",
            "token" to first["token"], "security" to first["security"], "sid" to sid).map
        assertEquals("success", renewed["loginStatus"])
        assertNotEquals(first["token"], renewed["token"])
    }

    @Test
    fun signOutRemovesTheAccount() {
        val activity = Dart.start()
        Dart.signIn(activity, "8800123")
        // The reply map holds exactly one key, so any extra field would fail this check.
        assertEquals(mapOf("signoutStatus" to "success"), Dart.call(activity, "signOut").await().value)
        assertNull(com.xiaomi.passport.accountmanager.XiaomiAccountManager.get(activity).xiaomiAccount)
    }
}
