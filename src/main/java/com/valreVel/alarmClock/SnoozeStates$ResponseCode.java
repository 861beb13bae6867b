/*
 * Response codes looked up by ordinal in the order declared. valueOf(int) returns RESULT_ERROR for
 * any index outside 0 to 6, so 7 or -1 counts as an error. So does a missing code, because callers
 * default it to that ordinal.
 */
package com.valreVel.alarmClock;

public enum SnoozeStates$ResponseCode
{
  RESULT_OK, 
  RESULT_USER_CANCELED, 
  RESULT_SERVICE_UNAVAILABLE, 
  RESULT_BILLING_UNAVAILABLE, 
  RESULT_ITEM_UNAVAILABLE, 
  RESULT_DEVELOPER_ERROR, 
  RESULT_ERROR;

  public static SnoozeStates$ResponseCode valueOf(int index) {
    SnoozeStates$ResponseCode[] codes = values();
    if ((index < 0) || (index >= codes.length))
    {
      return RESULT_ERROR;
    }
    return codes[index];
  }
  
}
