/*
 * Network helpers that download a URL into a file and report whether any network is active.
 * Download failures are logged and turned into false instead of being thrown.
 */
package com.valreVel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public final class NetUtils {

    /**
     * Returns whatever FileUtils.writeStreamToFile reports; the input stream is closed whether or
     * not the write succeeded.
     */
    public static boolean downloadFile(URL url, File file) {
        boolean rc = false;
        InputStream in = null; 
        try {
            in = url.openConnection().getInputStream();
            rc = FileUtils.writeStreamToFile(in, file);
        } catch(Exception e) {
            Log.e("NetUtils", "download failed", e);
            rc = false;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) { 
            }
        }
        return rc;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conMgr = 
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only checks that an active network exists, not that it is connected.
        return conMgr.getActiveNetworkInfo() != null;
    }
}
