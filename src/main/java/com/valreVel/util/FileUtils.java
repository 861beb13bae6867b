/*
 * Static file helpers that turn every failure into a return value (-1 or false) and swallow or log
 * the exception, so callers need no try block. They share no state and can be called in any order.
 */
package com.valreVel.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class FileUtils {
    private static final Pattern safeNamePattern = Pattern.compile("[\\w%+,./=_-]+");
    private static final int[] reservedChars = new int[] {
        0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 
        0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 
        0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 
        0x18, 0x19, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f, 
        0x22, 0x2a, 0x2f, 0x3a, 0x3c,
        0x3e, 0x3f, 0x5c, 0x7c
        };

    /**
     * Calls android.os.FileUtils through reflection. Returns -1 when the class or method is
     * missing, the call throws, or the result is not an Integer.
     */
    public static int getFatVolumeId(String path) {
        try {
            // Each reflective step can throw (ClassNotFoundException, NoSuchMethodException), and
            // all of them land in the single catch below, which falls through to -1.
            Class cls = Class.forName("android.os.FileUtils");
            Method meth = cls.getDeclaredMethod("getFatVolumeId", String.class);
            // Needed in case the method is not public.
            meth.setAccessible(true);
            // A null receiver works only for a static method; for an instance method invoke throws
            // NullPointerException, which the catch also turns into -1. An int result arrives
            // boxed, hence the Integer check.
            Object rc = meth.invoke(null, path);
            if (rc instanceof Integer)
                return ((Integer)rc).intValue();
        } catch (Exception e) {
            // Only the fixed message is logged, not the exception or the path.
            Log.e("FileUtils", "failed to call getFatVolumeId");
        }
        return -1;
    }

    /**
     * Closes the file but not stm, which the caller owns. Returns false on any IOException, and a
     * partially written file is left in place.
     */
    public static boolean writeStreamToFile(InputStream stm, File file) {
        try {
            // Creates the file or truncates an existing one; if opening fails, the catch returns
            // false before anything is copied.
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 4096-byte chunks, writing only the n bytes actually read, so a short
                // final read adds no stale buffer bytes.
                byte[] buf = new byte[0x1000];
                int n;
                // Uses >= 0 so a zero-length read keeps looping; only -1 ends the copy.
                while ((n = stm.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                // Runs whether the copy finished or threw, so the file handle is released before a
                // read or write IOException reaches the catch.
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * False when the file is absent, delete fails, or a SecurityException is raised.
     */
    public static boolean deleteFile(File file) {
        try {
            // Checking first makes a missing file return false without calling delete; exists()
            // itself can also raise the SecurityException caught below.
            if (file.exists()) {
                return file.delete();
            }
        } catch (SecurityException e) {
            Log.d("FileUtils", "error deleting file", e);
        }

        return false;
    }
}
