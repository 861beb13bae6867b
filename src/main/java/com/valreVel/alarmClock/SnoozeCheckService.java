/*
 * Runs billing checks that are started by intents, and connects them through one binding to the
 * store's billing service. handleIntent routes each started intent by its action to a query, a
 * confirmation, a dispatch of stored actions, or the completion of a pending request. The static
 * billingService, pendingQueue and pendingById are shared by every instance and by the check
 * objects it creates. Requests are looked up by id in pendingById when a response code arrives.
 * Once the binding connects, processQueue drops finished requests from the head and calls stopSelf
 * with the largest id among them.
 */
package com.valreVel.alarmClock;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class SnoozeCheckService extends Service
  implements ServiceConnection
{
  /**
   * This is null until onServiceConnected sets it, and it becomes null again on disconnection.
   */
  static IMarketBillingService billingService = null;
  /**
   * Requests are held in arrival order, and processQueue only inspects and removes the head.
   */
  static LinkedList pendingQueue = new LinkedList();
  /**
   * Maps a request id, boxed as a Long, to its PendingRequest, so that completeRequest can find
   * the request.
   */
  static HashMap pendingById = new HashMap();

  /**
   * attachBaseContext is protected, and this method lets a caller give an instance its context
   * directly.
   */
  public void attachToContext(Context context)
  {
    attachBaseContext(context);
  }

  public IBinder onBind(Intent intent) {
    // It returns null, so no component can bind to this service; it can only be started.
    return null;
  }

  public void onStart(Intent intent, int startId)
  {
    handleIntent(intent, startId);
  }

  public void handleIntent(Intent intent, int startId) {
    if (intent == null) {
      return;
    }

    String action = intent.getAction();
    if (SnoozeStates.ACTION_QUERY_ITEMS.equals(action)) {
      String[] ids = intent.getStringArrayExtra(SnoozeStates.EXTRA_ITEM_IDS);
      runQueryItems(startId, ids);
    } else if (SnoozeStates.ACTION_CONFIRM_ITEMS.equals(action)) {
      // The confirm action carries one id as a plain string extra, so it is wrapped in a
      // one-element array. A missing extra gives an array that holds null.
      String[] ids = new String[1];
      String id = intent.getStringExtra(SnoozeStates.EXTRA_ITEM_IDS);
      ids[0] = id;
      runConfirmItems(startId, ids);
    } else if (SnoozeStates.ACTION_STATE_CHANGED.equals(action)) {
      String arg1 = intent.getStringExtra(SnoozeStates.EXTRA_ARG1);
      String arg2 = intent.getStringExtra(SnoozeStates.EXTRA_ARG2);
      dispatchActions(startId, arg1, arg2);
    } else if (SnoozeStates.ACTION_RESPONSE_CODE.equals(action)) {
      long requestId = intent.getLongExtra(SnoozeStates.EXTRA_REQUEST_ID, -1L);
      // valueOf(int) maps an out-of-range code to RESULT_ERROR. For example, 0 gives RESULT_OK and
      // 9 gives RESULT_ERROR.
      SnoozeStates$ResponseCode responseCode = SnoozeStates$ResponseCode.valueOf(intent.getIntExtra(SnoozeStates.EXTRA_RESPONSE_CODE, SnoozeStates$ResponseCode.RESULT_ERROR.ordinal()));

      completeRequest(requestId, responseCode);
    }
  }

  final boolean bindBillingService() {
    try {
      Intent intent = new Intent(SnoozeStates.ACTION_BIND_SERVICE);
      // Service intents must be explicit since API 21: the billing service is the store's.
      intent.setPackage("com.android.vending");
      // Flag 1 is Context.BIND_AUTO_CREATE. The result only says whether the bind was accepted,
      // and the connection itself arrives later in onServiceConnected.
      return bindService(intent, this, 1);
    } catch (SecurityException e) {
      // Binding is not permitted; report failure.
    }
    return false;
  }

  private boolean runQueryItems(int startId, String[] ids) {
    ItemsQueryCheck check = new ItemsQueryCheck(this, startId, ids);
    return check.execute();
  }

  private boolean runConfirmItems(int startId, String[] ids)
  {
    ItemsConfirmCheck check = new ItemsConfirmCheck(this, startId, ids);
    return check.execute();
  }

  private void dispatchActions(int startId, String arg1, String arg2)
  {
    // A null list means nothing is stored for these arguments, so nothing is dispatched or
    // queried.
    ArrayList<QueuedAction> actions = ActionQueueStore.getActions(arg1, arg2);
    if (actions == null) {
      return;
    }

    ArrayList<String> itemIds = new ArrayList<String>();
    Iterator<QueuedAction> i = actions.iterator();
    while (i.hasNext()) {
      QueuedAction action = i.next();
      if (action.itemId != null) {
        itemIds.add(action.itemId);
      }
      // Every action is dispatched whether or not it has an item id. The ids are only collected
      // for one combined query afterwards.
      ActionDispatcher.dispatch(this, action.type, action.arg1, action.arg2, action.arg3, action.arg4);
    }

    // One query covers all the collected ids, and when there are none no query is started.
    if (!itemIds.isEmpty()) {
      String[] ids = (String[])itemIds.toArray(new String[itemIds.size()]);
      runQueryItems(startId, ids);
    }
  }

  private void completeRequest(long requestId, SnoozeStates$ResponseCode responseCode) {
    PendingRequest request = (PendingRequest)pendingById.get(Long.valueOf(requestId));
    if (request != null) {
      request.complete(responseCode);
    }
    // The entry is removed even when no request was found, so a repeated response for the same id
    // does nothing.
    pendingById.remove(Long.valueOf(requestId));
  }

  // Drops finished requests; binds to the billing service as soon as one is still waiting.
  private void processQueue() {
    PendingRequest request = (PendingRequest)pendingQueue.peek();
    // A value of -1 means no request has finished, and in that case stopSelf is not called.
    int lastDone = -1;
    while (request != null) {
      if (request.isDone()) {
        pendingQueue.remove();
        if (lastDone < request.getId()) {
          lastDone = request.getId();
        }
      } else {
        // The head is still waiting, so processing stops here and later requests are left in the
        // queue even if they are done.
        bindBillingService();
        return;
      }

      request = (PendingRequest)pendingQueue.peek();
    }
    if (lastDone >= 0)
      stopSelf(lastDone);
  }

  public void onServiceConnected(ComponentName name, IBinder service)
  {
    billingService = IMarketBillingService.Stub.asInterface(service);
    processQueue();
  }

  public void onServiceDisconnected(ComponentName name)
  {
    billingService = null;
  }

  public void unbindBillingService() {
    try {
      unbindService(this);
    }
    catch (IllegalArgumentException e)
    {
      // Not bound.
    }
  }

  @Deprecated
  public boolean runLegacyCheck() {
    LegacyBillingCheck request = new LegacyBillingCheck(this);
    return request.execute();
  }

  /**
   * Each public run method builds one check bound to this service and returns the result of that
   * check's execute call.
   */
  public boolean runSignedCheck(String data, String signature, String market) {
    SignedPurchaseCheck request = new SignedPurchaseCheck(this, data, signature, market);
    return request.execute();
  }

  public boolean runServiceCheck() {
    ServiceAvailabilityCheck check = new ServiceAvailabilityCheck(this);
    return check.execute();
  }

}
