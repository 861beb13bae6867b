/*
 * Same shape as ItemsConfirmCheck but of kind fourthValue: the ids go under thirdValue when
 * PendingRequest.isDone builds the bundle.
 */
package com.valreVel.alarmClock;

import android.os.Bundle;

/** Asks the billing service about the given item ids. */
class ItemsQueryCheck extends PendingRequest
{
  private final String[] ids;

  ItemsQueryCheck(SnoozeCheckService service, int startId, String[] ids)
  {
    super(service, startId);
    this.ids = ids;
  }

  @Override
  protected String getKind()
  {
    return SnoozeStates.fourthValue;
  }

  @Override
  protected void addArguments(Bundle request)
  {
    request.putStringArray(SnoozeStates.thirdValue, ids);
  }
}
