package com.kbzbank.payment.sdk.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elroro.kbz.pay.flutter_kbz_pay.FlutterKbzPayPlugin;

/**
 * The host app's Activity to which the KBZPay app returns the payment result; singleTask, so a
 * later result arrives through onNewIntent.
 */
public class CallbackResultActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    deliver(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    deliver(intent);
  }

  private void deliver(Intent intent) {
    FlutterKbzPayPlugin.receivePaymentResult(this, intent);
    finish();
  }
}
