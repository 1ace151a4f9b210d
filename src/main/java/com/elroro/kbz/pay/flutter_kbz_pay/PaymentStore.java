/*
 * Persists payment state in one private shared-preferences file under two keys: active holds the
 * JSON metadata of the payment in progress, and receipts holds a JSON array of results not yet
 * acknowledged. activate is called before launch. complete appends a receipt and ends the active
 * payment unless that receipt is pending. Receipts are removed by consume, which drains them all,
 * or by acknowledge, which drops matching payloads. Every write goes through save, which restores
 * both keys and throws if the commit fails, and unreadable stored JSON also throws
 * IllegalStateException.
 */
package com.elroro.kbz.pay.flutter_kbz_pay;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PaymentStore {
  private final SharedPreferences preferences;

  PaymentStore(Context context) {
    this(context.getSharedPreferences("kbz_pay.pending.v1", Context.MODE_PRIVATE));
  }

  PaymentStore(SharedPreferences preferences) {
    this.preferences = preferences;
  }

  Map<String, Object> active() {
    String value = preferences.getString("active", null);
    if (value == null) {
      return null;
    }
    try {
      return map(new JSONObject(value));
    } catch (JSONException exception) {
      throw new IllegalStateException("Stored KBZ payment metadata is unreadable.");
    }
  }

  void activate(Map<String, Object> metadata) {
    save(preferences.edit().putString("active", new JSONObject(metadata).toString()));
  }

  boolean clear(String requestId) {
    Map<String, Object> active = active();
    // Returns false and changes nothing when no payment is active or the id belongs to another
    // payment.
    if (active == null || !requestId.equals(active.get("requestId"))) {
      return false;
    }
    save(preferences.edit().remove("active"));
    return true;
  }

  void complete(Map<String, Object> receipt) {
    JSONArray existing = receipts();
    JSONArray updated = new JSONArray();
    for (int index = 0; index < existing.length(); index++) {
      // Entries that are not JSON objects give null and are dropped on rewrite; the new receipt
      // always goes last, so [A, B] with a new B becomes [A, B'].
      JSONObject item = existing.optJSONObject(index);
      // A repeated delivery replaces its receipt instead of duplicating it.
      if (item != null && !receipt.get("requestId").equals(item.optString("requestId"))) {
        updated.put(item);
      }
    }
    updated.put(new JSONObject(receipt));
    SharedPreferences.Editor editor =
        preferences.edit().putString("receipts", updated.toString());
    // Any non-pending result ends the active payment.
    if (!"pending".equals(receipt.get("status"))) {
      editor.remove("active");
    }
    save(editor);
  }

  List<Map<String, Object>> consume() {
    JSONArray values = receipts();
    List<Map<String, Object>> result = new ArrayList<>();
    try {
      for (int index = 0; index < values.length(); index++) {
        result.add(map(values.getJSONObject(index)));
      }
    } catch (JSONException exception) {
      throw new IllegalStateException("Stored KBZ receipts are unreadable.");
    }
    // Every receipt is removed once read, while the active payment is left as it is.
    save(preferences.edit().remove("receipts"));
    return result;
  }

  void acknowledge(Map<String, Object> acknowledgedReceipt) {
    JSONArray existing = receipts();
    JSONArray retained = new JSONArray();
    try {
      for (int index = 0; index < existing.length(); index++) {
        // Whole-map equality means that if a later delivery replaced the receipt for the same
        // request, acknowledging the earlier payload keeps the newer one.
        JSONObject item = existing.getJSONObject(index);
        // Remove only receipts equal to the delivered payload.
        if (!acknowledgedReceipt.equals(map(item))) {
          retained.put(item);
        }
      }
    } catch (JSONException exception) {
      throw new IllegalStateException("Stored KBZ receipts are unreadable.");
    }
    save(preferences.edit().putString("receipts", retained.toString()));
  }

  private JSONArray receipts() {
    try {
      return new JSONArray(preferences.getString("receipts", "[]"));
    } catch (JSONException exception) {
      throw new IllegalStateException("Stored KBZ receipts are unreadable.");
    }
  }

  /**
   * JSON null values are skipped, so a key stored as null reads back as absent.
   */
  private static Map<String, Object> map(JSONObject object) throws JSONException {
    Map<String, Object> result = new LinkedHashMap<>();
    Iterator<String> names = object.keys();
    while (names.hasNext()) {
      String name = names.next();
      Object value = object.get(name);
      if (value != JSONObject.NULL) {
        result.put(name, value);
      }
    }
    return result;
  }

  private void save(SharedPreferences.Editor editor) {
    // Captured before the commit so that the rollback can restore both keys exactly, including
    // their absence.
    String activeBefore = preferences.getString("active", null);
    String receiptsBefore = preferences.getString("receipts", null);
    // On a failed commit, write back the previous values and report the failure.
    if (editor.commit()) {
      return;
    }
    SharedPreferences.Editor rollback = preferences.edit();
    if (activeBefore == null) {
      rollback.remove("active");
    } else {
      rollback.putString("active", activeBefore);
    }
    if (receiptsBefore == null) {
      rollback.remove("receipts");
    } else {
      rollback.putString("receipts", receiptsBefore);
    }
    rollback.commit();
    throw new IllegalStateException("Unable to persist KBZ payment state.");
  }
}
