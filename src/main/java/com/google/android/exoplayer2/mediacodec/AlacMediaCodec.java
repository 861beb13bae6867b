/*
 * Wraps a native ALAC decoder behind a MediaCodec-style call sequence. configure parses the csd-0
 * cookie natively and sizes four direct input slots and four direct output slots, and start
 * launches a decode thread; the caller then dequeues, fills and queues input slots while dequeuing
 * and releasing output slots. Queued input slots travel through a blocking queue to the decode
 * thread. That thread claims a free output slot, decodes one packet into it, frees the input slot
 * and puts the output slot on a second queue for the caller. Each slot's held flag and state field
 * decide who may touch it, under the slot's own lock and the slot array's lock, and the array
 * locks also act as wait/notify monitors. flush stops the thread, empties both queues, resets
 * every slot and starts the thread again.
 */
package com.google.android.exoplayer2.mediacodec;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A MediaCodec-like object that decodes ALAC audio with a native decoder
 * running on its own thread.
 */
public class AlacMediaCodec extends a_2 {
    /** 
     * mediacodec information once decoder is configured 
     */
    public static class Config {
        /**
         * Filled in by nativeConfigure from the magic cookie; frameLength, numChannels and
         * bitDepth size the input slots.
         */
        int frameLength;
        int compatibleVersion;
        int bitDepth;
        int pb;
        int mb;
        int kb;
        int numChannels;
        int maxRun;
        int maxFrameBytes;
        int avgBitRate;
        int sampleRate;

        /**
         * Output PCM layout used to size output slots and to build getOutputFormat; outBitDepth
         * must be 16 or 32 or getOutputFormat throws.
         */
        int outSampleRate;
        int outNumChannels;
        int outBitDepth;

        @Override
        public String toString() {
            String s;
            s = "Config {";
            s += " frameLength=" + frameLength + ",";
            s += " compatibleVersion=" + compatibleVersion + ",";
            s += " bitDepth=" + bitDepth + ",";
            s += " pb=" + pb + ",";
            s += " mb=" + mb + ",";
            s += " kb=" + kb + ",";
            s += " numChannels=" + numChannels + ",";
            s += " maxRun=" + maxRun + ",";
            s += " maxFrameBytes=" + maxFrameBytes + ",";
            s += " avgBitRate=" + avgBitRate + ",";
            s += " sampleRate=" + sampleRate + ",";
            s += " outBitDepth=" + outBitDepth + ",";
            s += " outSampleRate=" + outSampleRate + ",";
            s += " outNumChannels=" + outNumChannels;
            s += " }";
            return s;
        }
    }

    private static final String TAG = "AlacMediaCodec";

    /**
     * Stays false when the library is unavailable or fails to link; the link error is logged
     * instead of thrown, so the class itself still loads.
     */
    private static boolean libraryLoaded = false;
    static {
        try {
            // loads the native decoder library
            if (NativeDecoderLibrary.isAvailable()) {
                libraryLoaded = true;
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "error loading native library", e);
        }
    }

    public static boolean isLibraryLoaded() { return libraryLoaded; }

    /**
     * Compared with zero so that configure and release dispose an existing native decoder before
     * anything else.
     */
    private long mNativeHandle = 0;

    private native void nativeCreate();
    private native void nativeDispose();
    /**
     * A null result means the cookie could not be parsed, and configure turns it into an
     * IllegalArgumentException.
     */
    private native AlacMediaCodec.Config nativeConfigure(byte[] magicCookie);
    /**
     * Zero means success; any other value is logged by the decode thread and yields an empty
     * output buffer.
     */
    private native int nativeDecode(ByteBuffer input, ByteBuffer output);

    /**
     * layout of input/output buffer slots with a little state variable to track
     * availability
     */
    private static class BufferSlot {
        protected int index;
        protected int state; // 0 = free, 1 = data available
        protected boolean held; // the slot is currently handed out
        protected ByteBuffer buffer;
        /**
         * Copied from the input slot to its output slot by the decode thread, so timing and the
         * end-of-stream flag reach the caller.
         */
        protected long presentationTimeUs;
        protected int flags;

        public BufferSlot(int index, int size) {
            this.index = index;
            buffer = ByteBuffer.allocateDirect(size);
        }
    }

    private AlacMediaCodec.Config config = null;
    /**
     * Hold the same ByteBuffer objects as the slots, in slot order, so an index returned by a
     * dequeue call selects the matching buffer.
     */
    ArrayList<ByteBuffer> inputBuffers = null;
    ArrayList<ByteBuffer> outputBuffers = null;
    private BufferSlot[] inputSlots = null;
    private BufferSlot[] outputSlots = null;

    /**
     * Each queue's capacity equals its slot count, one place for each slot that can be waiting in
     * it.
     */
    private java.util.concurrent.ArrayBlockingQueue<BufferSlot> pendingInput = null;
    private java.util.concurrent.ArrayBlockingQueue<BufferSlot> decodedOutput = null;
    private boolean outputFormatPending = false;

    @Override
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // Reconfiguring disposes any earlier native decoder before a new one is created.
        if (mNativeHandle != 0)
            nativeDispose();

        nativeCreate();

        // Only the backing array of csd-0 is passed, so that buffer must be array-backed; a buffer
        // without an accessible array makes array() throw.
        byte[] magicCookie = format.getByteBuffer("csd-0").array();
        config = nativeConfigure(magicCookie);
        if (config == null) {
            Log.e(TAG, "nativeConfigure failed");
            throw new IllegalArgumentException("bad magic cookie");
        }

        // With frameLength 4096, 2 output channels and outBitDepth 16, each output slot holds
        // 4096*2*(16/8) = 16384 bytes; input slots use the source channels and bitDepth/8 (integer
        // division) plus 8 extra bytes.
        int pcmDataSize = bufferSize(config.frameLength, config.outNumChannels, config.outBitDepth / 8, 0);
        int inputBufferSize = bufferSize(config.frameLength, config.numChannels, config.bitDepth / 8, 8);

        // Four slots in each direction limit how many packets can be in flight between the caller
        // and the decode thread.
        int numInputBuffers = 4;
        int numOutputBuffers = 4;
        inputSlots = new AlacMediaCodec.BufferSlot[numInputBuffers];
        inputBuffers = new ArrayList<>();
        for (int i = 0; i < inputSlots.length; ++i) {
            inputSlots[i] = new AlacMediaCodec.BufferSlot(i, inputBufferSize);
            inputBuffers.add(inputSlots[i].buffer);
        }

        outputSlots = new AlacMediaCodec.BufferSlot[numOutputBuffers];
        outputBuffers = new ArrayList<>();
        for (int i = 0; i < outputSlots.length; ++i) {
            outputSlots[i] = new AlacMediaCodec.BufferSlot(i, pcmDataSize);
            outputBuffers.add(outputSlots[i].buffer);
        }

        pendingInput = new java.util.concurrent.ArrayBlockingQueue<>(numInputBuffers);
        decodedOutput = new java.util.concurrent.ArrayBlockingQueue<>(numOutputBuffers);

        // The first dequeue of output after configure reports INFO_OUTPUT_FORMAT_CHANGED before
        // any buffer, so the caller reads getOutputFormat() before PCM arrives.
        outputFormatPending = true;
    }

    /**
     * Multiplies in long so overflow is caught: frameLength 2^20 with 4096 channels gives 2^32,
     * above Integer.MAX_VALUE, and throws; a non-positive frame length or channel count, or
     * negative bytes per sample, also throws.
     */
    private static int bufferSize(int frameLength, int numChannels, int bytesPerSample, int extra) {
        if (frameLength <= 0 || numChannels <= 0 || bytesPerSample < 0)
            throw new IllegalArgumentException("bad magic cookie");
        long size = (long) frameLength * numChannels;
        if (size > Integer.MAX_VALUE)
            throw new IllegalArgumentException("bad magic cookie");
        size = size * bytesPerSample + extra;
        if (size > Integer.MAX_VALUE)
            throw new IllegalArgumentException("bad magic cookie");
        return (int) size;
    }

    @Override
    public void release() {
        if (mNativeHandle != 0) {
            nativeDispose();
        }
    }

    @Override
    public MediaFormat getOutputFormat() {

        // Needs configure to have run first; 32-bit output is declared as float PCM and 16-bit
        // output as 16-bit integer PCM.
        MediaFormat out = MediaFormat.createAudioFormat(
                "audio/raw",
                config.outSampleRate,
                config.outNumChannels);

        switch (config.outBitDepth) {
            case 32: out.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT); break;
            case 16: out.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT); break;
            default: throw new IllegalStateException("invalid outBitDepth " + config.outBitDepth);
        }

        return out;
    }

    @Override
    public ByteBuffer[] getInputBuffers() {
        if (!isStarted())
            throw new IllegalStateException("not started");
        // Returns a new array over the slot buffers, so element i is the buffer of slot i.
        return inputBuffers.toArray(new ByteBuffer[inputBuffers.size()]);
    }

    @Override
    public ByteBuffer[] getOutputBuffers() {
        if (!isStarted())
            throw new IllegalStateException("not started");
        return outputBuffers.toArray(new ByteBuffer[outputBuffers.size()]);
    }

    /**
     * Claims the first slot that is neither held nor queued by setting held under that slot's
     * lock, or returns -1 when all are busy.
     */
    private int findFreeInputSlot() {
        for (int i = 0; i < inputSlots.length; ++i) {
            BufferSlot slot = inputSlots[i];
            synchronized (slot) {
                if (!slot.held && slot.state == 0) {
                    slot.held = true;
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int dequeueInputBuffer(long timeoutUs) {
        if (!isStarted())
            throw new IllegalStateException("not started");

        // The inputSlots lock is held for the wait and is also the monitor the decode thread
        // notifies after it frees an input slot.
        synchronized(inputSlots) {
            int index = findFreeInputSlot();
            // A zero timeout returns at once; a negative one waits until notified; a positive one
            // waits once. In both waiting cases the search is retried a single time, so a wakeup
            // with no free slot still returns -1.
            if (index == -1 && timeoutUs != 0) {
                try {
                    if (timeoutUs < 0)
                        inputSlots.wait();
                    else {
                        long ms = timeoutUs / 1000;
                        inputSlots.wait(ms, (int) (timeoutUs - ms * 1000));
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller; the slot search is still retried
                    // once.
                    Thread.currentThread().interrupt();
                }
                index = findFreeInputSlot();
            }
            return index;
        }
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo, long timeoutUs) {
        if (!isStarted())
            throw new IllegalStateException("not started");

        // Clearing the flag first means only the first call after configure reports the format
        // change, and later calls read the output queue.
        if (outputFormatPending) {
            outputFormatPending = false;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }

        try {
            BufferSlot slot = null;
            // Zero polls without waiting, a negative timeout blocks until a slot arrives, and a
            // positive one waits up to that many microseconds.
            if (timeoutUs == 0) {
                slot = decodedOutput.poll();
            } else if (timeoutUs < 0) {
                slot = decodedOutput.take();
            } else {
                slot = decodedOutput.poll(timeoutUs, TimeUnit.MICROSECONDS);
            }
            if (slot != null) {
                synchronized(slot) {
                    // Offset and size come from the position and limit the decode thread left;
                    // after a failed or empty decode the limit is 0, giving size 0 with the flags
                    // still passed on.
                    int offset = slot.buffer.position();
                    int size = slot.buffer.limit() - offset;
                    bufferInfo.set(offset,
                            size,
                            slot.presentationTimeUs,
                            slot.flags);
                    // Marks the slot as handed out so that releaseOutputBuffer accepts it and
                    // findFreeOutputSlot skips it.
                    slot.held = true;
                    return slot.index;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return MediaCodec.INFO_TRY_AGAIN_LATER;
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if (!isStarted())
            throw new IllegalStateException("not started");

        synchronized(inputSlots) {
            // An index outside the slot array throws ArrayIndexOutOfBoundsException.
            BufferSlot slot = inputSlots[index];
            synchronized(slot) {
                // Only a slot taken from dequeueInputBuffer and not yet queued is accepted;
                // anything else is logged and dropped. The limit is set before the position so
                // that position(offset) is not checked against the old limit.
                if (!slot.held || slot.state != 0) {
                    Log.e(TAG, "queueInputBuffer index=" + index + " has invalid state");
                    return;
                }
                ((Buffer) slot.buffer).limit(offset + size);
                ((Buffer) slot.buffer).position(offset);
                slot.presentationTimeUs = presentationTimeUs;
                // Keeps only the end-of-stream bit, so other flags never reach the output slot.
                slot.flags = flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                // State 1 with held cleared hands the slot to the decode thread until that thread
                // resets state to 0.
                slot.state = 1;
                slot.held = false;

                try {
                    // The put happens while both the array lock and the slot lock are held.
                    pendingInput.put(slot);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo cryptoInfo, long presentationTimeUs, int flags) {
        Log.d(TAG, "queueSecureInputBuffer index=" + index);
        if (!isStarted())
            throw new IllegalStateException("not started");
    }

    /**
     * Run by the decode thread with the outputSlots lock held; it claims a slot the same way
     * findFreeInputSlot does, or returns null when every slot is held or queued.
     */
    private BufferSlot findFreeOutputSlot() {
        for (int i = 0; i < outputSlots.length; ++i) {
            BufferSlot slot = outputSlots[i];
            synchronized (slot) {
                if (!slot.held && slot.state == 0) {
                    slot.held = true;
                    return slot;
                }
            }
        }
        return null;
    }

    private Runnable decodeTask = new Runnable() {
        public void run() {
            Thread t = Thread.currentThread();
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

            // stopDecodeThread interrupts this thread, which makes take or wait throw; the catch
            // sets the flag again, so this loop test ends the thread.
            while (!t.isInterrupted()) {
                try {
                    BufferSlot inputSlot = pendingInput.take();

                    BufferSlot outputSlot = null;
                    synchronized(outputSlots) {
                        // Waits on outputSlots until releaseOutputBuffer frees a slot and
                        // notifies; the loop checks again because a wakeup does not promise a free
                        // slot.
                        while ((outputSlot = findFreeOutputSlot()) == null) {
                            outputSlots.wait();
                        }
                    }

                    ((Buffer) outputSlot.buffer).clear();
                    // Timing and flags follow the packet even when decoding fails, so end of
                    // stream is still delivered.
                    outputSlot.flags = inputSlot.flags;
                    outputSlot.presentationTimeUs = inputSlot.presentationTimeUs;

                    // An empty input, such as an end-of-stream packet with no data, skips the
                    // decoder and produces an empty output that carries the flags.
                    if (inputSlot.buffer.limit() - inputSlot.buffer.position() > 0) {
                        // decode one packet at a time.
                        int res = nativeDecode(inputSlot.buffer, outputSlot.buffer);
                        if (res != 0) {
                            Log.e(TAG, "nativeDecode error: " + res);
                            ((Buffer) outputSlot.buffer).limit(0);
                        }
                    } else
                        ((Buffer) outputSlot.buffer).limit(0);

                    // free input slot
                    synchronized(inputSlots) {
                        synchronized(inputSlot) {
                            // Held was already cleared at queue time, so state 0 frees the slot,
                            // and notify wakes one thread waiting in dequeueInputBuffer.
                            inputSlot.state = 0;
                            inputSlots.notify();
                        }
                    }

                    // queue output slot
                    synchronized(outputSlots) {
                        synchronized(outputSlot) {
                            // Set before the put, so a slot the caller dequeues already has state
                            // 1 when releaseOutputBuffer checks it.
                            outputSlot.state = 1;
                            decodedOutput.put(outputSlot);
                        }
                    }

                } catch (InterruptedException e) {
                    t.interrupt();
                }
            }
        }
    };

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        if (!isStarted())
            throw new IllegalStateException("not started");
        synchronized(outputSlots) {
            BufferSlot slot = outputSlots[index];
            synchronized (slot) {
                // Only a slot returned by dequeueOutputBuffer is accepted; the render argument is
                // not read.
                if (!slot.held || slot.state != 1) {
                    Log.e(TAG, "releaseOutputBuffer index=" + index + " has invalid state");
                    return;
                }
                slot.held = false;
                // Clearing both marks lets the decode thread claim the slot, and notify wakes it
                // if it is waiting for one.
                slot.state = 0;
                outputSlots.notify();
            }
        }
    }

    // release output buffer at a render time
    @Override
    public void releaseOutputBuffer(int index, long renderTimestampNs) {
        Log.d(TAG, "releaseOutputBuffer index=" + index + ", renderTimestampNs=" + renderTimestampNs);
        if (!isStarted())
            throw new IllegalStateException("not started");
    }

    @Override
    public void flush() {
        if (!isStarted())
            throw new IllegalStateException("not started");

        // The thread is stopped first so nothing moves slots while the queues are cleared and
        // every slot is reset.
        stopDecodeThread();

        // Buffers the caller still holds lose their held mark here, so queueing or releasing them
        // after the flush is rejected as invalid state.
        synchronized (inputSlots) {
            pendingInput.clear();
            for (int i = 0; i < inputSlots.length; ++i) {
                BufferSlot slot = inputSlots[i];
                synchronized (slot) {
                    slot.held = false;
                    slot.state = 0;
                }
            }
        }
        synchronized (outputSlots) {
            decodedOutput.clear();
            for (int i = 0; i < outputSlots.length; ++i) {
                BufferSlot slot = outputSlots[i];
                synchronized (slot) {
                    slot.held = false;
                    slot.state = 0;
                }
            }
        }

        startDecodeThread();
    }

    @Override
    public void setOnFrameRenderedListener(MediaCodec.OnFrameRenderedListener listener, Handler handler) {
        Log.d(TAG, "setOnFrameRenderedListener");
    }

    @Override
    public void setOutputSurface(Surface surface) {
        Log.d(TAG, "setOutputSurface");
    }

    @Override
    public void setVideoScalingMode(int mode) {
        Log.d(TAG, "setVideoScalingMode mode=" + mode);
    }

    private Thread decodeThread = null;
    /**
     * Started means a decode thread exists, so after stop every buffer call throws
     * IllegalStateException.
     */
    private boolean isStarted() {
        return decodeThread != null;
    }

    private void startDecodeThread() {
        if (decodeThread != null)
            throw new IllegalStateException("already started");
        decodeThread = new Thread(decodeTask);
        decodeThread.start();
    }

    /**
     * join waits for the loop to end; if the waiting thread is interrupted, the join is abandoned
     * and logged, and the field is still cleared.
     */
    private void stopDecodeThread() {
        if (decodeThread == null)
            throw new IllegalStateException("already stopped");
        decodeThread.interrupt();
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "join interrupted", e);
        }
        decodeThread = null;
    }

    /**
     * start and stop only launch and join the decode thread; calling either one twice in a row
     * throws IllegalStateException.
     */
    @Override
    public void start() { startDecodeThread(); }

    @Override
    public void stop() { stopDecodeThread(); }
}
