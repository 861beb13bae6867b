/*
 * Holds the action and extra-name strings that NapStateReceiver and SnoozeCheckService use to
 * build and match intents. Each string is produced once by StringDecoder.decode when the class is
 * initialized. For a given action or extra, the sender and the receiver must use the same
 * constant, or the intent will not match. The fields from firstValue to thirteenthValue are not
 * final, so any code can reassign them. defaultRequestId equals the -1 that both classes use when
 * a request id extra is missing.
 */
package com.valreVel.alarmClock;

import com.valreVel.util.StringDecoder;

// Intent actions and extras shared by the receiver and the check service.
public class SnoozeStates
{
  /**
   * This action only builds the intent that binds to the billing service and is never matched on
   * an incoming intent.
   */
  public static final String ACTION_BIND_SERVICE = StringDecoder.decode("");
  public static final String ACTION_QUERY_ITEMS = StringDecoder.decode("");
  public static final String ACTION_CONFIRM_ITEMS = StringDecoder.decode("");
  public static final String ACTION_RESERVED = StringDecoder.decode("");
  public static final String ACTION_ITEM_RECEIVED = StringDecoder.decode("");
  public static final String ACTION_RESPONSE_CODE = StringDecoder.decode("");
  public static final String ACTION_STATE_CHANGED = StringDecoder.decode("");
  public static final String EXTRA_ITEM_IDS = StringDecoder.decode("");
  public static final String EXTRA_ARG1 = StringDecoder.decode("");
  public static final String EXTRA_ARG2 = StringDecoder.decode("");
  public static final String EXTRA_REQUEST_ID = StringDecoder.decode("");
  public static final String EXTRA_RESPONSE_CODE = StringDecoder.decode("");
  public static String firstValue = StringDecoder.decode("");
  public static String secondValue = StringDecoder.decode("");
  public static String thirdValue = StringDecoder.decode("");
  public static String fourthValue = StringDecoder.decode("");
  public static String fifthValue = StringDecoder.decode("");
  public static String sixthValue = StringDecoder.decode("");
  public static String seventhValue = StringDecoder.decode("");
  public static String eighthValue = StringDecoder.decode("");
  public static String ninthValue = StringDecoder.decode("");
  public static String tenthValue = StringDecoder.decode("");
  public static String eleventhValue = StringDecoder.decode("");
  public static long defaultRequestId = -1L;
  public static String twelfthValue = StringDecoder.decode("");
  public static String thirteenthValue = StringDecoder.decode("");
}
