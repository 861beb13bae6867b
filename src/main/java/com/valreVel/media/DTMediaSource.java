/*
 * Exposes one URI as a single-period MediaSource and creates a ManyMediaPeriod on each
 * createPeriod call. prepareSource stores the listener and publishes an unknown-duration,
 * non-seekable timeline at once. The period later reports duration and seekability through
 * onDurationChanged, which republishes the timeline. Releasing a period cancels its loading, and
 * releaseSource drops the listener that refreshSourceInfo calls.
 */
package com.valreVel.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.util.Assertions;

import java.io.IOException;
import java.util.Map;

public final class DTMediaSource implements ManyMediaPeriod.DurationListener, MediaSource {

    private final Handler eventHandler;
    private final Context context;
    private final Uri uri;
    private final Map<String, String> headers;
    private final ErrorListener errorListener;
    private final Timeline.Period period;
    private final String cacheKey;
    private final int minLoadableRetryCount;
    private final int targetBufferBytes;
    private MediaSource.Listener sourceInfoListener;
    private long timelineDurationUs;
    private boolean isSeekable;

    public DTMediaSource(Context context, Uri uri, Map<String, String> headers, Handler eventHandler,
                         DTMediaSource.ErrorListener errorListener) {
        this(context, uri, headers, eventHandler, errorListener, null);
    }

    public DTMediaSource(Context context, Uri uri, Map<String, String> headers, Handler eventHandler,
                         DTMediaSource.ErrorListener errorListener, String cacheKey) {
        // Defaults: a retry count of -1 lets the period choose 3 or 6 minimum retries itself, and
        // the buffer target is 1024 * 1024 = 1,048,576 bytes.
        this(context, uri, headers, -1, eventHandler, errorListener, cacheKey, 1024 * 1024);
    }

    public DTMediaSource(Context context, Uri uri, Map<String, String> headers,
                         int minLoadableRetryCount, Handler eventHandler,
                         DTMediaSource.ErrorListener errorListener, String cacheKey, int targetBufferBytes) {
        this.context = context;
        this.uri = uri;
        this.headers = headers;
        this.minLoadableRetryCount = minLoadableRetryCount;
        this.eventHandler = eventHandler;
        this.errorListener = errorListener;
        this.cacheKey = cacheKey;
        this.targetBufferBytes = targetBufferBytes;
        period = new Timeline.Period();
    }

    // Prepares the source and publishes the initial source info.
    @Override
    public void prepareSource(ExoPlayer player, boolean isTopLevelSource, MediaSource.Listener listener) {
        this.sourceInfoListener = listener;
        refreshSourceInfo(C.TIME_UNSET, false);
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() {
        // Do nothing.
    }

    // Creates the single period of this source.
    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator) {
        // The published timeline has one period, so index 0 is the only valid id.
        Assertions.checkArgument(id.periodIndex == 0);
        return new ManyMediaPeriod(
                context,
                uri,
                headers,
                minLoadableRetryCount,
                eventHandler,
                errorListener,
                this,
                allocator,
                cacheKey,
                targetBufferBytes);
    }

    /**
     * Cancelling releases the period's loader, which then releases its native extractor and resets
     * its sample queues.
     */
    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        ((ManyMediaPeriod) mediaPeriod).cancel();
    }

    @Override
    public void releaseSource() {
        sourceInfoListener = null;
    }

    // ManyMediaPeriod.DurationListener implementation
    @Override
    public void onDurationChanged(long durationUs, boolean isSeekable) {
        // timelineDurationUs holds the last reported duration. An unknown duration keeps it, e.g.
        // 180,000,000 stays 180,000,000.
        if (durationUs == C.TIME_UNSET) {
            durationUs = timelineDurationUs;
        }
        // Only refresh when the duration or seekability actually changes.
        if ((timelineDurationUs != durationUs || this.isSeekable != isSeekable)
                && (timelineDurationUs == C.TIME_UNSET || durationUs != C.TIME_UNSET)) {
            // Example: prepareSource stored C.TIME_UNSET and false; a report of 180,000,000 and
            // true then refreshes, and repeating the same report does not.
            refreshSourceInfo(durationUs, isSeekable);
        }
    }

    /**
     * Both fields are stored before publishing so later onDurationChanged calls compare against
     * what the listener last received; the manifest argument is null. The listener must already be
     * set by prepareSource.
     */
    private void refreshSourceInfo(long durationUs, boolean isSeekable) {
        this.timelineDurationUs = durationUs;
        this.isSeekable = isSeekable;
        sourceInfoListener.onSourceInfoRefreshed(
                new SinglePeriodTimeline(timelineDurationUs, isSeekable),
                null);
    }

    /**
     * Receives each load error posted on the event handler, including errors the loader goes on to
     * retry.
     */
    public interface ErrorListener {
        void onError(IOException e);
    }
}
