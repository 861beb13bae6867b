/*
 * Keeps a ring of CacheItem slots holding bitmaps for ScrollItems and passes requests to a
 * CacheLoader. requestItemCore first reuses a loaded bitmap with the same item id. Otherwise it
 * claims the slot at nextSlot, evicting its old position, and either loads at once or queues a
 * QueuedItem; in every case nextSlot then steps in the loader's direction. processQueue, called
 * repeatedly, runs one queued task each time pendingDelay passes scrollThreshold, and drops the
 * oldest entries beyond maxQueueSize.
 */
package com.valreVel.widget;

import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;

public class DTScrollCache {

    /**
     * Queue length above which processQueue drops entries; it starts equal to the slot count.
     */
    int maxQueueSize = 0;
    
    /**
     * Index of the slot the next request claims; it wraps in both directions.
     */
    private int nextSlot = 0;

    /**
     * Holds QueuedItem entries that processQueue also runs as Runnable, so each entry must be
     * both.
     */
    private LinkedList pendingQueue;

    private CacheItem[] cacheItems;

    /**
     * Time since a queued task last ran; another runs only once this passes scrollThreshold.
     */
    double pendingDelay = 0;
    /**
     * Starts at 0, so the first unpaused processQueue adds the whole clock value and a queued task
     * runs at once.
     */
    double lastTickTime = 0;
    double scrollThreshold = 0;
    double resetInterval;
    /**
     * Reset to 100000 on every processQueue call; each dropped entry costs 1 against it.
     */
    int loadBudget = 0;
    int loadsThisCycle = 0;
    double cycleElapsed = 0;

    private int cacheSlots;

    private CacheLoader loader;

    private Handler handler;

    CacheItem currentCacheItem;

    private boolean paused;

    /**
     * The size is both the number of slots in the ring and the starting queue limit. Every slot
     * starts empty, at position -1.
     */
    public DTScrollCache(CacheLoader loader, int size) {
        this.loader = loader;
        cacheSlots = size;
        maxQueueSize = size;
        pendingQueue = new LinkedList();
        cacheItems = new CacheItem[cacheSlots];
        for (int i = 0; i < cacheSlots; i++) {
            cacheItems[i] = new CacheItem(this);
            cacheItems[i].position = -1;
        }
    }

    /**
     * While paused, processQueue skips all work including clock updates. The next unpaused call
     * therefore counts the whole pause in both timers.
     */
    public void setPaused(boolean pause) {
        this.paused = pause;
    }

    public void setScrollThreshold(double threshold) {
        scrollThreshold = threshold;
    }

    public void setMaxQueueSize(int max) {
        // Negative limits become 0, so any queued entry is then over the limit.
        maxQueueSize = Math.max(0, max);
    }

    public boolean processQueue() {

        if (!paused) {
            loadBudget = 100000;

            cycleElapsed += System.currentTimeMillis() - lastTickTime;
            pendingDelay += System.currentTimeMillis() - lastTickTime;
            lastTickTime = System.currentTimeMillis();

            if (pendingDelay > scrollThreshold && pendingQueue.size() > 0) {
                Runnable idleCallback = (Runnable) pendingQueue.getFirst();

                // Without a handler the task runs on the calling thread before it is removed. With
                // one it is only posted and runs later.
                if (handler == null) {
                    idleCallback.run();
                } else {
                    handler.post(idleCallback);
                }

                // One task per call, and the delay restarts after it, so tasks are spaced by more
                // than scrollThreshold.
                pendingQueue.removeFirst();
                pendingDelay = 0;
            }

            if (cycleElapsed > resetInterval) {
                cycleElapsed = 0;
                loadsThisCycle = 0;
            }

            // Oldest entries go first. With 12 queued and a limit of 8, the front 4 are removed,
            // and any of their items still QUEUED goes back to INIT so it can be requested again.
            if (pendingQueue.size() > maxQueueSize) {
                int excess = pendingQueue.size() - maxQueueSize;
                for (int i = 0; i < excess; i++) {
                    int cost = 1;
                    // Only ditch tasks when we can afford to.
                    if (loadsThisCycle < loadBudget) {
                        loadsThisCycle += cost;
                        QueuedItem item = (QueuedItem) pendingQueue.removeFirst();
                        ScrollItem loadItem = item.getItem();

                        if (loadItem.state == ScrollItem.ScrollItemState.QUEUED) {
                            loadItem.state = ScrollItem.ScrollItemState.INIT;
                        }
                    }
                }
            }
        }

        // True once the queue is empty, the inverse of hasPending.
        return (pendingQueue.size() == 0);
    }

    public boolean hasPending() {
        return pendingQueue.size() > 0;
    }

    private void loadItemBitmap(ScrollItem item, int index) {
        item.state = ScrollItem.ScrollItemState.LOADING;

        try {
            cacheItems[index].bitmap = loader.loadBitmap(item);
        } catch (java.lang.OutOfMemoryError o) {
            Log.e("DTScrollCache", "getItemBitmap OOM");
            // The slot keeps no bitmap of the item it held before.
            cacheItems[index].bitmap = null;
        }

        // Hands over the bitmap only while the slot still holds this item's position; otherwise
        // the item's load is cancelled. The loader is told in both cases.
        if (cacheItems[index].position == item.position) {
            item.setBitmap(cacheItems[index].bitmap);
            cacheItems[index].state = CacheItemState.LOADED;
            item.state = ScrollItem.ScrollItemState.LOADED;
        } else {
            item.cancelLoad();
        }

        loader.onBitmapLoaded();
    }

    private CacheItem findLoadedItem(long itemId) {
        // Returns the first LOADED slot with the id, whatever its position.
        for (int i = 0; i < cacheItems.length; i++) {
            if ((cacheItems[i].itemId == itemId)
                    && (cacheItems[i].state == CacheItemState.LOADED)) {
                return cacheItems[i];
            }
        }

        return null;
    }

    public synchronized void requestItem(ScrollItem item, boolean load) {
        requestItemCore(item, load, false);
    }

    public synchronized void requestItemCore(ScrollItem item, boolean load, boolean forceQueue) {
        // A request that is neither a load nor within the scroll threshold does nothing, and
        // nextSlot stays put.
        if (load || item.isWithinThreshold(scrollThreshold)) {
            /*
             * First determine if the cache item already exists and is loaded. If so,
			 * copy it to this slot.
			 */

            currentCacheItem = null;
            currentCacheItem = findLoadedItem(item.itemId);

            if (currentCacheItem != null) {
                if (cacheItems[nextSlot] == null) {
                    cacheItems[nextSlot] = new CacheItem(this);
                }

                // Reuse copies the found slot into nextSlot under the new position. If the found
                // slot had that same position, it is reset so one position is not held twice.
                cacheItems[nextSlot].copyFrom(item.position, currentCacheItem);

				/*
				 * Since we have the bitmap data, set this cache slot's associated item
				 * to its request
				 */
                item.state = ScrollItem.ScrollItemState.LOADED;
                item.setBitmap(cacheItems[nextSlot].bitmap);
                item.setForceQueue(forceQueue);

                if (currentCacheItem.position == item.position) {
                    currentCacheItem.reset();
                }
            } else {
                // Empty slots hold -1, so only a real previous position is evicted.
                if (cacheItems[nextSlot].position >= 0) {
                    loader.evict(cacheItems[nextSlot].position);
                }

                cacheItems[nextSlot].state = CacheItemState.LOADING;
                cacheItems[nextSlot].itemId = item.itemId;
                cacheItems[nextSlot].position = item.position;
                cacheItems[nextSlot].loadCount = 0;

				/*
				 * Remove duplicate item from the pending queue.
				 */
                for (int i = 0; i < pendingQueue.size(); i++) {
                    // Drops queued entries for the same position so that position is not loaded
                    // twice.
                    if (((QueuedItem) pendingQueue.get(i)).getItem().position == item.position) {
                        pendingQueue.remove(i);
                    }
                }

                item.setForceQueue(forceQueue);

                if (load) {

					/*
					 * This removes duplicates of this item from the other cache slots
					 */

                    for (int i = 0; i < cacheItems.length; i++) {
                        if (i != nextSlot && cacheItems[i].position == item.position) {
                            cacheItems[i].position = -1;
                        }
                    }

                    item.refresh();

                    // Loads on the calling thread while holding the lock, then sleeps a further
                    // 266 ms, so each direct load blocks the caller for at least that long.
                    loadItemBitmap(item, nextSlot);

                    try {
                        Thread.sleep(266);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }

                    cacheItems[nextSlot].state = CacheItemState.LOADED;

                } else {
                    // The queued entry remembers nextSlot, the slot claimed for it before the
                    // pointer moves on.
                    QueuedItem queueItem = new QueuedItem(this, item, nextSlot);
                    pendingQueue.add(queueItem);
                    item.state = ScrollItem.ScrollItemState.QUEUED;
                    item.refresh();
                }
            }

            // With 5 slots, moving backward from 0 wraps to 4 and moving forward from 4 wraps to
            // 0.
            if (loader.getDirection() < 0) {
                nextSlot--;
                if (nextSlot < 0) {
                    nextSlot = cacheSlots - 1;
                }
            } else if (loader.getDirection() >= 0) {
                nextSlot = (nextSlot + 1) % cacheSlots;
            }
        }
    }
}
