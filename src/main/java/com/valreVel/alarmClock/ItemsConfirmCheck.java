/*
 * A PendingRequest of kind fifthValue whose bundle carries the item ids under thirdValue, added
 * when PendingRequest.isDone builds the request.
 */
package com.valreVel.alarmClock;

import android.os.Bundle;

/** Confirms to the billing service that the given item ids were received. */
class ItemsConfirmCheck extends PendingRequest
{
  private final String[] ids;

  ItemsConfirmCheck(SnoozeCheckService service, int startId, String[] ids)
  {
    super(service, startId);
    this.ids = ids;
  }

  @Override
  protected String getKind()
  {
    return SnoozeStates.fifthValue;
  }

  @Override
  protected void addArguments(Bundle request)
  {
    request.putStringArray(SnoozeStates.thirdValue, ids);
  }
}
