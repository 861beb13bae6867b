/*
 * Pulls samples from a native DTMediaExtractor on the Loader thread into one SampleQueue per
 * extractor track and serves them to renderers through TrackSampleStream. ExtractingLoadable.load
 * opens the extractor, which registers tracks via track(), endTracks() and seekMap(); those post
 * maybeFinishPrepare to handler, which builds track groups once every queue has a format and
 * reports onPrepared. The loading loop waits on loadCondition before each sample and closes it
 * after each targetBufferBytes of data until continueLoading reopens it. Seeks outside the buffer
 * set pendingResetPositionUs and restart loading there, while extractorLock serialises extractor
 * use between threads.
 */
package com.valreVel.media;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.SampleQueue;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ConditionVariable;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

final class ManyMediaPeriod implements ExtractorOutput,
        MediaPeriod,
        SampleQueue.UpstreamFormatChangedListener,
        Loader.Callback<ManyMediaPeriod.ExtractingLoadable>,
        Loader.ReleaseCallback {
    private final Context context;
    private final Uri uri;
    private final Map<String, String> headers;
    private final DTMediaSource.ErrorListener errorListener;
    /**
     * Created lazily by openExtractor on the loading thread and dropped by releaseExtractor; every
     * access holds extractorLock, so a release from onLoaderReleased or from load()'s finally
     * block cannot overlap a native read.
     */
    private DTMediaExtractor extractor = null;
    private ReentrantLock extractorLock = new ReentrantLock();
    private final Handler eventHandler;
    private final int minLoadableRetryCount;
    private final String cacheKey;
    /**
     * Kept as a long for the comparison with the running byte count in load().
     */
    private final long targetBufferBytes;
    private final ByteBuffer sampleBuffer;
    private final Loader loader;
    /**
     * Gate for the loading loop, which blocks on it before every sample; prepare and
     * continueLoading open it, while maybeFinishPrepare and the byte-target check in load() close
     * it.
     */
    private final ConditionVariable loadCondition;
    private final DurationListener durationListener;
    private final Allocator allocator;
    /**
     * Bound to the thread that constructs the period; the loading thread posts prepare checks and
     * continue-loading requests through it so they run on that thread.
     */
    private final Handler handler;
    private final Runnable maybeFinishPrepareRunnable;
    private final Runnable continueLoadingRunnable;
    /**
     * trackIds[i] is the extractor track index whose samples go to sampleQueues[i]; track() grows
     * both arrays together, one slot per new id.
     */
    private int[] trackIds;
    private SampleQueue[] sampleQueues;
    private boolean prepared;

    private MediaPeriod.Callback callback;
    private SeekMap seekMap;
    private boolean tracksBuilt;
    private boolean[] trackIsAudioOrVideo;
    private boolean hasAudioOrVideo;
    private int enabledTrackCount;
    private boolean[] trackEnabled;
    private boolean seenFirstTrackSelection;
    private boolean loadingFinished;
    private long durationUs;
    private boolean released;
    /**
     * Sum of queue write indices at the last load start or retry; onLoadError compares against it
     * to tell whether the failed load added samples.
     */
    private int lastBufferedSampleCount;
    /**
     * Position of the last seek or restart; readData passes it to SampleQueue.read, and
     * getBufferedPositionUs falls back to it when the queues hold nothing.
     */
    private long discontinuityPositionUs;
    private TrackGroupArray trackGroups;
    private long pendingResetPositionUs;
    private boolean pendingDiscontinuityFlag;
    /**
     * -1 while unknown; together with the seek map's duration it picks the automatic retry count
     * in startLoading and decides whether retryFromStart restarts at zero.
     */
    private long contentLength;

    public ManyMediaPeriod(Context context, Uri uri, Map<String, String> headers, int minLoadableRetryCount,
                       Handler eventHandler, DTMediaSource.ErrorListener errorListener,
                       DurationListener durationListener,
                        Allocator allocator, String cacheKey, int targetBufferBytes) {
        this.context = context;
        this.uri = uri;
        this.headers = headers;
        this.minLoadableRetryCount = minLoadableRetryCount;
        this.eventHandler = eventHandler;
        this.errorListener = errorListener;
        this.durationListener = durationListener;
        this.allocator = allocator;
        this.cacheKey = cacheKey;
        this.targetBufferBytes = targetBufferBytes;
        // One direct buffer, as large as the buffer target, is reused for every sample and cleared
        // before each read. A native "buffer too small" error is treated as unrecoverable.
        sampleBuffer = ByteBuffer.allocateDirect(targetBufferBytes);
        loader = new Loader("Loader:ManyMediaPeriod");
        loadCondition = new ConditionVariable();
        maybeFinishPrepareRunnable = new Runnable() {
            @Override
            public void run() {
                maybeFinishPrepare();
            }
        };
        continueLoadingRunnable = new Runnable() {
            @Override
            public void run() {
                // Drops requests that the loading thread posted after cancel() marked the period
                // released.
                if (!released) {
                    callback.onContinueLoadingRequested(ManyMediaPeriod.this);
                }
            }
        };
        handler = new Handler();
        trackIds = new int[0];
        sampleQueues = new SampleQueue[0];
        // C.TIME_UNSET is the sentinel isPendingReset treats as "no reset pending". It also
        // marks unknown durations and "no discontinuity" in readDiscontinuity().
        pendingResetPositionUs = C.TIME_UNSET;
        contentLength = -1;
    }

    public void cancel() {
        // Passing this as the release callback makes onLoaderReleased free the extractor and reset
        // the queues once the loading thread is done; when that does not happen at once, prepared
        // queues are emptied here so renderers stop reading.
        boolean releasedSynchronously = loader.release(this);
        if (prepared && !releasedSynchronously) {
            for (SampleQueue sampleQueue : sampleQueues) {
                sampleQueue.discardToEnd();
            }
        }
        // Removes pending prepare checks and continue-loading requests so none reaches the
        // callback after release.
        handler.removeCallbacksAndMessages(null);
        released = true;
    }

    // Called once the loader has been released.
    @Override
    public void onLoaderReleased() {
        releaseExtractor();
        for (SampleQueue sampleQueue : sampleQueues) {
            sampleQueue.reset();
        }
    }

    // Prepares the period and starts loading.
    @Override
    public void prepare(MediaPeriod.Callback callback, long positionUs) {
        // The callback is stored first because maybeFinishPrepare, posted from the loading thread,
        // reports onPrepared to it.
        this.callback = callback;
        // Opening loadCondition lets the loading loop pass its wait in block().
        loadCondition.open();
        startLoading();
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        maybeThrowError();
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    // Track selection; returns the position to play from.
    @Override
    public long selectTracks(TrackSelection[] selections, boolean[] mayRetainStreamFlags,
                             SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
        Assertions.checkState(prepared);
        // Captured before unselecting, so the seek decision can tell whether no track was enabled
        // before this call.
        int oldEnabledTrackCount = enabledTrackCount;
        // Unselect old tracks.
        for (int i = 0; i < selections.length; i++) {
            // A stream is dropped when its selection is gone or the player will not retain it.
            if (streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i])) {
                int track = ((TrackSampleStream) streams[i]).trackIndex;
                Assertions.checkState(trackEnabled[track]);
                enabledTrackCount--;
                trackEnabled[track] = false;
                streams[i] = null;
            }
        }
        // Select new tracks.
        boolean seekRequired = seenFirstTrackSelection
                ? oldEnabledTrackCount == 0 : positionUs != 0;
        // Each newly selected track gets a fresh stream; seekRequired starts true on the first
        // selection for any position other than 0, and on later selections only when no track was
        // enabled before this call.
        for (int i = 0; i < selections.length; i++) {
            if (streams[i] == null && selections[i] != null) {
                TrackSelection selection = selections[i];
                // Each TrackGroup holds one format, so a selection must be that single track at
                // index 0.
                Assertions.checkState(selection.length() == 1);
                Assertions.checkState(selection.getIndexInTrackGroup(0) == 0);
                // Groups were built in sampleQueues order, so the group index is also the queue
                // and trackEnabled index.
                int track = trackGroups.indexOf(selection.getTrackGroup());
                Assertions.checkState(!trackEnabled[track]);
                enabledTrackCount++;
                trackEnabled[track] = true;
                streams[i] = new TrackSampleStream(track);
                streamResetFlags[i] = true;
                // A newly enabled track forces a full seek when advanceTo(...) returns -1 for a queue
                // whose getReadIndex() is nonzero.
                if (!seekRequired) {
                    SampleQueue sampleQueue = sampleQueues[track];
                    sampleQueue.rewind();
                    seekRequired = sampleQueue.advanceTo(positionUs, true, true) == -1
                            && sampleQueue.getReadIndex() != 0;
                }
            }
        }

        // With no enabled tracks, an active load is canceled after calling discardToEnd() on each queue.
        // Otherwise each queue is reset with reset() directly.
        if (enabledTrackCount == 0) {
            // No track reads now, so any unread discontinuity is dropped.
            pendingDiscontinuityFlag = false;
            if (loader.isLoading()) {
                for (SampleQueue sampleQueue : sampleQueues) {
                    sampleQueue.discardToEnd();
                }
                // Cancelling leads to onLoadCanceled, which resets the queues and, with no enabled
                // track, requests no further loading.
                loader.cancelLoading();
            } else {
                for (SampleQueue sampleQueue : sampleQueues) {
                    sampleQueue.reset();
                }
            }
        } else if (seekRequired) {
            // seekToUs may change the position, e.g. to 0 when the seek map is not seekable, so
            // its result becomes the returned position.
            positionUs = seekToUs(positionUs);
            // We'll need to reset renderers consuming from all streams due to the seek.
            for (int i = 0; i < streams.length; i++) {
                if (streams[i] != null) {
                    streamResetFlags[i] = true;
                }
            }
        }
        seenFirstTrackSelection = true;
        return positionUs;
    }

    // Discards buffered samples before the given position.
    @Override
    public void discardBuffer(long positionUs) {
        int trackCount = sampleQueues.length;
        for (int i = 0; i < trackCount; i++) {
            // Samples at or before the position are dropped, not just up to a keyframe; enabled
            // tracks stop at their read position so unread samples survive, while disabled tracks
            // may discard past it.
            sampleQueues[i].discardTo(positionUs, false, trackEnabled[i]);
        }
    }

    // Continues loading; returns whether loading went on.
    @Override
    public boolean continueLoading(long positionUs) {
        // Before preparation, loading goes on even with no enabled tracks, since tracks must be
        // prepared before any can be selected.
        if (loadingFinished || prepared && enabledTrackCount == 0) {
            return false;
        }
        // open() returns true only if the condition was closed, so true means a held load loop
        // resumed.
        boolean continuedLoading = loadCondition.open();
        if (!loader.isLoading()) {
            // With no active load a new one starts; once prepared, startLoading requires a pending
            // reset, as left by seekToUs or selectTracks.
            startLoading();
            continuedLoading = true;
        }
        return continuedLoading;
    }

    // Next load position.
    @Override
    public long getNextLoadPositionUs() {
        // Long.MIN_VALUE tells the player nothing more needs loading.
        return enabledTrackCount == 0 ? Long.MIN_VALUE : getBufferedPositionUs();
    }

    // Reads a pending discontinuity, if any.
    @Override
    public long readDiscontinuity() {
        if (pendingDiscontinuityFlag) {
            pendingDiscontinuityFlag = false;
            return discontinuityPositionUs;
        }
        return C.TIME_UNSET;
    }

    // Buffered position.
    @Override
    public long getBufferedPositionUs() {
        if (loadingFinished) {
            // Long.MIN_VALUE marks the end of the source once loading has finished.
            return Long.MIN_VALUE;
        } else if (isPendingReset()) {
            return pendingResetPositionUs;
        } else {
            long bufferedPositionUs = Long.MAX_VALUE;
            // With audio or video present, the smallest largest-timestamp among those queues wins,
            // e.g. audio at 5,000,000 and video at 4,200,000 gives 4,200,000; other tracks are
            // ignored.
            if (hasAudioOrVideo) {
                int trackCount = sampleQueues.length;
                for (int index = 0; index < trackCount; index++) {
                    if (trackIsAudioOrVideo[index]) {
                        long sampleQueueLongestQueuedPositionUs = sampleQueues[index].getLargestQueuedTimestampUs();
                        bufferedPositionUs = Math.min(bufferedPositionUs, sampleQueueLongestQueuedPositionUs);
                    }
                }
            } else {
                bufferedPositionUs = getMaxBufferedPositionUs();
            }
            // An empty queue reports Long.MIN_VALUE, in which case the last seek or restart
            // position is reported instead.
            return bufferedPositionUs == Long.MIN_VALUE ? discontinuityPositionUs : bufferedPositionUs;
        }
    }

    // Seeks to the given position; returns the actual position.
    @Override
    public long seekToUs(long positionUs) {
        // Without a seekable map, every seek restarts from 0.
        if (!seekMap.isSeekable()) {
            positionUs = 0;
        }
        discontinuityPositionUs = positionUs;
        // The seek itself is not reported through readDiscontinuity.
        pendingDiscontinuityFlag = false;
        if (!isPendingReset() && seekInsideBuffer(positionUs)) {
            return positionUs;
        }
        // Outside the buffer the target is recorded so startLoading begins there, started either
        // from continueLoading or after onLoadCanceled requests more loading.
        pendingResetPositionUs = positionUs;
        loadingFinished = false;
        if (loader.isLoading()) {
            // Cancelling leaves the queue reset to onLoadCanceled; an idle loader gets its queues
            // reset here.
            loader.cancelLoading();
        } else {
            for (SampleQueue sampleQueue : sampleQueues) {
                sampleQueue.reset();
            }
        }
        return positionUs;
    }

    boolean isReady(int track) {
        // Once loading finished every track is ready so renderers can read the end of stream;
        // during a pending reset none is.
        return loadingFinished || !isPendingReset() && sampleQueues[track].hasNextSample();
    }

    void maybeThrowError() throws IOException {
        loader.maybeThrowError();
    }

    int readData(int track, FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired) {
        // Returns C.RESULT_NOTHING_READ without touching the queue while a discontinuity is unread
        // or a reset is pending.
        if (pendingDiscontinuityFlag || isPendingReset()) {
            return C.RESULT_NOTHING_READ;
        }
        SampleQueue sampleQueue = sampleQueues[track];
        // Samples before discontinuityPositionUs are marked decode-only, so after a seek they are
        // decoded but not rendered.
        return sampleQueue.read(formatHolder, buffer, formatRequired, loadingFinished, discontinuityPositionUs);
    }

    int skipData(int track, long positionUs) {
        int skipCount;
        SampleQueue sampleQueue = sampleQueues[track];
        // Once loading has finished and the position is past the last queued sample, advanceToEnd() skips
        // everything. Otherwise advanceTo(...)'s -1 becomes a skip of 0.
        if (loadingFinished && positionUs > sampleQueue.getLargestQueuedTimestampUs()) {
            skipCount = sampleQueue.advanceToEnd();
        } else {
            skipCount = sampleQueue.advanceTo(positionUs, true, true);
            if (skipCount == -1) {
                skipCount = 0;
            }
        }
        return skipCount;
    }

    // Loader.Callback implementation.
    @Override
    public void onLoadCompleted(ExtractingLoadable loadable, long elapsedRealtimeMs,
                                long loadDurationMs) {
        copyLengthFromLoader(loadable);
        loadingFinished = true;
        // Without a known duration it becomes the largest queued timestamp plus 10,000 µs, e.g.
        // 59,990,000 gives 60,000,000, or 0 when nothing was queued, and the source is told.
        if (durationUs == C.TIME_UNSET) {
            long largestQueuedTimestampUs = getMaxBufferedPositionUs();
            durationUs = largestQueuedTimestampUs == Long.MIN_VALUE ? 0
                    : largestQueuedTimestampUs + 10000;
            durationListener.onDurationChanged(durationUs, seekMap.isSeekable());
        }
        // Asks the player to poll again so it sees that loading finished.
        callback.onContinueLoadingRequested(this);
    }

    @Override
    public void onLoadCanceled(ExtractingLoadable loadable, long elapsedRealtimeMs,
                               long loadDurationMs, boolean released) {
        // A cancel caused by cancel() releasing the loader needs nothing more here;
        // onLoaderReleased does the cleanup.
        if (released) {
            return;
        }
        copyLengthFromLoader(loadable);
        for (SampleQueue sampleQueue : sampleQueues) {
            sampleQueue.reset();
        }
        // A load cancelled by a seek restarts through continueLoading only while some track is
        // enabled.
        if (enabledTrackCount > 0) {
            callback.onContinueLoadingRequested(this);
        }
    }

    @Override
    public int onLoadError(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error) {
        // Returns DONT_RETRY_FATAL for unrecoverable errors, RETRY_RESET_ERROR_COUNT when more
        // samples are buffered than at the last start or retry, and RETRY otherwise. madeProgress
        // must be read before retryFromStart, which may clear the queues.
        copyLengthFromLoader(loadable);
        // Every error reaches the listener, whether or not it is retried.
        notifyError(error);
        int retryAction = Loader.RETRY;
        if (isUnrecoverableError(error)) {
            retryAction = Loader.DONT_RETRY_FATAL;
        } else {
            final boolean madeProgress = getBufferedSampleCount() > lastBufferedSampleCount;
            retryFromStart(loadable);
            lastBufferedSampleCount = getBufferedSampleCount();
            if (madeProgress) {
                retryAction = Loader.RETRY_RESET_ERROR_COUNT;
            }
        }
        return retryAction;
    }

    // ExtractorOutput implementation. Called by the loading thread.
    @Override
    public TrackOutput track(int id, int type) {
        // look for an existing one
        int trackCount = sampleQueues.length;
        for (int i = 0; i < trackCount; i++) {
            if (trackIds[i] == id) {
                return sampleQueues[i];
            }
        }

        SampleQueue sampleQueue = new SampleQueue(allocator);
        // With this as format listener, a queue's first format posts another prepare check.
        sampleQueue.setUpstreamFormatChangeListener(this);
        trackIds = Arrays.copyOf(trackIds, trackCount + 1);
        trackIds[trackCount] = id;
        sampleQueues = Arrays.copyOf(sampleQueues, trackCount + 1);
        sampleQueues[trackCount] = sampleQueue;
        return sampleQueue;
    }

    // All tracks have been created.
    @Override
    public void endTracks() {
        // endTracks, seekMap and onUpstreamFormatChanged post the same check, so whichever arrives
        // last finishes preparation.
        tracksBuilt = true;
        handler.post(maybeFinishPrepareRunnable);
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        this.seekMap = seekMap;
        handler.post(maybeFinishPrepareRunnable);
    }

    // A sample queue's upstream format changed.
    @Override
    public void onUpstreamFormatChanged(Format format) {
        handler.post(maybeFinishPrepareRunnable);
    }

    private void maybeFinishPrepare() {
        // Preparation needs a seek map, all tracks built and a format on every queue, and runs
        // only once and never after release.
        if (released || prepared || seekMap == null || !tracksBuilt) {
            return;
        }
        for (SampleQueue sampleQueue : sampleQueues) {
            if (sampleQueue.getUpstreamFormat() == null) {
                return;
            }
        }
        // Closing loadCondition holds the loading loop until continueLoading(long) reopens it.
        loadCondition.close();
        int trackCount = sampleQueues.length;
        TrackGroup[] trackArray = new TrackGroup[trackCount];
        trackIsAudioOrVideo = new boolean[trackCount];
        trackEnabled = new boolean[trackCount];
        // C.TIME_UNSET when no extractor track reported a duration.
        durationUs = seekMap.getDurationUs();
        for (int i = 0; i < trackCount; i++) {
            Format trackFormat = sampleQueues[i].getUpstreamFormat();
            trackArray[i] = new TrackGroup(trackFormat);
            String mimeType = trackFormat.sampleMimeType;
            // The audio/video flag from the MIME type decides how getBufferedPositionUs() and seekInsideBuffer combine
            // queues.
            boolean isAudioVideo = MimeTypes.isVideo(mimeType) || MimeTypes.isAudio(mimeType);
            trackIsAudioOrVideo[i] = isAudioVideo;
            hasAudioOrVideo |= isAudioVideo;
        }
        trackGroups = new TrackGroupArray(trackArray);
        prepared = true;
        // The source learns duration and seekability before the player gets onPrepared.
        durationListener.onDurationChanged(durationUs, seekMap.isSeekable());
        callback.onPrepared(this);
    }

    /**
     * Makes initial copy of {@link #contentLength} from {@code loadable}, as long as it is still
     * -1 (unbounded).
     *
     * @param loadable the loadable from which to copy.
     */
    private void copyLengthFromLoader(ExtractingLoadable loadable) {
        if (contentLength == -1) {
            contentLength = loadable.length;
        }
    }

    private void startLoading() {
        ExtractingLoadable loadable = new ExtractingLoadable();

        if (prepared) {
            // After preparation a new load only starts at a pending reset position.
            Assertions.checkState(isPendingReset());
            // A reset at or past the end finishes loading without opening the extractor, e.g.
            // duration 60,000,000 and target 60,000,000.
            if (durationUs != C.TIME_UNSET && pendingResetPositionUs >= durationUs) {
                loadingFinished = true;
                pendingResetPositionUs = C.TIME_UNSET;
                return;
            }
            // DurationSeekMap maps a time to itself; only the time is stored in the loadable.
            loadable.setSeekPosition(seekMap.getPosition(pendingResetPositionUs), pendingResetPositionUs);
            pendingResetPositionUs = C.TIME_UNSET;
        }
        // Snapshot for the progress check in onLoadError.
        lastBufferedSampleCount = getBufferedSampleCount();
        int minRetryCount = minLoadableRetryCount;
        // -1 selects automatically: 3 while preparing or when the length or duration is known, 6
        // for a prepared source with neither.
        if (minRetryCount == -1) {
            minRetryCount = (!prepared
                    || contentLength != -1
                    || (seekMap != null && seekMap.getDurationUs() != C.TIME_UNSET)) ?
                    3 :
                    6;
        }
        loader.startLoading(loadable, this, minRetryCount);
    }

    /**
     * For a source with neither length nor duration known, a retry restarts at 0: queues are
     * cleared and a discontinuity is flagged once prepared. Otherwise the loadable keeps the
     * seekPositionUs of its last sample and resumes there.
     */
    private void retryFromStart(ExtractingLoadable loadable) {
        if (contentLength == -1
                && (seekMap == null || seekMap.getDurationUs() == C.TIME_UNSET)) {
            discontinuityPositionUs = 0;
            pendingDiscontinuityFlag = prepared;
            for (SampleQueue sampleQueue : sampleQueues) {
                sampleQueue.reset();
            }
            loadable.setSeekPosition(0, 0);
        }
    }

    private boolean seekInsideBuffer(long positionUs) {
        int trackCount = sampleQueues.length;
        for (int i = 0; i < trackCount; i++) {
            SampleQueue sampleQueue = sampleQueues[i];
            // Each queue is probed between rewind() and discardToRead(). An early false leaves later
            // queues unprobed.
            sampleQueue.rewind();
            boolean seekInsideQueue = sampleQueue.advanceTo(positionUs, true, false)
                    != -1;
            // If we have AV tracks then an inability to seek in any AV track's sample queue means
            // the seek is not inside the buffer.
            // If we do not have AV tracks then we require that the seek is inside the buffer for each
            // track individually.
            if (!seekInsideQueue && (trackIsAudioOrVideo[i] || !hasAudioOrVideo)) {
                return false;
            }
            // Drops the samples before the new read position.
            sampleQueue.discardToRead();
        }
        return true;
    }

    /**
     * Write indices count every sample written to each queue; the total serves only to detect
     * progress between retries.
     */
    private int getBufferedSampleCount() {
        int count = 0;
        for (SampleQueue sampleQueue : sampleQueues) {
            count += sampleQueue.getWriteIndex();
        }
        return count;
    }

    private long getMaxBufferedPositionUs() {
        long maxPositionUs = Long.MIN_VALUE;
        for (SampleQueue sampleQueue : sampleQueues) {
            maxPositionUs = Math.max(maxPositionUs, sampleQueue.getLargestQueuedTimestampUs());
        }
        return maxPositionUs;
    }

    private boolean isPendingReset() {
        return pendingResetPositionUs != C.TIME_UNSET;
    }

    private boolean isUnrecoverableError(IOException e) {
        // Only these exact matches count; onLoadError stops retrying for them.
        return e instanceof UnrecognizedInputFormatException
                || "buffer too small".equals(e.getMessage());
    }

    private void notifyError(final IOException e) {
        // Errors reach the listener asynchronously on eventHandler, and only when both are set.
        if (eventHandler != null && errorListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    errorListener.onError(e);
                }
            });
        }
    }

    /**
     * Under extractorLock, the first call creates the extractor and opens the source; if tracks
     * are not yet built it registers one queue per extractor track and publishes a
     * DurationSeekMap. Later calls reuse the open extractor and only seek.
     */
    private void openExtractor(long seekPositionUs) throws UnrecognizedInputFormatException, FileNotFoundException {
        extractorLock.lock();
        try {
            boolean needPrepare = extractor == null;
            if (needPrepare) {
                extractor = new DTMediaExtractor();
                try {
                    extractor.setDataSource(context, uri, headers);
                    if (!tracksBuilt) {
                        long durationUs = C.TIME_UNSET;
                        final int trackCount = extractor.getTrackCount();
                        for (int index = 0; index < trackCount; index++) {
                            // The extractor track index is the id, matching SampleInfo.index used
                            // in load().
                            TrackOutput queue = track(index, 0);
                            MediaFormat mediaFormat = extractor.getTrackFormat(index);

                            queue.format(convertFormat(mediaFormat));

                            if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
                                long sampleDurationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                                // The longest track duration wins, e.g. 59,000,000 and 60,000,000
                                // give 60,000,000; with none the map is not seekable.
                                if (durationUs != C.TIME_UNSET) {
                                    durationUs = Math.max(durationUs, sampleDurationUs);
                                } else {
                                    durationUs = sampleDurationUs;
                                }
                            }
                        }

                        // trigger building tracks
                        endTracks();
                        // publish the seek map
                        seekMap(new DurationSeekMap(durationUs));
                    }
                } catch (Exception e) {
                    // The failed extractor is dropped so the next attempt creates a new one. This
                    // message becomes UnrecognizedInputFormatException, which isUnrecoverableError stops retrying.
                    extractor.release();
                    extractor = null;
                    if (e instanceof IllegalStateException && "Invalid data found when processing input".equals(e.getMessage())) {
                        throw new UnrecognizedInputFormatException(e.getMessage(), uri);
                    }
                    throw e;
                }
            }
            // A fresh extractor starting at 0 needs no seek; a reused one always seeks, even to 0,
            // because it stopped wherever the last load ended.
            if (seekPositionUs > 0 || !needPrepare) {
                extractor.seekTo(seekPositionUs);
            }
        } finally {
            extractorLock.unlock();
        }
    }

    private boolean readSample(ByteBuffer buffer, DTMediaExtractor.SampleInfo info) throws EarlyEosException {
        extractorLock.lock();
        try {
            if (extractor == null) {
                return false;
            }
            if (extractor.readSample(buffer, info)) {
                return true;
            }
            // The extractor ended; check whether this happened well before the known duration.
            if (durationUs != C.TIME_UNSET) {
                long bufferedPositionUs = getBufferedPositionUs();
                // Ending more than 2,000,000 µs before the duration counts as early, e.g. buffered
                // 50,000,000 of 60,000,000.
                if (bufferedPositionUs + 2 * 1000 * 1000 < durationUs) {
                    // With minLoadableRetryCount 0 the early end is only logged and loading
                    // completes; otherwise the exception goes to onLoadError for a retry.
                    boolean unexpected = minLoadableRetryCount != 0;
                    String message = "early EOS " + "bufferedPositionUs=" + bufferedPositionUs + ", durationUs=" + durationUs + ", uri=" + uri;
                    if (unexpected) {
                        throw new EarlyEosException(message);
                    } else {
                        Log.d("ManyMediaPeriod", message);
                    }
                }
            }
            return false;
        } finally {
            extractorLock.unlock();
        }
    }

    private void releaseExtractor() {
        extractorLock.lock();
        try {
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        } finally {
            extractorLock.unlock();
        }
    }

    /**
     * Each track is built with createAudioSampleFormat from the MIME type, language, maximum input
     * size, channel count, sample rate and codec data, and the MediaFormat itself is attached to
     * the result.
     */
    private static Format convertFormat(MediaFormat mediaFormat) {
        final String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        final String language = getOptionalString(mediaFormat, MediaFormat.KEY_LANGUAGE);
        final int maxInputSize = getOptionalInt(mediaFormat, MediaFormat.KEY_MAX_INPUT_SIZE);
        final int channelCount = getOptionalInt(mediaFormat, MediaFormat.KEY_CHANNEL_COUNT);
        final int sampleRate = getOptionalInt(mediaFormat, MediaFormat.KEY_SAMPLE_RATE);
        ArrayList<byte[]> initList = new ArrayList<byte[]>();
        // Codec data is read as csd-0, csd-1 and so on until the first missing key; flip() moves
        // each buffer's position back to 0 after the copy.
        for (int i = 0; mediaFormat.containsKey("csd-" + i); i++) {
            ByteBuffer data = mediaFormat.getByteBuffer("csd-" + i);
            byte[] init = new byte[data.limit()];
            data.get(init);
            initList.add(init);
            ((Buffer) data).flip();
        }
        Format format = Format.createAudioSampleFormat(
                null, // id
                mime,
                null, // codecs
                -1, // bitrate
                maxInputSize,
                channelCount,
                sampleRate,
                initList,
                null,
                0, // selectionFlags
                language);
        format.setMediaFormat(mediaFormat);
        return format;
    }

    private static final String getOptionalString(MediaFormat mediaFormat, String key) {
        return mediaFormat.containsKey(key) ? mediaFormat.getString(key) : null;
    }

    private static final int getOptionalInt(MediaFormat mediaFormat, String key) {
        // -1 stands for an absent value.
        return mediaFormat.containsKey(key) ? mediaFormat.getInteger(key) : -1;
    }

    interface DurationListener {
        void onDurationChanged(long durationUs, boolean isSeekable);
    }

    private final class TrackSampleStream implements SampleStream {

        private final int trackIndex;

        public TrackSampleStream(int trackIndex) {
            this.trackIndex = trackIndex;
        }

        @Override
        public boolean isReady() {
            return ManyMediaPeriod.this.isReady(trackIndex);
        }

        @Override
        public void maybeThrowError() throws IOException {
            ManyMediaPeriod.this.maybeThrowError();
        }

        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired) {
            return ManyMediaPeriod.this.readData(trackIndex, formatHolder, buffer, formatRequired);
        }

        @Override
        public int skipData(long positionUs) {
            return ManyMediaPeriod.this.skipData(trackIndex, positionUs);
        }

    }

    /**
     * Seekable only with a known duration; a time maps to itself and goes straight to the
     * extractor's seekTo.
     */
    final class DurationSeekMap implements SeekMap {
        private final long durationUs;

        public DurationSeekMap(long durationUs) {
            this.durationUs = durationUs;
        }

        @Override
        public boolean isSeekable() {
            return durationUs != C.TIME_UNSET;
        }

        @Override
        public long getDurationUs() {
            return durationUs;
        }

        @Override
        public long getPosition(long positionUs) {
            return positionUs;
        }
    }

    final class ExtractingLoadable implements Loader.Loadable {

        /**
         * The length of the loadable, or -1 if it is unbounded.
         */
        private long length;
        /**
         * Starts as the time to open at, then follows each accepted sample's time, so a retried
         * load reopens near the last sample.
         */
        private long seekPositionUs;
        /**
         * Set after an early end of stream so the retried load drops samples before
         * seekPositionUs.
         */
        private boolean skipUntilSeekTarget;
        /**
         * Volatile because cancelLoad runs on a different thread from load().
         */
        private volatile boolean canceled;

        public ExtractingLoadable() {
            length = -1;
        }

        public void setSeekPosition(long position, long timeUs) {
            this.seekPositionUs = timeUs;
        }

        // Cancels the load.
        @Override
        public void cancelLoad() {
            canceled = true;
        }

        // Whether the load was canceled.
        @Override
        public boolean isLoadCanceled() {
            return canceled;
        }

        // Loads samples into the sample queues.
        @Override
        public void load() throws UnrecognizedInputFormatException, FileNotFoundException, InterruptedException, EarlyEosException {
            try {
                openExtractor(seekPositionUs);
                DTMediaExtractor.SampleInfo sampleInfo = new DTMediaExtractor.SampleInfo();
                long bytesAppended = 0;
                while (!canceled) {
                    // Returns at once while open; waits while the byte target or preparation has
                    // closed it.
                    loadCondition.block();

                    ((Buffer) sampleBuffer).clear();
                    boolean read = readSample(sampleBuffer, sampleInfo);
                    if (!read) {
                        // No extractor or end of stream ends the loop; load() then returns
                        // normally and the loader calls onLoadCompleted.
                        break;
                    }

                    // After a retry, skip samples before the resume position.
                    long timeUs = sampleInfo.getTime();
                    if (skipUntilSeekTarget) {
                        if (timeUs < seekPositionUs) {
                            continue;
                        } else {
                            skipUntilSeekTarget = false;
                        }
                    }
                    // Each accepted sample's time becomes the resume point for a retry.
                    seekPositionUs = timeUs;

                    // Bytes the native read placed between position and limit, measured before
                    // appendSampleData consumes the buffer.
                    int size = sampleBuffer.limit() - sampleBuffer.position();
                    SampleQueue sampleQueue = (SampleQueue) ManyMediaPeriod.this.track(sampleInfo.getIndex(), 0);
                    sampleQueue.appendSampleData(sampleBuffer);
                    sampleQueue.sampleMetadata(timeUs, sampleInfo.getFlags(), size, 0, null);
                    bytesAppended += size;
                    // Past targetBufferBytes, e.g. 1,048,576 by default, the loop closes
                    // loadCondition, asks for continued loading and waits in block() until reopened.
                    if (bytesAppended > targetBufferBytes) {
                        // Wait until the buffer is flushed.
                        bytesAppended = 0;
                        loadCondition.close();
                        handler.post(continueLoadingRunnable);
                    }
                }
            } catch (EarlyEosException e) {
                // resume just past the last sample on retry
                if (seekPositionUs != 0) {
                    // E.g. last time 4,000,000: the retry opens at 4,000,001 and skips earlier
                    // samples, so none is queued twice; a position of 0 gets no skipping.
                    skipUntilSeekTarget = true;
                    seekPositionUs++;
                }
                throw e;
            } finally {
                // Keep the extractor open when the load was canceled while tracks are still enabled.
                if (!canceled || enabledTrackCount == 0) {
                    releaseExtractor();
                }
            }
        }
    }

    /**
     * An IOException that isUnrecoverableError does not match, so the loader retries it.
     */
    private static final class EarlyEosException extends IOException {
        public EarlyEosException(String message) {
            super(message);
        }
    }
}
