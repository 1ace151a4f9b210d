/*
 * Tests the payment plugin by sending it method calls over a messenger, as the Flutter engine
 * would, and by creating CallbackResultActivity with result extras, as the KBZPay app would. Each
 * test starts with a fresh plugin attached to one engine and one Activity. It also has a Dart
 * handler that records each result it is sent and replies with dartReply, and a KBZPay 3.1.0
 * install whose gateway passes startPay's checks. The tests cover startPay's checks of its
 * arguments, of the installed app and of the callback Activity, and how result extras map to a
 * status. They also cover which results are dropped and how unacknowledged results wait for
 * consumePendingResults. KbzPayExample reuses the static installKbzPay and call helpers.
 */
package com.elroro.kbz.pay.flutter_kbz_pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import com.kbzbank.payment.sdk.callback.CallbackResultActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives the plugin as the Flutter engine does, and the result as the KBZPay app returns it. */
@RunWith(RobolectricTestRunner.class)
public class FlutterKbzPayPluginTest {
  /**
   * Both the plugin's methods and its results to Dart travel on this channel name.
   */
  private static final String CHANNEL = "com.elroro.kbz.pay";
  /**
   * Which gateway class passes depends on the installed version, as
   * startPayChecksKbzPayAndTheCallbackActivity shows.
   */
  private static final String V3_GATEWAY = "com.huawei.kbz.ui.activity.PaymentGatewayActivity";
  private static final String V2_GATEWAY = "com.chinasoft.kbz.ui.activity.PaymentGatewayActivity";

  private final Context context = RuntimeEnvironment.getApplication();
  private final BinaryMessenger messenger = new BinaryMessenger();
  /**
   * Holds each result argument the plugin sent to Dart, in order.
   */
  private final List<Map<?, ?>> dartResults = new ArrayList<>();
  /**
   * This is Dart's reply to each result: true acknowledges it, while false leaves it for
   * consumePendingResults to replay.
   */
  private Object dartReply = true;
  private Activity activity;
  private FlutterKbzPayPlugin plugin;

  /** Records one reply of the plugin, as Dart's side of the channel would. */
  static final class Reply implements MethodChannel.Result {
    Object value;
    String code;
    Object details;
    boolean notImplemented;

    @Override
    public void success(Object result) {
      value = result;
    }

    /**
     * Only the code and details are kept, because the tests never check the message.
     */
    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      code = errorCode;
      details = errorDetails;
    }

    @Override
    public void notImplemented() {
      notImplemented = true;
    }
  }

  @Before
  public void attach() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    plugin = new FlutterKbzPayPlugin();
    plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, messenger));
    plugin.onAttachedToActivity(() -> activity);
    // The Dart side is registered here, so results sent to Dart land in dartResults.
    messenger.setDartHandler(CHANNEL, (call, result) -> {
      dartResults.add((Map<?, ?>) call.arguments);
      result.success(dartReply);
    });
    installKbzPay(context, "3.1.0", V3_GATEWAY, true);
  }

  @After
  public void detach() {
    // Detaches whichever plugin the field holds; a test that swaps plugins reassigns the field
    // first.
    plugin.onDetachedFromEngine(null);
  }

  /** Installs the KBZPay app as the device's package manager would hold it. */
  static void installKbzPay(
      Context context, String versionName, String gatewayClass, boolean gatewayEnabled) {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.kbzbank.kpaycustomer";
    info.versionName = versionName;
    ActivityInfo gateway = new ActivityInfo();
    gateway.packageName = info.packageName;
    gateway.name = gatewayClass;
    gateway.exported = true;
    // An exported, enabled gateway passes; the tests pass false here to show that a disabled one
    // is refused.
    gateway.enabled = gatewayEnabled;
    info.activities = new ActivityInfo[] {gateway};
    shadowOf(context.getPackageManager()).installPackage(info);
  }

  /**
   * Sends one method call and returns its recorded reply, which the tests read as soon as send
   * returns.
   */
  static Reply call(BinaryMessenger target, String method, Object arguments) {
    Reply reply = new Reply();
    target.send(CHANNEL, new MethodCall(method, arguments), reply);
    return reply;
  }

  private Reply call(String method, Object arguments) {
    return call(messenger, method, arguments);
  }

  /**
   * orderNo is derived from requestId, so "r1" pays order "ORDER-r1", the order id that result
   * extras may carry.
   */
  private Reply startPay(String requestId) {
    return call("startPay", Map.of(
        "requestId", requestId, "orderNo", "ORDER-" + requestId, "orderInfo", "info",
        "sign", "signature", "signType", "SHA256"));
  }

  /** Plays the KBZPay app returning to the host's callback Activity. */
  private void returnResult(String... extras) {
    Intent intent = new Intent(context, CallbackResultActivity.class);
    // Extras come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
    for (int index = 0; index < extras.length; index += 2) {
      intent.putExtra(extras[index], extras[index + 1]);
    }
    // create runs onCreate, which hands the intent to the plugin and finishes the Activity within
    // this call.
    Robolectric.buildActivity(CallbackResultActivity.class, intent).create();
  }

  @Test
  public void startPayLaunchesKbzPayAndKeepsThePendingPayment() {
    Reply reply = call("startPay", Map.of(
        "requestId", "r1", "orderNo", "O1", "orderInfo", "info", "sign", "signature",
        "signType", "SHA256", "appScheme", "host"));

    assertEquals(true, reply.value);
    Intent launched = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.kbzbank.kpaycustomer", launched.getPackage());
    assertEquals("info", launched.getStringExtra("orderInfo"));
    // The pending payment holds requestId, orderNo and the appScheme when one was given, but none
    // of the signed order data.
    assertEquals(Map.of("requestId", "r1", "orderNo", "O1", "appScheme", "host"),
        call("getPendingPayment", null).value);
  }

  @Test
  public void startPayRefusesInvalidRequestsAndASecondPayment() {
    // A blank orderNo and an MD5 signType are each refused.
    assertEquals("invalid_request", call("startPay", Map.of(
        "requestId", "r1", "orderNo", " ", "orderInfo", "i", "sign", "s", "signType", "SHA256")).code);
    assertEquals("invalid_request", call("startPay", Map.of(
        "requestId", "r1", "orderNo", "O", "orderInfo", "i", "sign", "s", "signType", "MD5")).code);

    startPay("r1");
    Reply second = startPay("r2");
    // A second startPay while one payment is pending is refused, with the pending request's id and
    // order number as details.
    assertEquals("payment_pending", second.code);
    assertEquals(Map.of("requestId", "r1", "orderNo", "ORDER-r1"), second.details);
  }

  @Test
  public void startPayNeedsAHostActivity() {
    // With the Activity detached for a configuration change, nothing can launch the KBZPay app.
    plugin.onDetachedFromActivityForConfigChanges();
    assertEquals("no_activity", startPay("r1").code);
  }

  @Test
  public void startPayChecksKbzPayAndTheCallbackActivity() throws Exception {
    shadowOf(context.getPackageManager()).removePackage("com.kbzbank.kpaycustomer");
    assertEquals("not_installed", startPay("r1").code);

    // 1.9.0 and a version that is not a number are refused, even with the version-3 gateway
    // enabled.
    for (String version : new String[] {"1.9.0", "beta"}) {
      installKbzPay(context, version, V3_GATEWAY, true);
      assertEquals(version, "invalid_configuration", startPay("r1").code);
    }
    // 3.0.0 needs the version-3 gateway, present and enabled.
    installKbzPay(context, "3.0.0", V2_GATEWAY, true);
    assertEquals("invalid_configuration", startPay("r1").code);
    installKbzPay(context, "3.0.0", V3_GATEWAY, false);
    assertEquals("invalid_configuration", startPay("r1").code);

    // 2.5.0 with the version-2 gateway passes the app checks, so the only remaining failure here
    // is the callback Activity's launch mode.
    installKbzPay(context, "2.5.0", V2_GATEWAY, true);
    ActivityInfo callback = context.getPackageManager()
        .getActivityInfo(new ComponentName(context, CallbackResultActivity.class), 0);
    callback.launchMode = ActivityInfo.LAUNCH_MULTIPLE;
    shadowOf(context.getPackageManager()).addOrUpdateActivity(callback);
    assertEquals("invalid_configuration", startPay("r1").code);

    // Only singleTask lets startPay go through.
    callback.launchMode = ActivityInfo.LAUNCH_SINGLE_TASK;
    shadowOf(context.getPackageManager()).addOrUpdateActivity(callback);
    assertEquals(true, startPay("r1").value);
  }

  @Test
  public void unreadableStoredStateFailsTheMethods() {
    // Stored state the plugin cannot parse makes both a new payment and the replay fail with
    // launch_failed.
    context.getSharedPreferences("kbz_pay.pending.v1", Context.MODE_PRIVATE)
        .edit().putString("active", "{broken").putString("receipts", "broken").commit();

    assertEquals("launch_failed", startPay("r1").code);
    assertEquals("launch_failed", call("consumePendingResults", null).code);
  }

  @Test
  public void clearPendingPaymentNeedsTheMatchingRequestId() {
    startPay("r1");

    assertEquals("invalid_request", call("clearPendingPayment", Map.of("requestId", " ")).code);
    // A request id other than the pending one returns false and leaves the payment in place.
    assertEquals(false, call("clearPendingPayment", Map.of("requestId", "stale")).value);
    assertEquals(true, call("clearPendingPayment", Map.of("requestId", "r1")).value);
    assertNull(call("getPendingPayment", null).value);
  }

  @Test
  public void resultReachesDartAndIsReplayedOnceUnlessAcknowledged() {
    startPay("r1");
    returnResult("EXTRA_RESULT", "2", "EXTRA_ORDER_ID", "ORDER-r1", "EXTRA_FAIL_MSG", "Declined");

    // Code 2 maps to failed. The result carries the pending payment's request id and order number
    // along with the raw code, the order id and the failure message.
    assertEquals(List.of(Map.of("requestId", "r1", "orderNo", "ORDER-r1", "status", "failed",
        "code", "2", "orderId", "ORDER-r1", "message", "Declined")), dartResults);
    // A final result ends the pending payment, and Dart's true reply leaves nothing to replay.
    assertNull(call("getPendingPayment", null).value);
    assertEquals(List.of(), call("consumePendingResults", null).value);

    dartReply = false;
    startPay("r2");
    // ETRA_RESULT alone is read as the result code, and no order id extra is needed.
    returnResult("ETRA_RESULT", "3");
    List<?> replayed = (List<?>) call("consumePendingResults", null).value;
    // Dart still received the result, but its false reply kept it; consumePendingResults returns
    // it once, then nothing.
    assertEquals(dartResults.get(1), replayed.get(0));
    assertEquals(List.of(), call("consumePendingResults", null).value);
  }

  @Test
  public void resultCodesMapToStatusesAndPendingKeepsThePayment() {
    String[][] cases = {{"1", "success"}, {"2", "failed"}, {"3", "cancelled"}};
    for (String[] resultCase : cases) {
      startPay("r" + resultCase[0]);
      // Both result keys get the same value, since results whose two codes disagree are dropped.
      returnResult("EXTRA_RESULT", resultCase[0], "ETRA_RESULT", resultCase[0]);
      assertEquals(resultCase[1], dartResults.get(dartResults.size() - 1).get("status"));
    }

    startPay("r4");
    // An unknown code such as 9 gives pending and keeps the payment open for a later result.
    returnResult("EXTRA_RESULT", "9");
    assertEquals("pending", dartResults.get(dartResults.size() - 1).get("status"));
    assertEquals("r4", ((Map<?, ?>) call("getPendingPayment", null).value).get("requestId"));
  }

  @Test
  public void mismatchedOrDisagreeingResultsAreDropped() {
    startPay("r1");
    // The plugin drops three kinds of result: an order id other than the pending order's, two
    // disagreeing codes, and no extras at all.
    returnResult("EXTRA_RESULT", "1", "EXTRA_ORDER_ID", "OTHER");
    returnResult("EXTRA_RESULT", "1", "ETRA_RESULT", "2");
    returnResult();

    assertEquals(List.of(), dartResults);
    assertEquals("r1", ((Map<?, ?>) call("getPendingPayment", null).value).get("requestId"));
  }

  @Test
  public void resultGoesToTheLaunchingEngineAndDetachingLetsGo() {
    startPay("r1");
    BinaryMessenger secondMessenger = new BinaryMessenger();
    List<MethodCall> secondDart = new ArrayList<>();
    secondMessenger.setDartHandler(CHANNEL, (call, result) -> secondDart.add(call));
    FlutterKbzPayPlugin second = new FlutterKbzPayPlugin();
    second.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, secondMessenger));

    returnResult("EXTRA_RESULT", "9");
    // The pending result goes only to the engine that launched the payment.
    assertEquals(1, dartResults.size());

    plugin.onDetachedFromEngine(null);
    // The field is swapped so that detach in @After frees the remaining plugin.
    plugin = second;
    // Once the launching engine is gone, the result is not pushed to the other engine but stored,
    // and that engine gets it from consumePendingResults.
    returnResult("EXTRA_RESULT", "3");
    assertEquals(List.of(), secondDart);
    List<?> replayed = (List<?>) call(secondMessenger, "consumePendingResults", null).value;
    assertEquals("cancelled", ((Map<?, ?>) replayed.get(0)).get("status"));
  }

  @Test
  public void unknownMethodIsNotImplemented() {
    assertTrue(call("refund", null).notImplemented);
  }
}
