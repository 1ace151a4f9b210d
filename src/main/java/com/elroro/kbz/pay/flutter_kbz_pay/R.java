package com.elroro.kbz.pay.flutter_kbz_pay;

public final class R {

  private R() {}
}
