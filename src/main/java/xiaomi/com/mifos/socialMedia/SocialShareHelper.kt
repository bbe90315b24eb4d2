/*
 * Turns a Flutter method-channel call into an Android share intent aimed at a social app, then
 * reports the outcome through the channel result. The entry method reads platform, filePath and
 * message from the call. Facebook goes to its own handler. Every other name goes to the general
 * handler, which sends WhatsApp to a chooser across its installed variants and everything else to
 * a send intent targeted by a package lookup. Files are exposed through a FileProvider URI with a
 * read grant, and their MIME type is chosen from the file extension.
 */
package xiaomi.com.mifos.socialMedia

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class SocialShareHelper(private val context: Context) {
    fun shareToSocialMediaPlatform(methodCall: MethodCall, result: MethodChannel.Result) {
        // Each argument is null when the Dart side omits that key.
        val platform = methodCall.argument<String>("platform")
        val filePath = methodCall.argument<String>("filePath")
        val message = methodCall.argument<String>("message")

        // When platform is null the block is skipped, and the result gets neither success nor
        // error.
        platform?.let {
            try {
                if (it.equals("facebook", ignoreCase = true)) {
                    handleFacebookSharing(filePath, message, result)
                } else {
                    handleGeneralSharing(it, filePath, message, result)
                }
            } catch (e: ActivityNotFoundException) {
                // This catches launch failures from the general, WhatsApp and Facebook web paths,
                // which do not catch ActivityNotFoundException themselves.
                result.error("ACTIVITY_NOT_FOUND", "No app found to handle the sharing intent.", null)
            } catch (e: Exception) {
                // Any other exception lands here and is sent back as its string form. One example
                // is getUriForFile rejecting a path outside the provider's configured roots.
                result.error("ERROR", e.toString(), null)
            }
        }
    }

    private fun handleFacebookSharing(filePath: String?, message: String?, result: MethodChannel.Result) {
        if (!filePath.isNullOrEmpty()) {
            val file = File(filePath)
            if (!file.exists()) {
                result.error("FILE_NOT_FOUND", "The file does not exist at the given path.", null)
                return
            }
            // The URI authority is this app's package name followed by ".provider".
            val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = if (filePath.endsWith(".mp4") || filePath.endsWith(".mkv")) "video/*" else "image/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                setPackage("com.facebook.katana") // Ensure Facebook app is targeted
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                context.startActivity(intent)
                result.success("SHARE_SUCCESS")
            } catch (e: ActivityNotFoundException) {
                // The failure is handled here, so the caller's generic ACTIVITY_NOT_FOUND reply is
                // not used for this case.
                showToast("Facebook is not installed")
                result.error("FACEBOOK_NOT_INSTALLED", "Facebook app is not installed.", null)
            }
        } else {
            // If no file is provided, fall back to opening the web sharer URL
            val shareUrl = "https://www.facebook.com/sharer/sharer.php?u=${Uri.encode(message)}"
            // The message, percent-encoded, becomes the sharer's u query parameter. If nothing can
            // open the URL, the exception reaches the caller's catch.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            result.success("SHARE_SUCCESS")
        }
    }
    private fun handleGeneralSharing(platform: String, filePath: String?, message: String?, result: MethodChannel.Result) {
        // Handle WhatsApp-specific sharing
        if (platform.equals("whatsapp", ignoreCase = true)) {
            shareToWhatsAppChooser(filePath, message, result)
            return
        }

        // Unknown platform names map to null.
        val packageName = getPackageNameForPlatform(platform)

        // Check if the app is installed
        if (packageName != null && !isAppInstalled(packageName)) {
            // The install check runs only for a known package. An unknown platform skips it and
            // continues with an untargeted intent.
            showToast("$platform is not installed")
            result.error("APP_NOT_INSTALLED", "The selected app is not installed.", null)
            return
        }

        // Start building the intent
        val intent = Intent(Intent.ACTION_SEND).apply {
            // With no package set the intent stays implicit, so the system picks any app that
            // accepts ACTION_SEND.
            packageName?.let { setPackage(it) } // Target the specific app
        }

        // Attach a file if provided
        if (!filePath.isNullOrEmpty()) {
            // A null return means handleFileAttachment has already sent FILE_NOT_FOUND, so
            // returning here avoids a second reply on the same result.
            handleFileAttachment(intent, filePath, result) ?: return // Exit if file handling fails
        } else {
            intent.type = "text/plain" // Default to plain text if no file is provided
        }

        // Add the message as extra text
        intent.putExtra(Intent.EXTRA_TEXT, message)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // If no app accepts the intent, this throws ActivityNotFoundException, which the caller
        // converts into an error reply.
        context.startActivity(intent)
        result.success("SHARE_SUCCESS")
    }

    private fun shareToWhatsAppChooser(filePath: String?, message: String?, result: MethodChannel.Result) {
        val whatsappIntents = mutableListOf<Intent>()
        // Each listed package that is installed gets its own intent, so this list yields zero, one
        // or two candidates.
        val possiblePackages = listOf("com.whatsapp", "com.whatsapp.w4b")

        for (whatsappPackage in possiblePackages) {
            if (isAppInstalled(whatsappPackage)) {
                val whatsappIntent = Intent(Intent.ACTION_SEND).apply {
                    setPackage(whatsappPackage)
                    if (!filePath.isNullOrEmpty()) {
                        val file = File(filePath)
                        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
                        type = if (filePath.endsWith(".mp4") || filePath.endsWith(".mkv")) "video/*" else "image/*"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } else {
                        type = "text/plain"
                    }
                    putExtra(Intent.EXTRA_TEXT, message)
                }
                whatsappIntents.add(whatsappIntent)
            }
        }

        // Zero candidates means neither package is installed.
        if (whatsappIntents.isEmpty()) {
            showToast("WhatsApp is not installed")
            result.error("APP_NOT_INSTALLED", "WhatsApp is not installed", null)
        } else if (whatsappIntents.size == 1) {
            // With exactly one candidate, that app is launched directly without a chooser.
            whatsappIntents.first().apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            context.startActivity(whatsappIntents.first())
            result.success("SHARE_SUCCESS")
        } else {
            // removeAt(0) makes the first candidate the chooser's target and leaves only the other
            // one in the list. That way the same intent is not offered twice as an initial intent.
            val chooserIntent = Intent.createChooser(whatsappIntents.removeAt(0), "Choose WhatsApp").apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, whatsappIntents.toTypedArray())
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(chooserIntent)
            result.success("SHARE_SUCCESS")
        }
    }

    /**
     * The nullable Unit works as a success flag: Unit after the type, stream and read grant are
     * set on the caller's intent, or null after an error has already been reported.
     */
    private fun handleFileAttachment(intent: Intent, filePath: String, result: MethodChannel.Result): Unit? {
        val file = File(filePath)
        if (!file.exists()) {
            result.error("FILE_NOT_FOUND", "The file does not exist at the given path.", null)
            return null
        }
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        intent.type = if (filePath.endsWith(".mp4") || filePath.endsWith(".mkv")) "video/*" else "image/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Unit
    }

    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    private fun getPackageNameForPlatform(platform: String): String? {
        // Matching is done on the lowercased name, so "X", "x" and "Twitter" all resolve to the
        // same package.
        return when (platform.lowercase()) {
            "whatsapp" -> "com.whatsapp"
            "facebook" -> "com.facebook.katana"
            "twitter" -> "com.twitter.android"
            "x" -> "com.twitter.android" // Alias for Twitter
            "instagram" -> "com.instagram.android"
            "linkedin" -> "com.linkedin.android"
            else -> null // Return null for unsupported platforms
        }
    }

    private fun isAppInstalled(packageName: String): Boolean {
        return try {
            // This returns true when the lookup succeeds and false on NameNotFoundException. The
            // returned package info itself is discarded.
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
