/*
 * Subclasses give a kind and optional bundle fields; the base class adds the kind, the package
 * name and a fresh request id, sends the bundle through the bound IMarketBillingService and routes
 * the reply. requestId leaves defaultRequestId only after a send succeeds, and isDone relies on
 * that to send each request at most once. The id counter and both queues are static and shared by
 * every request.
 */
package com.valreVel.alarmClock;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

/**
 * A request to the store's billing service. execute() sends it at once when the service is bound,
 * else queues it and binds; SnoozeCheckService.processQueue then sends the queued ones. A request
 * the service accepts waits in pendingById until its response code arrives; any other answer
 * completes it at once.
 */
abstract class PendingRequest
{
  /**
   * Advanced only after a send succeeds, so a send that throws reuses the same id on the next try.
   */
  private static long lastRequestId = 0;

  protected final SnoozeCheckService service;
  private final int startId;
  private long requestId = SnoozeStates.defaultRequestId;

  PendingRequest(SnoozeCheckService service, int startId)
  {
    this.service = service;
    this.startId = startId;
  }

  public int getId()
  {
    return startId;
  }

  public boolean execute()
  {
    if (isDone()) {
      return true;
    }
    // When the service is not bound yet, the request is queued once a bind has started; false
    // means no bind could start.
    if (service.bindBillingService()) {
      SnoozeCheckService.pendingQueue.add(this);
      return true;
    }
    return false;
  }

  /** True once the request is handed to the billing service; sends it if it is bound. */
  public boolean isDone()
  {
    if (requestId != SnoozeStates.defaultRequestId) {
      return true;
    }
    IMarketBillingService billing = SnoozeCheckService.billingService;
    if (billing == null) {
      return false;
    }
    Bundle request = new Bundle();
    request.putString(SnoozeStates.firstValue, getKind());
    request.putString(SnoozeStates.secondValue, service.getPackageName());
    addArguments(request);
    // The response that arrives later names the request by this id.
    long id = lastRequestId + 1;
    request.putLong(SnoozeStates.EXTRA_REQUEST_ID, id);
    try {
      Bundle reply = billing.sendBillingRequest(request, SnoozeStates.ninthValue);
      // The ids are stored only after sendBillingRequest returns, which is what makes isDone true
      // from now on.
      lastRequestId = id;
      requestId = id;
      SnoozeStates$ResponseCode code = SnoozeStates$ResponseCode.valueOf(
        reply.getInt(SnoozeStates.ninthValue, SnoozeStates$ResponseCode.RESULT_ERROR.ordinal()));
      if (code == SnoozeStates$ResponseCode.RESULT_OK) {
        SnoozeCheckService.pendingById.put(Long.valueOf(requestId), this);
      } else {
        complete(code);
      }
      return true;
    } catch (RemoteException e) {
      // Dropping the shared binding makes every later isDone return false until the service is
      // bound again.
      SnoozeCheckService.billingService = null;
      return false;
    }
  }

  public void complete(SnoozeStates$ResponseCode code)
  {
    Log.d("PendingRequest", getClass().getSimpleName() + " " + requestId + ": " + code);
  }

  protected abstract String getKind();

  protected void addArguments(Bundle request)
  {
  }
}
