/*
 * Sends a bare request of kind eighthValue with no extra fields; getId gives -1.
 */
package com.valreVel.alarmClock;

/** Asks whether the billing service supports in-app billing. */
class ServiceAvailabilityCheck extends PendingRequest
{
  ServiceAvailabilityCheck(SnoozeCheckService service)
  {
    super(service, -1);
  }

  @Override
  protected String getKind()
  {
    return SnoozeStates.eighthValue;
  }
}
