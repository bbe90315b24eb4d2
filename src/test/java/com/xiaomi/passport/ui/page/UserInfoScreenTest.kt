package com.xiaomi.passport.ui.page

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import com.xiaomi.account.passportsdk.account_sso.R
import com.xiaomi.passport.accountmanager.SignInActivity
import com.xiaomi.passport.accountmanager.XiaomiAccountManager
import com.xiaomi.passport.ui.settings.AccountPreferenceView
import com.xiaomi.passport.ui.utils.PassportPageIntent
import com.xiaomi.passport.ui.view.EditTextGroupView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import xiaomi.com.mifos.Dart

@RunWith(RobolectricTestRunner::class)
class UserInfoScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val accounts get() = XiaomiAccountManager.get(app)

    /** Signs "alice" in on the stand-in's sign-in screen and stores her profile on its "server". */
    private fun signIn(vararg profile: Pair<String, String>): Account {
        Dart.typeOnSignInScreen(userId = "alice")
        return accounts.xiaomiAccount!!.also { account -> profile.forEach { accounts.setUserData(account, it.first, it.second) } }
    }

    private fun open() = Robolectric.buildActivity(UserInfoActivity::class.java).setup()
        .also { controller -> Dart.until { value(controller.get(), R.id.pref_account_user_id) == "alice" } }

    private fun row(screen: Activity, id: Int) = screen.findViewById<AccountPreferenceView>(id)
    private fun value(screen: Activity, id: Int) = row(screen, id).value.toString()
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun noAccountFinishesAndAMissingPassTokenAsksToConfirmCredentials() {
        val none = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        assertTrue(none.isFinishing)
        assertEquals(app.getString(R.string.no_account), ShadowToast.getTextOfLatestToast())

        AccountManager.get(app).setPassword(signIn(), null)
        val screen = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        val confirm = shadowOf(screen).nextStartedActivityForResult
        assertEquals(SignInActivity::class.java.name, confirm.intent.component!!.className)
        assertEquals("alice", confirm.intent.getStringExtra(SignInActivity.EXTRA_USER_ID))
        assertFalse(screen.isFinishing)
        shadowOf(screen).receiveResult(confirm.intent, Activity.RESULT_CANCELED, null)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun rowsShowTheProfileAfterEachResume() {
        File(app.filesDir, "avatar_alice.png").outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val account = signIn("acc_user_name" to "Alice", "acc_user_gender" to "female", "acc_user_email" to "alice@example.com",
            "acc_user_phone" to "13812345678", "acc_avatar_file_name" to "avatar_alice.png")
        val controller = open()
        val screen = controller.get()
        assertEquals(listOf("Alice", "alice", "Female", "a****@example.com", "138****5678"),
            listOf(R.id.pref_account_user_name, R.id.pref_account_user_id, R.id.pref_account_user_gender,
                R.id.pref_account_user_email, R.id.pref_account_user_phone).map { value(screen, it) })
        assertEquals(View.VISIBLE, row(screen, R.id.pref_account_avatar).getChildAt(2).visibility)

        accounts.setUserData(account, "acc_user_email", null)
        accounts.setUserData(account, "acc_user_phone", null)
        accounts.setUserData(account, "acc_avatar_file_name", null)
        controller.pause().resume()
        Dart.until { value(screen, R.id.pref_account_user_email) != "a****@example.com" }
        assertFalse(((row(screen, R.id.pref_account_avatar).getChildAt(2) as ImageView).drawable as BitmapDrawable).bitmap?.isRecycled == true)
        assertEquals(app.getString(R.string.account_none_bind_info), value(screen, R.id.pref_account_user_email))
        assertEquals(app.getString(R.string.account_none_bind_info), value(screen, R.id.pref_account_user_phone))
    }

    @Test
    fun nameDialogRefusesBadNamesAndUploadsAGoodOneAndGenderIsStored() {
        val account = signIn()
        val screen = open().get()
        fun rename(name: String) {
            row(screen, R.id.pref_account_user_name).performClick()
            latestDialog().findViewById<EditTextGroupView>(R.id.nick_name).setInputText(name)
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Dart.until { !latestDialog().isShowing }
        }
        listOf("a" to R.string.account_error_shorter_user_name, "a".repeat(21) to R.string.account_error_longer_user_name,
            "   " to R.string.account_error_all_space_user_name, "ab/c" to R.string.account_error_invalid_user_name
        ).forEach { (name, message) ->
            rename(name)
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        }
        assertNull(accounts.getUserData(account, "acc_user_name"))

        rename("Alice")
        Dart.until { value(screen, R.id.pref_account_user_name) == "Alice" }
        assertEquals("Alice", value(screen, R.id.pref_account_user_name))
        assertEquals("Alice", accounts.getUserData(account, "acc_user_name"))

        row(screen, R.id.pref_account_user_gender).performClick()
        shadowOf(latestDialog()).clickOnItem(1)
        Dart.until { value(screen, R.id.pref_account_user_gender) == "Female" }
        assertEquals("female", accounts.getUserData(account, "acc_user_gender"))
    }

    @Test
    fun rowsStartTheirPagesOrSayThePageIsMissing() {
        signIn()
        val screen = open().get()
        row(screen, R.id.pref_account_avatar).performClick()
        shadowOf(latestDialog()).clickOnItem(0)
        val avatar = shadowOf(screen).nextStartedActivity
        assertEquals(UserAvatarUpdateActivity::class.java.name, avatar.component!!.className)
        assertEquals("camera", avatar.getStringExtra("update_avatar_type"))
        assertEquals(listOf(PassportPageIntent.ACTION_MODIFY_BOUND_PHONE, PassportPageIntent.ACTION_MODIFY_BOUND_EMAIL,
            PassportPageIntent.ACTION_MODIFY_PASSWORD),
            listOf(R.id.pref_account_user_phone, R.id.pref_account_user_email, R.id.pref_account_password).map {
                row(screen, it).performClick()
                shadowOf(screen).nextStartedActivity.action
            })

        shadowOf(app).checkActivities(true)
        row(screen, R.id.pref_account_password).performClick()
        assertEquals(app.getString(R.string.activity_not_found_notice), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun avatarPageSavesTheTakenPictureAndACancelJustFinishes() {
        val account = signIn()
        fun page(type: String) = Robolectric.buildActivity(UserAvatarUpdateActivity::class.java,
            Intent().putExtra("update_avatar_type", type).putExtra("update_account", account)).setup().get()
        val gallery = page("gallery")
        val picker = shadowOf(gallery).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        assertTrue(gallery.isFinishing)
        assertNull(accounts.getUserData(account, "acc_avatar_file_name"))

        val camera = page("camera")
        val capture = shadowOf(camera).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        assertTrue(camera.isFinishing)
        assertTrue(File(app.filesDir, accounts.getUserData(account, "acc_avatar_file_name")).length() > 0)
    }

    @Test
    fun logoutRemovesTheAccountBroadcastsAndFinishes() {
        signIn()
        val screen = open().get()
        screen.findViewById<View>(R.id.logout).performClick()
        assertNull(accounts.xiaomiAccount)
        val update = shadowOf(app).broadcastIntents.single { it.action == XiaomiAccountManager.ACTION_ACCOUNT_UPDATE }
        assertEquals("POST_REMOVE", update.getStringExtra(XiaomiAccountManager.EXTRA_UPDATE_TYPE))
        assertEquals("alice", update.getParcelableExtra<Account>(XiaomiAccountManager.EXTRA_ACCOUNT)!!.name)
        assertTrue(screen.isFinishing)
    }
}
