// Stand-in for Flutter's generated plugin registrant (not served): the app uses no Flutter plugins.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
