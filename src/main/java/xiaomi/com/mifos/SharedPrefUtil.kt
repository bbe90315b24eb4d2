package xiaomi.com.mifos

import android.content.Context

/**
 * String values in the app's own preferences file.
 */
object SharedPrefUtil {
    private const val PREFS_NAME = "xiaomi.com.mifos.prefs"

    fun putString(context: Context, key: String, value: String?) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    fun getString(context: Context, key: String, defaultValue: String): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue) ?: defaultValue
    }
}
