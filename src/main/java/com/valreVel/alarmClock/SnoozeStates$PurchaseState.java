/*
 * Purchase states looked up by ordinal. valueOf(int) returns CANCELED for any index outside 0 to
 * 2, so both -1 and 3 read as canceled.
 */
package com.valreVel.alarmClock;

public enum SnoozeStates$PurchaseState
{
  PURCHASED, 
  CANCELED, 
  REFUNDED;

  public static SnoozeStates$PurchaseState valueOf(int index) {
    SnoozeStates$PurchaseState[] states = values();
    if ((index < 0) || (index >= states.length))
    {
      return CANCELED;
    }
    return states[index];
  }
  
}
