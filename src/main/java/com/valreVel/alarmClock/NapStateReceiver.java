/*
 * Relays three kinds of broadcast to SnoozeCheckService. onReceive matches the action against
 * constants in SnoozeStates, reads that action's extras and hands them to a private helper, which
 * builds a new explicit intent for the service and starts it. A state change is forwarded with its
 * two string arguments under the same action. A received item becomes a confirm-items request
 * carrying its one id, and a response code is forwarded with its request id. Broadcasts with any
 * other action are ignored.
 */
package com.valreVel.alarmClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NapStateReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();

    if (SnoozeStates.ACTION_STATE_CHANGED.equals(action)) {
      String arg1 = intent.getStringExtra(SnoozeStates.EXTRA_ARG1);
      String arg2 = intent.getStringExtra(SnoozeStates.EXTRA_ARG2);
      startCheckWithArgs(context, arg1, arg2);
    } else if (SnoozeStates.ACTION_ITEM_RECEIVED.equals(action)) {
      String id = intent.getStringExtra(SnoozeStates.EXTRA_ITEM_IDS);
      startCheckWithId(context, id);
    } else if (SnoozeStates.ACTION_RESPONSE_CODE.equals(action)) {
      // The request id defaults to -1 when the extra is absent, the same value as
      // SnoozeStates.defaultRequestId.
      long requestId = intent.getLongExtra(SnoozeStates.EXTRA_REQUEST_ID, -1L);
      // A missing response code defaults to the ordinal of RESULT_ERROR, so the service treats it
      // as an error.
      int resultCode = intent.getIntExtra(SnoozeStates.EXTRA_RESPONSE_CODE, SnoozeStates$ResponseCode.RESULT_ERROR.ordinal()
      );
      startCheckWithResult(context, requestId, resultCode);
    }
  }

  private void startCheckWithArgs(Context context, String arg1, String arg2)
  {
    Intent intent = new Intent(SnoozeStates.ACTION_STATE_CHANGED);
    // setClass makes the intent explicit, so it reaches only SnoozeCheckService, while the action
    // string lets handleIntent route it.
    intent.setClass(context, SnoozeCheckService.class);
    intent.putExtra(SnoozeStates.EXTRA_ARG1, arg1);
    intent.putExtra(SnoozeStates.EXTRA_ARG2, arg2);
    context.startService(intent);
  }

  private void startCheckWithId(Context context, String id)
  {
    // The id is sent under the confirm-items action rather than the received-item action, which
    // makes the service confirm it.
    Intent intent = new Intent(SnoozeStates.ACTION_CONFIRM_ITEMS);
    intent.setClass(context, SnoozeCheckService.class);
    intent.putExtra(SnoozeStates.EXTRA_ITEM_IDS, id);
    context.startService(intent);
  }

  private void startCheckWithResult(Context context, long requestId, int resultCode) {
    Intent intent = new Intent(SnoozeStates.ACTION_RESPONSE_CODE);
    intent.setClass(context, SnoozeCheckService.class);
    intent.putExtra(SnoozeStates.EXTRA_REQUEST_ID, requestId);
    intent.putExtra(SnoozeStates.EXTRA_RESPONSE_CODE, resultCode);
    context.startService(intent);
  }
}
