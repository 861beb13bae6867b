/*
 * Declares callbacks for video renderer events and a nested dispatcher that passes each event to a
 * listener by posting it to a Handler, so callbacks run on the handler's thread and not the
 * caller's. With a null listener every dispatch call returns without doing anything; with a
 * listener, a non-null handler is required.
 */
package com.google.android.exoplayer2.video;

import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.util.Assertions;

public interface VideoRendererEventListener {
    void onDroppedFrames(int droppedFrameCount, long elapsedMs);
    void onRenderedFirstFrame(Surface surface);
    void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);
    void onVideoDisabled(DecoderCounters decoderCounters);
    void onVideoEnabled(DecoderCounters decoderCounters);
    void onVideoInputFormatChanged(Format format);
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    final class EventDispatcher {
        private final Handler handler;
        private final VideoRendererEventListener listener;

        public EventDispatcher(Handler handler, VideoRendererEventListener listener) {
            // checkNotNull throws when a listener comes without a handler; with no listener the
            // handler is dropped, so each dispatch method tests the listener before it touches the
            // handler.
            this.handler = listener != null ? Assertions.checkNotNull(handler) : null;
            this.listener = listener;
        }

        /**
         * The parameters are final so the posted Runnable can capture them; the call returns
         * before the listener runs.
         */
        public void dispatchVideoEnabled(final DecoderCounters decoderCounters) {
            if (this.listener != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        EventDispatcher.this.listener.onVideoEnabled(decoderCounters);
                    }
                });
            }
        }

        public void dispatchVideoDecoderInitialized(final String decoderName, final long initializedTimestampMs, final long initializationDurationMs) {
            if (this.listener != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        EventDispatcher.this.listener.onVideoDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
                    }
                });
            }
        }

        public void dispatchVideoInputFormatChanged(final Format format) {
            if (this.listener != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        EventDispatcher.this.listener.onVideoInputFormatChanged(format);
                    }
                });
            }
        }

        /**
         * The counts are passed on unchanged and run in the order they were posted relative to
         * other events on the same handler.
         */
        public void dispatchDroppedFrames(final int droppedFrameCount, final long elapsedMs) {
            if (this.listener != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        EventDispatcher.this.listener.onDroppedFrames(droppedFrameCount, elapsedMs);
                    }
                });
            }
        }

        public void dispatchVideoSizeChanged(final int width, final int height, final int unappliedRotationDegrees, final float pixelWidthHeightRatio) {
            if (this.listener != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        EventDispatcher.this.listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
                    }
                });
            }
        }

        /**
         * The surface reference is captured when the event is posted and handed to the listener
         * later on the handler thread.
         */
        public void dispatchRenderedFirstFrame(final Surface surface) {
            if (this.listener != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        EventDispatcher.this.listener.onRenderedFirstFrame(surface);
                    }
                });
            }
        }

        public void dispatchVideoDisabled(final DecoderCounters decoderCounters) {
            if (this.listener != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        // decoderCounters.ensureUpdated() runs on the handler thread, right before the
                        // listener receives the counters, not on the calling thread.
                        decoderCounters.ensureUpdated();
                        EventDispatcher.this.listener.onVideoDisabled(decoderCounters);
                    }
                });
            }
        }
    }
}
