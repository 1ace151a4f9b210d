/*
 * Holds a weak reference to the plugin that should receive payment results: the first live one
 * registered, replaced by any plugin that launches a payment.
 */
package com.elroro.kbz.pay.flutter_kbz_pay;

import java.lang.ref.WeakReference;

final class PaymentOwner<T> {
  private WeakReference<T> receiver = new WeakReference<>(null);

  void register(T plugin) {
    if (receiver.get() == null) {
      receiver = new WeakReference<>(plugin);
    }
  }

  void launched(T plugin) {
    receiver = new WeakReference<>(plugin);
  }

  void detached(T plugin) {
    if (receiver.get() == plugin) {
      receiver.clear();
    }
  }

  T current() {
    return receiver.get();
  }
}
