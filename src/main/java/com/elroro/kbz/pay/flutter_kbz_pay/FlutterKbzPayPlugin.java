/*
 * Bridges a Flutter method channel to the KBZPay SDK. startPay checks the arguments, refuses to
 * start while a payment is already recorded as active, checks that the KBZPay app and the callback
 * Activity are usable, saves the order metadata in PaymentStore, and then launches the SDK. The
 * outcome arrives later through the static receivePaymentResult, which turns intent extras into a
 * receipt via PaymentReceipt, stores it, and pushes it over the channel to whichever plugin
 * PaymentOwner currently holds. Payment state lives in shared preferences rather than in the
 * instance, so Dart can recover it after a restart through getPendingPayment and
 * consumePendingResults.
 */
package com.elroro.kbz.pay.flutter_kbz_pay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.kbzbank.payment.KBZPay;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adapts the KBZ Java SDK to the plugin method channel.
 */
public final class FlutterKbzPayPlugin
    implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  private static final String CUSTOMER_PACKAGE = "com.kbzbank.kpaycustomer";
  private static final String CALLBACK_CLASS = "com.kbzbank.payment.sdk.callback.CallbackResultActivity";
  /**
   * Static so that receivePaymentResult, which has no plugin instance, can reach the engine that
   * should get the result.
   */
  private static final PaymentOwner<FlutterKbzPayPlugin> owner = new PaymentOwner<>();

  private MethodChannel channel;
  private Context context;
  /**
   * Set only while an Activity is attached; startPay uses it as the host that launches the SDK.
   */
  private Activity activity;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    context = binding.getApplicationContext();
    channel = new MethodChannel(binding.getBinaryMessenger(), "com.elroro.kbz.pay");
    channel.setMethodCallHandler(this);
    // Takes effect only when no live plugin is held, so a second engine does not displace the
    // first until it launches a payment itself.
    owner.register(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    channel = null;
    activity = null;
    // Clears the owner only if it still points at this instance, so another engine's registration
    // stays intact.
    owner.detached(this);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Calls from any other thread are re-posted to the main thread, and this invocation returns
    // without answering result; the re-posted call answers it.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      new Handler(Looper.getMainLooper()).post(() -> onMethodCall(call, result));
      return;
    }
    try {
      // A new store per call is enough because all state is read from and written to shared
      // preferences.
      PaymentStore store = new PaymentStore(context);
      switch (call.method) {
        case "startPay":
          startPay(call, result, store);
          return;
        case "getPendingPayment":
          result.success(store.active());
          return;
        case "consumePendingResults":
          result.success(store.consume());
          return;
        case "clearPendingPayment":
          // The store answers false, not an error, when the id does not match the active payment.
          String requestId = string(call, "requestId");
          if (blank(requestId)) {
            result.error("invalid_request", "requestId is required.", null);
          } else {
            result.success(store.clear(requestId));
          }
          return;
        default:
          result.notImplemented();
      }
    } catch (RuntimeException exception) {
      // Store failures such as unreadable JSON or a failed commit surface as IllegalStateException
      // and end up here.
      result.error("launch_failed", "Unable to complete the KBZ payment operation.", null);
    }
  }

  private void startPay(MethodCall call, MethodChannel.Result result, PaymentStore store) {
    String requestId = string(call, "requestId");
    String orderNo = string(call, "orderNo");
    String orderInfo = string(call, "orderInfo");
    String sign = string(call, "sign");
    String signType = string(call, "signType");
    String appScheme = string(call, "appScheme");
    // signType must be exactly "SHA256" because that is the only type passed to the SDK; appScheme
    // is optional and is only recorded.
    if (blank(requestId) || blank(orderNo) || blank(orderInfo) || blank(sign)
        || !"SHA256".equals(signType)) {
      result.error(
          "invalid_request", "requestId, orderNo, orderInfo, sign and SHA256 signType are required.",
          null);
      return;
    }
    Map<String, Object> active = store.active();
    // Only one payment may be active at a time; the stored metadata is returned as error details
    // so Dart can resolve or clear it.
    if (active != null) {
      result.error(
          "payment_pending", "Resolve the pending KBZ order before starting another payment.", active);
      return;
    }
    // Copied to a local because the lifecycle callbacks can null the field.
    Activity host = activity;
    if (host == null || host.isFinishing() || host.isDestroyed()) {
      result.error("no_activity", "A foreground host Activity is required.", null);
      return;
    }
    // The code is chosen by comparing message text: only the not-installed message gives
    // not_installed, and every other check gives invalid_configuration.
    String configurationError = configurationError(host);
    if (configurationError != null) {
      String code =
          KBZ_NOT_INSTALLED_MESSAGE.equals(configurationError)
              ? "not_installed"
              : "invalid_configuration";
      result.error(code, configurationError, null);
      return;
    }
    Map<String, Object> metadata = new LinkedHashMap<>();
    metadata.put("requestId", requestId);
    metadata.put("orderNo", orderNo);
    if (appScheme != null) {
      metadata.put("appScheme", appScheme);
    }
    // Metadata is saved before launch so that a result intent arriving later can still be matched;
    // if the launch throws, it is cleared again so no stale active payment blocks the next call.
    store.activate(metadata);
    // The launching instance becomes the receiver, replacing whichever plugin registered first.
    owner.launched(this);
    try {
      KBZPay.startPay(host, orderInfo, sign, "SHA256");
    } catch (RuntimeException exception) {
      store.clear(requestId);
      result.error("launch_failed", "The KBZ SDK could not launch payment.", null);
      return;
    }
    // true only means the SDK was launched; the payment outcome arrives later through onPayResult.
    result.success(true);
  }

  private static final String KBZ_NOT_INSTALLED_MESSAGE = "KBZPay is not installed.";

  /**
   * Returns null when every check passes, otherwise a message for the caller. The major version is
   * the first dotted part of versionName, so "3.1.0" gives 3; a null or non-numeric versionName
   * lands in the catch.
   */
  private static String configurationError(Activity host) {
    PackageManager packageManager = host.getPackageManager();
    PackageInfo installedInfo;
    try {
      installedInfo = packageManager.getPackageInfo(CUSTOMER_PACKAGE, 0);
    } catch (PackageManager.NameNotFoundException exception) {
      return KBZ_NOT_INSTALLED_MESSAGE;
    }
    int major;
    try {
      major = Integer.parseInt(installedInfo.versionName.split("\\.")[0]);
    } catch (RuntimeException exception) {
      return "The installed KBZPay version is unsupported by this SDK.";
    }
    if (major < 2) {
      return "KBZPay version 2 or later is required by this SDK.";
    }
    // Major 3 and later uses one gateway class and major 2 uses the other.
    String gatewayClass =
        major >= 3
            ? "com.huawei.kbz.ui.activity.PaymentGatewayActivity"
            : "com.chinasoft.kbz.ui.activity.PaymentGatewayActivity";
    try {
      ActivityInfo gateway =
          packageManager.getActivityInfo(
              new ComponentName(CUSTOMER_PACKAGE, gatewayClass), 0);
      if (!gateway.exported
          || !gateway.enabled
          || !gateway.applicationInfo.enabled) {
        return "The KBZPay payment gateway is unavailable.";
      }
      // The callback Activity is looked up in this app's own package, not in KBZPay's.
      ActivityInfo callback =
          packageManager.getActivityInfo(new ComponentName(host, CALLBACK_CLASS), 0);
      if (!callback.exported
          || !callback.enabled
          || callback.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
        return "The KBZ payment callback Activity must be enabled, exported and singleTask.";
      }
    } catch (PackageManager.NameNotFoundException exception) {
      return "The KBZ payment gateway or callback Activity is unavailable.";
    }
    return null;
  }

  /** Records a payment result intent and forwards the receipt to the current plugin. */
  public static void receivePaymentResult(Context context, Intent intent) {
    // Every rejection here is silent: no active payment, no extras, a rejected receipt, or any
    // runtime failure simply returns.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      new Handler(Looper.getMainLooper()).post(() -> receivePaymentResult(context, intent));
      return;
    }
    if (intent == null) {
      return;
    }
    try {
      PaymentStore store = new PaymentStore(context);
      Map<String, Object> active = store.active();
      if (active == null) {
        return;
      }
      Bundle extras = intent.getExtras();
      if (extras == null) {
        return;
      }
      Map<String, Object> extraValues = new LinkedHashMap<>();
      // Only these keys are copied. A present key whose value is neither String nor Number is kept
      // with a null value, so it still counts as present in PaymentReceipt.
      String[] extraKeys = {
          "EXTRA_RESULT",
          "ETRA_RESULT",
          "EXTRA_ORDER_ID",
          "EXTRA_FAIL_MSG",
      };
      for (String key : extraKeys) {
        if (extras.containsKey(key)) {
          extraValues.put(key, extra(extras, key));
        }
      }
      Map<String, Object> receipt = PaymentReceipt.create(active, extraValues);
      if (receipt == null) {
        return;
      }
      // The receipt is persisted before delivery, so it survives even when no engine is listening
      // and can be fetched later with consumePendingResults.
      store.complete(receipt);
      // The owner may hold nothing or a detached plugin; delivery is then skipped and the stored
      // receipt remains.
      FlutterKbzPayPlugin plugin = owner.current();
      if (plugin != null && plugin.channel != null) {
        plugin.deliver(receipt);
      }
    } catch (RuntimeException exception) {
      return;
    }
  }

  /**
   * The stored receipt is acknowledged only when Dart replies true; an error, notImplemented, or
   * any other reply leaves it stored for consumePendingResults.
   */
  private void deliver(Map<String, Object> receipt) {
    channel.invokeMethod(
        "onPayResult",
        receipt,
        new MethodChannel.Result() {
          @Override
          public void success(Object value) {
            if (Boolean.TRUE.equals(value)) {
              try {
                new PaymentStore(context).acknowledge(receipt);
              } catch (RuntimeException exception) {
                return;
              }
            }
          }

          @Override
          public void error(String code, String message, Object details) {}

          @Override
          public void notImplemented() {}
        });
  }

  /**
   * Returns null unless the arguments are a map and the value is a String, so a non-string value
   * counts as missing.
   */
  private static String string(MethodCall call, String key) {
    if (!(call.arguments instanceof Map<?, ?>)) {
      return null;
    }
    Object value = ((Map<?, ?>) call.arguments).get(key);
    return value instanceof String ? (String) value : null;
  }

  private static String extra(Bundle bundle, String key) {
    Object value = bundle.get(key);
    if (value instanceof String || value instanceof Number) {
      return String.valueOf(value);
    }
    return null;
  }

  /**
   * A whitespace-only value counts as blank, for example "  ".
   */
  private static boolean blank(String value) {
    return value == null || value.trim().isEmpty();
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  /**
   * While the Activity is detached for a configuration change, startPay reports no_activity until
   * it is reattached.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {
    activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }
}
