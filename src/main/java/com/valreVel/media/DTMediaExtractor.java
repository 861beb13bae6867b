/*
 * Wraps a native media extractor: the constructor creates the native instance, setDataSource hands
 * it a URL plus optional HTTP headers, and the native seekTo, getTrackCount, getTrackFormat and
 * readSample calls then expose tracks and samples. For external-storage document URIs the content
 * resolver opens a descriptor that this object holds and passes on as a "pipe:" URL, and release()
 * closes it after disposing the native side. The static block runs native setup only when the
 * decoder library reports itself available.
 */
package com.valreVel.media;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.exoplayer2.mediacodec.NativeDecoderLibrary;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.Map;

public class DTMediaExtractor {
    private long mNativeHandle = 0; // used by native code
    private ParcelFileDescriptor fileDescriptor = null; // used for protocol 'pipe:'

    public DTMediaExtractor() {
        nativeCreate();
    }

    public void release() {
        if (mNativeHandle != 0) {
            nativeDispose();
        }
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (Exception e) {
            }
            fileDescriptor = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws FileNotFoundException {
        String httpHeaders = null;
        // Each header becomes one "Key: Value\r\n" line, e.g. {Range: bytes=0-} gives "Range:
        // bytes=0-\r\n"; a null or empty map passes null.
        if (headers != null && headers.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                sb.append(entry.getKey());
                sb.append(": ");
                sb.append(entry.getValue());
                sb.append("\r\n");
            }
            httpHeaders = sb.toString();
        }

        String url;
        if ("file".equals(uri.getScheme())) {
            url = uri.getPath();
        } else {
            url = uri.toString();
        }

        if (url.startsWith("content://com.android.externalstorage.documents/document/")) {
            // Only one descriptor is held per extractor, so a second document URI on the same
            // instance throws.
            if (fileDescriptor != null) {
                throw new IllegalStateException("setDataSource already called");
            }
            fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            url = String.format("pipe:%d", fileDescriptor.getFd());
        }

        nativeSetDataSource(url, httpHeaders);
    }

    private native long nativeCreate(); // called from constructor

    private native void nativeDispose(); // called from release()

    private static native void nativeInitialize();

    private native void nativeSetDataSource(String url, String httpHeaders);

    public native void seekTo(long positionUs);

    public native int getTrackCount();

    public native MediaFormat getTrackFormat(int index);

    public native boolean readSample(ByteBuffer buffer, SampleInfo sampleInfo);

    static {
        if (NativeDecoderLibrary.isAvailable()) {
            nativeInitialize();
        }
    }

    /**
     * The native readSample fills these fields; ManyMediaPeriod treats index as the track id and
     * time as microseconds.
     */
    public static class SampleInfo {
        int index;
        int flags;
        long time;

        public int getIndex() {
            return index;
        }

        public int getFlags() {
            return flags;
        }

        public long getTime() {
            return time;
        }
    }
}
