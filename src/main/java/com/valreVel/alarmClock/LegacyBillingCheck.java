/*
 * Supplies only its kind, sixthValue, and passes -1 as startId, so getId gives -1.
 */
package com.valreVel.alarmClock;

/** The old form of the purchase check: a bare request with no arguments. */
@Deprecated
class LegacyBillingCheck extends PendingRequest
{
  LegacyBillingCheck(SnoozeCheckService service)
  {
    super(service, -1);
  }

  @Override
  protected String getKind()
  {
    return SnoozeStates.sixthValue;
  }
}
