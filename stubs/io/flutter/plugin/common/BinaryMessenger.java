package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Flutter engine's messenger: routes calls by channel name, in process. */
public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> plugins = new HashMap<>();
  final Map<String, MethodChannel.MethodCallHandler> dart = new HashMap<>();

  /** Engine side: sends a call from Dart to the plugin's handler of the channel. */
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = plugins.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(call, result);
    }
  }

  /** Engine side: receives what the plugin invokes on the channel. */
  public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
    dart.put(channel, handler);
  }
}
