package io.flutter.plugin.common;

/** Stand-in for the Flutter engine's method channel, routed through {@link BinaryMessenger}. */
public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    if (handler == null) {
      messenger.plugins.remove(name);
    } else {
      messenger.plugins.put(name, handler);
    }
  }

  /** Calls the Dart handler of this channel; without one, the callback hears notImplemented. */
  public void invokeMethod(String method, Object arguments, Result callback) {
    MethodCallHandler handler = messenger.dart.get(name);
    if (handler == null) {
      callback.notImplemented();
    } else {
      handler.onMethodCall(new MethodCall(method, arguments), callback);
    }
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
