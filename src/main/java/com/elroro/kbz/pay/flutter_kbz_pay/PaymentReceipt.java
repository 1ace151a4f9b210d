/*
 * Builds the map sent to Dart from the active metadata and the result extras, or returns null to
 * reject them. Extras are rejected when none of the four keys is present, when a non-blank order
 * id differs from the stored orderNo, or when both result keys hold different values.
 */
package com.elroro.kbz.pay.flutter_kbz_pay;

import java.util.LinkedHashMap;
import java.util.Map;

final class PaymentReceipt {
  static Map<String, Object> create(
      Map<String, Object> active, Map<String, Object> extras) {
    if (active == null
        || (!extras.containsKey("EXTRA_RESULT")
            && !extras.containsKey("ETRA_RESULT")
            && !extras.containsKey("EXTRA_ORDER_ID")
            && !extras.containsKey("EXTRA_FAIL_MSG"))) {
      return null;
    }

    String orderId = value(extras.get("EXTRA_ORDER_ID"));
    if (orderId != null && !orderId.trim().isEmpty() && !orderId.equals(active.get("orderNo"))) {
      return null;
    }
    String primary = value(extras.get("EXTRA_RESULT"));
    String secondary = value(extras.get("ETRA_RESULT"));
    if (primary != null && secondary != null && !primary.equals(secondary)) {
      return null;
    }
    // When both result keys agree, or only one is set, that value is used. "1" maps to success,
    // "2" to failed and "3" to cancelled; anything else, including no code at all, maps to pending
    // with an empty code.
    String result = primary != null ? primary : secondary;
    String status;
    if ("1".equals(result)) {
      status = "success";
    } else if ("2".equals(result)) {
      status = "failed";
    } else if ("3".equals(result)) {
      status = "cancelled";
    } else {
      status = "pending";
    }

    Map<String, Object> receipt = new LinkedHashMap<>();
    receipt.put("requestId", active.get("requestId"));
    receipt.put("orderNo", active.get("orderNo"));
    receipt.put("status", status);
    receipt.put("code", result == null ? "" : result);
    if (orderId != null && !orderId.trim().isEmpty()) {
      receipt.put("orderId", orderId);
    }
    String message = value(extras.get("EXTRA_FAIL_MSG"));
    if (message != null) {
      receipt.put("message", message);
    }
    return receipt;
  }

  private static String value(Object value) {
    return value instanceof String || value instanceof Number ? String.valueOf(value) : null;
  }
}
