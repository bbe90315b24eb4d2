package xiaomi.com.mifos;

import android.util.Log;

public final class Essentials {
    private Essentials() {
    }

    /**
     * Debug log line under the given tag.
     */
    public static void printIfDebug(String tag, String message) {
        Log.d(tag, message);
    }
}
