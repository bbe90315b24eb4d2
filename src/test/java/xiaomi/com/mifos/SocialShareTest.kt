/*
 * Runs the activity's socialMediaShare channel method under Robolectric and checks two things: the
 * reply (a value or an errorCode) and the Intent the activity then starts, taken from the shadow
 * activity. Facebook is tried with a cache file, with no file and with a missing file. WhatsApp is
 * tried with no variant installed and then with both. Other platforms are checked for an app that
 * is absent, a telegram text share and a missing file for x.
 */
package xiaomi.com.mifos

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SocialShareTest {
    /**
     * Every call sends the same message unless one is given, so the expected texts below are
     * "Hello world".
     */
    private fun share(activity: MainActivity, platform: String, filePath: String?, message: String = "Hello world") =
        Dart.call(activity, "socialMediaShare", "platform" to platform, "filePath" to filePath, "message" to message)

    /**
     * Each name becomes an installed package in the shadow package manager, so lookups made during
     * the share find it.
     */
    private fun install(activity: MainActivity, vararg packages: String) = packages.forEach {
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = it })
    }

    @Test
    fun facebookSharesTheFileThroughTheProviderOrFallsBackToTheWebSharer() {
        val activity = Dart.start()
        val photo = File(activity.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        assertEquals("SHARE_SUCCESS", share(activity, "facebook", photo.path).value)
        // nextStartedActivity removes the Intent it returns, so each read sees only what the
        // latest share started.
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.facebook.katana", sent.`package`)
        assertEquals("image/*", sent.type)
        val stream = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://xiaomi.com.mifos.provider", "${stream.scheme}://${stream.authority}")
        // Reading the Uri back through the content resolver checks that the provider serves the
        // written bytes, not just that the authority matches.
        assertEquals(listOf<Byte>(1, 2, 3), activity.contentResolver.openInputStream(stream)!!.use { it.readBytes() }.toList())

        assertEquals("SHARE_SUCCESS", share(activity, "facebook", null).value)
        // With a null filePath the message goes URL-encoded into the sharer's u parameter, so
        // "Hello world" becomes Hello%20world.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=Hello%20world", shadowOf(activity).nextStartedActivity.dataString)
        // A path to a file that was never written comes back as an error reply, not as a value.
        assertEquals("FILE_NOT_FOUND", share(activity, "facebook", File(activity.cacheDir, "gone.jpg").path).errorCode)
    }

    @Test
    fun whatsappOffersAChooserOverBothVariantsOrReportsItMissing() {
        val activity = Dart.start()
        assertEquals("APP_NOT_INSTALLED", share(activity, "whatsapp", null).errorCode)
        // A missing app starts nothing, not even a chooser.
        assertNull(shadowOf(activity).nextStartedActivity)

        install(activity, "com.whatsapp", "com.whatsapp.w4b")
        assertEquals("SHARE_SUCCESS", share(activity, "whatsapp", null).value)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val target = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // single() fails unless exactly one initial intent is offered beside the target.
        val other = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(listOf("com.whatsapp", "com.whatsapp.w4b"), listOf(target.`package`, other.`package`))
        assertEquals("Hello world", other.getStringExtra(Intent.EXTRA_TEXT))
        // Only the chooser is started, and both variant intents travel inside it.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun otherPlatformsNeedTheirAppAndAnExistingFile() {
        val activity = Dart.start()
        // twitter fails without its app even when no file is given.
        assertEquals("APP_NOT_INSTALLED", share(activity, "twitter", null).errorCode)

        // telegram succeeds with nothing installed. Its Intent names no package, so it is a plain
        // text share.
        assertEquals("SHARE_SUCCESS", share(activity, "telegram", null).value)
        val text = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "Hello world", null),
            listOf(text.action, text.type, text.getStringExtra(Intent.EXTRA_TEXT), text.`package`))

        install(activity, "com.twitter.android")
        // Even with com.twitter.android installed, a share of a never-written file gives
        // FILE_NOT_FOUND and starts nothing.
        assertEquals("FILE_NOT_FOUND", share(activity, "x", File(activity.filesDir, "gone.mp4").path).errorCode)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
