/*
 * Filled by ActionQueueStore.getActions: arg1 productId, arg2 orderId, arg3 purchaseTime, arg4
 * developerPayload.
 */
package com.valreVel.alarmClock;

/** One purchase-state change taken from the store's signed data, waiting to be dispatched. */
class QueuedAction
{
  String itemId;
  SnoozeStates$PurchaseState type;
  String arg1;
  String arg2;
  long arg3;
  String arg4;
}
