/*
 * Sends a request of kind seventhValue carrying data, signature and market under tenthValue,
 * eleventhValue and twelfthValue. The values are fixed at construction and read when
 * PendingRequest.isDone builds the bundle; getId gives -1.
 */
package com.valreVel.alarmClock;

import android.os.Bundle;

/** Hands signed purchase data and its signature to the billing service for checking. */
class SignedPurchaseCheck extends PendingRequest
{
  private final String data;
  private final String signature;
  private final String market;

  SignedPurchaseCheck(SnoozeCheckService service, String data, String signature, String market)
  {
    super(service, -1);
    this.data = data;
    this.signature = signature;
    this.market = market;
  }

  @Override
  protected String getKind()
  {
    return SnoozeStates.seventhValue;
  }

  @Override
  protected void addArguments(Bundle request)
  {
    request.putString(SnoozeStates.tenthValue, data);
    request.putString(SnoozeStates.eleventhValue, signature);
    request.putString(SnoozeStates.twelfthValue, market);
  }
}
