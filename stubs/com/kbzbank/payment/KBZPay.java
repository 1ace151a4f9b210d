package com.kbzbank.payment;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the KBZPay SDK, a payment service: opens the KBZPay app with the order. It never
 * reports a payment itself; the KBZPay app returns the result to the host's CallbackResultActivity.
 */
public final class KBZPay {
  private KBZPay() {}

  public static void startPay(Activity activity, String orderInfo, String sign, String signType) {
    activity.startActivity(
        new Intent(Intent.ACTION_VIEW)
            .setPackage("com.kbzbank.kpaycustomer")
            .putExtra("orderInfo", orderInfo)
            .putExtra("sign", sign)
            .putExtra("signType", signType));
  }
}
