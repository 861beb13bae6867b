/*
 * The signature over the raw signed string is checked with SHA1withRSA before any parsing, then
 * each entry of the orders array becomes one QueuedAction in array order. A JSON error anywhere
 * drops the whole batch rather than returning part of it.
 */
package com.valreVel.alarmClock;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Turns the store's signed purchase data into queued actions. Data is accepted only with a
 * signature that the store's public key (a hidden string of the app) verifies; anything else
 * gives null.
 */
class ActionQueueStore
{
  static ArrayList<QueuedAction> getActions(String signedData, String signature)
  {
    // Null data, an empty signature and a failed check all give null, which callers must tell
    // apart from an empty list.
    if (signedData == null || TextUtils.isEmpty(signature) || !verify(signedData, signature)) {
      Log.w("ActionQueueStore", "signed data not verified");
      return null;
    }
    ArrayList<QueuedAction> actions = new ArrayList<QueuedAction>();
    try {
      JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
      // A missing orders array gives an empty list, not null.
      int count = (orders == null) ? 0 : orders.length();
      for (int i = 0; i < count; i++) {
        JSONObject order = orders.getJSONObject(i);
        QueuedAction action = new QueuedAction();
        // A missing notificationId leaves itemId null; a missing orderId gives "" and a missing
        // developerPayload gives null.
        action.itemId = order.has("notificationId") ? order.getString("notificationId") : null;
        action.type = SnoozeStates$PurchaseState.valueOf(order.getInt("purchaseState"));
        action.arg1 = order.getString("productId");
        action.arg2 = order.optString("orderId", "");
        action.arg3 = order.getLong("purchaseTime");
        action.arg4 = order.optString("developerPayload", null);
        actions.add(action);
      }
    } catch (JSONException e) {
      return null;
    }
    return actions;
  }

  private static boolean verify(String signedData, String signature)
  {
    try {
      // The key string is Base64-decoded and read as an X.509-encoded RSA public key.
      byte[] key = Base64.decode(SnoozeStates.thirteenthValue, Base64.DEFAULT);
      PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(publicKey);
      sig.update(signedData.getBytes());
      return sig.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (Exception e) {
      // Any failure decoding the key or the signature, or running the check, counts as not
      // verified.
      return false;
    }
  }
}
