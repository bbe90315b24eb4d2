// Stand-in for the Flutter engine's BinaryMessenger (not served): the route between Dart's method
// calls and the channel handlers registered on this side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call as the Dart side would; an unknown channel answers notImplemented. */
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
