/*
 * Logs the change and stores the state's enum name in the default shared preferences under the
 * item id, so a later change for the same item replaces it.
 */
package com.valreVel.alarmClock;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

/** Applies one verified purchase-state change: the item's state is kept in the preferences. */
class ActionDispatcher
{
  static void dispatch(Context context, SnoozeStates$PurchaseState state, String itemId, String orderId,
      long purchaseTime, String payload)
  {
    Log.d("ActionDispatcher", itemId + " " + orderId + ": " + state + " at " + purchaseTime);
    // commit writes synchronously, before dispatch returns.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
      .putString(itemId, state.name()).commit();
  }
}
