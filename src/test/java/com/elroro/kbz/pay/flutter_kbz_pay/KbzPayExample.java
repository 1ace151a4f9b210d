/*
 * Prints a short session with the payment plugin and makes no assertions. Its Dart handler prints
 * and acknowledges each result. The session covers one accepted payment and the Activity it
 * launches, a refused second request, and a code 3 result coming back through
 * CallbackResultActivity. It ends by printing what getPendingPayment and consumePendingResults
 * answer afterwards.
 */
package com.elroro.kbz.pay.flutter_kbz_pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kbzbank.payment.sdk.callback.CallbackResultActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the Flutter engine and Dart around the plugin, and the KBZPay app returning a result.
 * Run with: mvn -q test -Dtest=KbzPayExample
 */
@RunWith(RobolectricTestRunner.class)
public class KbzPayExample {
  private final BinaryMessenger messenger = new BinaryMessenger();

  @Test
  public void run() {
    Context context = RuntimeEnvironment.getApplication();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FlutterKbzPayPlugin plugin = new FlutterKbzPayPlugin();
    plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, messenger));
    plugin.onAttachedToActivity(() -> activity);
    // Replying true acknowledges each result that reaches Dart.
    messenger.setDartHandler("com.elroro.kbz.pay", (call, result) -> {
      System.out.println("Dart got " + call.method + " " + call.arguments);
      result.success(true);
    });

    // Version 3.2.0 with the version-3 gateway enabled lets startPay pass the app checks.
    FlutterKbzPayPluginTest.installKbzPay(
        context, "3.2.0", "com.huawei.kbz.ui.activity.PaymentGatewayActivity", true);

    send("startPay", Map.of("requestId", "req-1", "orderNo", "ORD-1001",
        "orderInfo", "merch_order_id=ORD-1001", "sign", "ABC123", "signType", "SHA256"));
    Intent launched = shadowOf(activity).getNextStartedActivity();
    System.out.println("SDK started " + launched + " " + launched.getExtras());
    // This request is refused, so its error code is printed in place of a value.
    send("startPay", Map.of("requestId", "req-2", "orderNo", "",
        "orderInfo", "x", "sign", "y", "signType", "SHA256"));

    // The KBZPay app returns an unpaid result to the host's callback Activity.
    Robolectric.buildActivity(CallbackResultActivity.class,
        new Intent(context, CallbackResultActivity.class)
            .putExtra("EXTRA_RESULT", "3").putExtra("EXTRA_ORDER_ID", "ORD-1001")).create();

    // Runs after the result reached Dart, showing what the plugin still holds.
    send("getPendingPayment", null);
    send("consumePendingResults", null);
  }

  /**
   * Prints the error code when the plugin answered with an error, and the value otherwise.
   */
  private void send(String method, Object arguments) {
    FlutterKbzPayPluginTest.Reply reply = FlutterKbzPayPluginTest.call(messenger, method, arguments);
    System.out.println(method + " -> " + (reply.code == null ? reply.value : reply.code));
  }
}
