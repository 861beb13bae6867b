/*
 * Decides when an app update has just been installed, shows release notes read from assets,
 * prompts once for a store rating, checks the app signature against an embedded byte table, and
 * reads a few stored flags. Everything persistent goes through Prefs under fixed keys.
 * isNewVersion and showReleaseNotes share the "AppVersion" key: isNewVersion only compares against
 * it, except on first run, and showReleaseNotes writes the current version. A caller therefore
 * checks isNewVersion first and then calls showReleaseNotes, so the next check returns false. The
 * embedded bytes are decoded once, when the class loads, before any method can read them.
 */
package com.valreVel.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import com.valreVel.alarmClock.R;
import com.valreVel.dialog.AlertDialogFragment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Holds only static helpers; the nested dialog class is the one type meant to be instantiated.
 */
public class AppVersionUtils {

    /**
     * Returns true when the running version is newer than the one stored under "AppVersion", or on
     * first run when the install is more than half a day old. Outside the first-run branch it
     * never writes the key; showReleaseNotes stores the version.
     */
    public static boolean isNewVersion(Context context) {
        boolean rc = false;
        // With no version string available, nothing is stored and the result stays false.
        String newVersion = SystemUtils.getAppVersion(context, -1);
        if (newVersion != null) {
            String oldVersion = Prefs.readString(context, "AppVersion", null);
            // No stored version means first launch of any build that uses this key, which may be a
            // fresh install or an update from a build that never wrote it.
            if (oldVersion == null) {
                // save new version info in persistent storage
                Prefs.putString(context, "AppVersion", newVersion);
                // see if the app is just installed
                long upd = System.currentTimeMillis() - SystemUtils.getInstallTime(context);
                // Twelve hours is 12*60*60*1000 = 43,200,000 ms, so an app installed 50,000,000 ms
                // ago counts as updated, and one installed 1,000,000 ms ago counts as new.
                rc = upd > 12*60*60*1000; // consider update if installed for a half-day
            } else if (TitleUtils.NaturalComparator.compareNatural(newVersion, oldVersion) >= 1) {
                // Reached when the natural comparison of the current version against the stored
                // one gives 1 or more; a comparison result of 0 or less leaves false.
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Reads the asset named after the current version, stores that version as seen, and shows a
     * dialog only if the asset could be read. appName is a string resource id that is inserted
     * into the dialog prefix.
     */
    public static void showReleaseNotes(Context context, android.support.v4.app.FragmentManager fragmentManager, int appName) {
        String version = SystemUtils.getAppVersion(context, -1);
        if (version != null) {
            Resources res = context.getResources();
            String notes = null;
            InputStream in = null; 
            try {
                // For version "2.1" the asset path is release_notes/2.1; a missing asset throws,
                // which the catch turns into no dialog.
                AssetManager aMgr = res.getAssets();
                in = aMgr.open("release_notes/" + version);
                // The buffer is sized by available() and reused for each read, so a stream that
                // delivers more than that still ends up fully appended across iterations.
                byte[] bytes = new byte[in.available()];
                StringBuilder sb = new StringBuilder();
                int n;
                // stop on end of stream, or at once if the buffer is empty
                while ((n = in.read(bytes)) > 0) {
                    // Bytes are turned into text with the platform default charset.
                    sb.append(new String(bytes, 0, n));
                }
                notes = sb.toString();
            } catch(Exception e) {
                // ok, no release notes for this version
            } finally {
                try {
                    if (in != null)
                        in.close();
                } catch (Exception ee) {
                }
            }
            // The version is saved even when no notes exist, so the update is marked as handled
            // either way.
            Prefs.putString(context, "AppVersion", version);
            // notes stays null only when opening or reading failed; an asset that reads as empty
            // gives an empty string, and the dialog still appears with just the prefix.
            if (notes != null) {
                // The message is the formatted prefix (app name and version), two HTML line
                // breaks, then the raw notes, all parsed as HTML together.
                Spanned html = Html.fromHtml(res.getString(R.string.release_notes_prefix,
                            res.getString(appName),
                            version) + "<br><br>" + notes);
                AlertDialogFragment dialog = new AlertDialogFragment();

                dialog.setType(0)
                    .setIcon(R.drawable.ic_update)
                    .setTitleId(R.string.update_installed)
                    .setMessage(html)
                    .setMessageLineSpacing(1.1f)
                    .setPositiveButtonId(R.string.sweet);

                dialog.show(fragmentManager, "ReleaseNotesDialog");
           }
        }
    }

    /**
     * True until showRatingDialog has run once, since nothing else in this code writes the flag.
     */
    public static boolean shouldPromptRating(Context context) {
        return !Prefs.readBoolean(context, "PromptedRating", false);
    }

    public static void showRatingDialog(Context context, android.support.v4.app.FragmentManager fragmentManager) {
        AlertDialogFragment dialog = new RateAppDialog();
        dialog.setType(0)
            .setTitleId(R.string.rate_app)
            .setMessageId(R.string.rate_app_message)
            .setPositiveButtonId(R.string.open_play_store)
            .setNegativeButtonId(R.string.cancel);

        dialog.show(fragmentManager, "RatingDialog");

        // Setting the flag right after showing means the prompt appears at most once, whether the
        // user rates or cancels.
        Prefs.putBoolean(context, "PromptedRating", true);
    }

    /**
     * Wraps the decoded table in a stream and lets SystemUtils compare it against this package's
     * signature; the stream is closed even if that call throws.
     */
    public static boolean isSignatureValid(Context context) {
        ByteArrayInputStream in = new ByteArrayInputStream(dataBytes);
        try {
            return SystemUtils.isSignedByStream(context, context.getPackageName(), in);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public static boolean isFontChoiceUnderlined(Context context) {
        return Prefs.getCachedBoolean(context, "UnderlineFontChoice", false);
    }

    /**
     * Only whether a value exists matters; any stored string, even an empty one, gives true.
     */
    public static boolean hasTicksPerMinute(Context context) {
        return Prefs.getCachedString(context, "TicksPerMinute", null) != null;
    }

    /**
     * Returns 0 when no tick event has been recorded.
     */
    public static long getLastTickEvent(Context context) {
        return Prefs.getCachedLong(context, "LastTickEvent", 0L);
    }

    /**
     * Rating dialog whose positive button opens this app's store page.
     */
    public static class RateAppDialog extends AlertDialogFragment {
        @Override
        protected void notifyPositive() {
            // getActivity() returns null once the fragment is detached.
            Activity act = getActivity();
            // Nothing is launched when getActivity() gives null.
            if (act != null) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(String.format("market://details?id=%s", act.getPackageName())));
                // The store page opens in its own task and is cleared from this task if the task
                // is reset.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                try {
                    act.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // no store app to open the page
                }
            }
        }
    }

    /**
     * Stored encoded; the static block below rewrites it in place. This array initializer appears
     * before that block in the source, so it runs first and the loop always sees the filled array.
     */
    private static byte dataBytes[] =
    {45, 44, 45, 44, 33, 83, 73, 86, 97, 127, 8, 114, 17, 51, 0, 40, -42, -24, -45, -32, -120,
            -76, -15, -36, 21, 124, 21, 91, -23, -120, -19, -121, 97, 5, 99, 2, -19, -6, -59, -74, 9, 6, 1, 51, -75, 70,
            -67, 107, -15, -85, -58, -39, 54, -23, 48, -42, 27, -27, 49, -91, 9, -64, 116, -58, 3, -46, 49, -58, 31,
            -40, 46, -94, 44, -32, 45, -13, -42, -80, -63, -96, -99, 104, -105, 86, 81, 32, 111, 6, 59, -128, 33, -107,
            -18, 23, -75, 16, 39, -124, 23, -117, -70, 4, -106, 20, -36, -68, -54, -76, 115, -32, 5, -12, -75, 34, -78,
            44, -9, 96, -114, 119, -21, 112, -49, 75, -14, 98, -23, 52, -16, 88, -44, 68, -37, 92, -50, 64, -17, 112,
            -103, 100, -111, 35, -84, 44, 94, -12, 34, -25, 41, -72, 25, -85, -63, 8, -17, 100, 78, -53, 69, -103, -18,
            43, -62, 59, 105, -74, 97, -109, -4, 54, -119, 64, 33, 100, 55, 73, 125, -71, 106, -90, -59, -128, -91, -36,
            -96, -3, -114, -39, -96, -15, -89, -78, -111, -26, -111, -77, -11, -24, -81, -42, -47, -56, -79, -23, 70,
            -111, 118, -45, 100, 89, 22, 101, -35, 34, -34, 22, -74, -121, -70, -112, 23, 21, 110, 2, -48, -109, -116,
            -91, 1, 7, 31, 51, 59, -77, 124, -85, -29, -108, -124, -20, 34, 48, 7, 36, 91, 104, 120, 103, 73, 64, 92,
            84, 115, 117, 111, 99, 51, 87, 105, 99, 75, 71, 89, 117, 26, 93, 82, 85, 16, 36, 57, 44, -45, -16, -41, -30,
            -113, -128, -101, -94, 113, 51, 11, 21, -11, -124, -18, -53, 97, 19, 121, 25, -11, -122, -103, -70, 43, 28,
            113, 1, -82, 100, -74, 74, -46, -46, -26, -120, 30, -10, 42, -127, 60, -93, 52, -21, 32, -62, 113, -21, 34,
            -77, 112, -10, 4, -7, 47, -33, 37, -27, 41, -58, -39, -75, -35, -46, -99, 101, -73, 88, 81, 53, 89, 66, 47,
            -71, 27, -97, -87, 59, -121, 54, 106, -113, 10, -124, -36, 28, -88, 54, -15, -68, -52, -76, 7, -10, 94, -30,
            -78, 18, -76, 36, -16, 124, -3, 90, -33, 80, -87, 68, -63, 67, -20, 76, -61, 87, -42, 76, -12, 84, -10, 80,
            -6, 115, -49, 127, -126, 35, -107, 6, 68, -30, 123, -17, 52, -109, 27, -99, -43, 51, -117, 27, 81, -96, 115,
            -124, -40, 75, -26, 43, 109, -124, 110, -74, -122, 39, -118, 48, 23, 117, 48, 119, 126, -119, 82, -120, -66,
            -10, -97, -36, -98, -28, -127, -93, -88, -5, -99, -77, -8, -7, -119, -59, -115, -12, -114, -10, -90, -25,
            -86, -16, 123, -75, 82, -45, 2, 87, 52, 118, -42, 2, -58, 39, -86, -30, -103, -119, 42, 113, 45, 4, -82,
            -73, -22, -94, 2, 19, 26, 50, 101, -73, 56, -112, -29, -104, -63, -20, 34, 48, 7, 36, 91, 104, 120, 103, 73,
            64, 84, 84, 115, 117, 65, 91, 88, 91, 108, 99, 75, 40, 123, 115, 127, 103, 93, 85, 16, 36, 1, 44, -46, -24,
            -41, -32, -19, -92, -103, -80, 64, 28, 116, 11, -29, -8, -107, -104, 77, 57, 76, 75, -6, -103, -56, -95, 43,
            66, 25, 9, -66, 75, -75, 74, -14, -122, -37, -112, 20, -38, 21, -10, 97, -26, 104, -45, 7, -48, 1, -42, 6,
            -77, 6, -12, 22, -39, 6, -25, 9, -26, 58, -16, -50, -90, -83, -48, -119, 76, -88, 77, 120, 57, 120, 1, 27,
            -30, 41, -92, -67, 115, -35, 53, 45, -120, 41, -125, -26, 24, -122, 16, -58, -77, -17, -102, 69, -55, 95,
            -56, -73, 88, -121, 81, -2, 112, -19, 116, -34, 80, -39, 94, -57, 64, -43, 57, -63, 76, -55, 72, -50, 82,
            -21, 90, -21, 112, -7, 116, -107, 17, -100, 51, 103, -45, 96, -41, 42, -107, 10, -56, -35, 104, -41, 63, 93,
            -22, 93, -103, -51, 120, -40, 7, 7, -37, 96, -26, -85, 90, -71, 43, 54, 75, 49, 71, 120, -116, 98, -89, -87,
            -119, -71, -23, -78, -89, -22, -93, -109, -59, -17, -86, -109, -13, -102, -14, -101, -14, -128, -36, -104,
            -33, -78, -4, 94, -126, 82, -88, 104, 77, 25, 110, -86, 35, -23, 33, -94, -94, -110, -104, 35, 118, 52, 34,
            -44, -92, -86, -71, 9, 105, 102, 43, 71, -103, 123, -109, -127, -112, -13, -24, 34, 19, 25, 89, 127, 91, 95,
            26, 85, 120, 96, 94, 119, 91, 86, 46, 83, 49, 50, 112, 91, 64, 107, 100, 67, 65, 71, 67, 103, 36, 37, 50,
            -55, -59, -65, -10, -22, -119, -83, -62, 98, 55, 122, 30, -9, -73, -108, -10, 85, 49, 89, 25, -7, -78, -6,
            -37, 112, 16, 4, 53, -115, 84, -104, 105, -63, -79, -62, -116, 17, -30, 49, -58, 32, -37, 55, -62, 55, -28,
            54, -40, 43, -52, 7, -48, 117, -42, 56, -34, 4, -4, 12, -58, -57, -69, -52, -115, -30, 80, -103, 10, 77, 59,
            82, 69, 58, -73, 30, -76, -95, 3, -82, 57, 35, -79, 21, -105, -120, 34, -94, 51, -126, -109, -23, -120, 109,
            -7, 126, -53, -69, 17, -37, 81, -58, 115, -1, 127, -31, 67, -44, 35, -74, 42, -49, 69, -24, 84, -76, 86,
            -24, 122, -75, 120, -6, 2, -34, 82, -70, 89, -70, 20, 92, -37, 104, -16, 4, -122, 45, -70, -5, 31, -30, 7,
            114, -103, 23, -69, -31, 55, -26, 19, 118, -66, 3, -2, -3, 123, -71, 41, 76, 14, 50, 114, 97, -122, 118,
            -85, -77, -45, -108, -32, -22, -92, -66, -26, -94, -71, -110, -86, -70, -56, -21, -21, -74, -29, -94, -36,
            -95, -60, -94, -53, 125, -72, 121, -90, 38, 101, 8, 78, -28, 32, -7, 57, -51, -72, -96, -71, 28, 8, 33, 32,
            -107, -72, -127, -22, 71, 29, 33, 38, 65, -75, 2, -80, -27, -32, -10, -50, 68, 40, 50, 38, 104, 114, 127,
            112, 74, 68, 111, 89, 85, 88, 64, 87, 82, 49, 79, 67, 78, 72, 73, 87, 120, 86, 127, 80, 6, 2, 56, 6, -27,
            -42, -62, -112, -105, -88, -77, -109, 79, 7, 73, 38, -49, -94, -36, -84, 76, 34, 86, 12, -27, -103, -64,
            -109, 47, 63, 30, 123, -68, 114, -71, 100, -41, -123, -128, -106, 27, -43, 13, -16, 30, -63, 63, -58, 37,
            -45, 39, -19, 39, -12, 55, -45, 125, -38, 21, -2, 10, -58, 62, -64, -29, -118, -9, -103, -67, 77, -77, 87,
            115, 40, 91, 67, 8, -104, 63, -85, -87, 8, -93, 54, 45, -112, 19, -74, -81, 0, -75, 21, -34, -96, -39, -74,
            62, -28, 67, -21, -90, 52, -118, 36, -24, 124, -2, 116, -33, 80, -87, 68, -63, 66, -58, 76, -53, 80, -78,
            71, -1, 112, -37, 75, -34, 82, -59, 4, -92, 56, -128, 36, 71, -20, 82, -16, 27, -80, 109, -92, -3, 19, -64,
            28, 106, -108, 22, -121, -43, 8, -27, 27, 85, -120, 123, -28, -94, 16, -112, 63, 30, 43, 22, 91, 117, -122,
            125, -93, -56, -10, -67, -128, -115, -44, -101, -7, -119, -39, -98, -58, -7, -80, -103, -20, -76, -3, -102,
            -39, -116, -63, -117, -126, 69, -122, 69, -45, 105, 88, 51, 102, -91, 8, -59, 41, -86, -95, -102, -29, 80,
            57, 34, 5, -95, -110, -94, -90, 34, 7, 46, 16, 123, -91, 75, -63, -26, -51, -66, -59, 29, 55, 3, 3, 15, 115,
            72, 107, 79, 36, 40, 92, 86, 80, 115, 68, 103, 88, 68, 87, 93, 64, 72, 84, 95, 69, 67, 83, 103, 55, 61, 3,
            -41, -9, -59, -59, -18, -99, -90, -107, 124, 20, 85, 28, -25, -112, -29, -126, 115, 48, 103, 18, -27, -77,
            -97, -107, 25, 52, 2, 48, -90, 120, -84, 43, -23, -74, -123, -118, 31, -36, 69, -63, 2, -44, 26, -6, 38,
            -78, 18, -24, 34, -58, 22, -79, 40, -93, 32, -21, 12, -14, 93, -37, -10, -45, -90, -94, -109, 112, -109, 67,
            51, 50, 74, 8, 76, -112, 10, -120, -111, 5, -91, 12, 34, -90, 46, -105, -92, 3, -95, 20, -54, -91, -55, -75,
            117, -16, 124, -114, -6, 44, -79, 81, -5, 114, -17, 64, -33, 66, -47, 115, -73, 69, -43, 68, -62, 67, -47,
            84, -51, 80, -72, 88, -22, 112, -7, 115, -112, 15, -91, 40, 99, -114, 36, -110, 62, -96, 16, -38, -41, 27,
            -56, 20, 102, -124, 124, -111, -24, 18, -56, 23, 27, -80, 78, -31, -110, 71, -71, 54, 25, 101, 7, 100, 103,
            -21, 114, -114, -85, -24, -92, -30, -119, -55, -116, -63, -85, -74, -17, -44, -75, -54, -15, -52, -11, -34,
            -2, -7, -72, -122, -72, -7, 39, -85, 109, -74, 103, 104, 36, 84, -82, 94, -82, 40, -77, -26, -107, -124, 45,
            13, 44, 120, -74, -18, -86, -81, 4, 35, 21, 96, 120, -93, 64, -76, -46, -56, -16, -53, 55, 81, 122, 55, 12,
            64, 106, 116, 91, 73, 117, 73, 104, 106, 65, 49, 109, 72, 108, 102, 67, 64, 68, 89, 73, 26, 75, 83, 46, 86,
            12, 19, -56, -107, -35, -64, -9, -98, -101, -122, 114, 19, 95, 23, -109, -92, -55, -22, 112, 115, 110, 46,
            -51, -71, -22, -100, 13, 27, 56, 11, -75, 82, -104, 119, -45, -118, -47, -21, 23, -57, 44, -4, 59, -16, 29,
            -43, 23, -43, 22, -10, 10, -23, 114, -7, 32, -66, 34, -42, 17, -21, 36, -63, -47, -117, -89, -39, -24, 24,
            -75, 70, 110, 11, 126, 60, 18, -107, 54, -123, -87, 35, -89, 112, 80, -106, 47, -125, -100, 33, -100, 57,
            -15, -67, -70, -119, 90, -44, 64, -40, -96, 11, -98, 80, -74, 70, -50, 103, -4, 118, -24, 86, -44, 77, -61,
            84, -73, 50, -20, 48, -65, 88, -63, 123, -8, 121, -34, 26, -115, 37, -32, 84, 100, -103, 34, -8, 27, -105,
            56, -62, -63, 101, -113, 96, 97, -125, 86, -14, -23, 54, -58, 50, 26, -117, 116, -30, -101, 62, -80, 40, 62,
            116, 26, 86, 27, -48, 1, -117, -90, -69, -88, -39, -128, -42, -109, -30, -75, -55, -89, -61, -78, -77, -108,
            -15, -94, -88, -87, -55, -69, -60, -123, -10, 109, -50, 114, -54, 99, 117, 4, 111, -26, 41, -11, 66, -108,
            -127, -70, -92, 32, 46, 46, 59, -80, -82, -83, -126, 54, 5, 102, 124, 37, -36, 37, -36, -15, -17, -16, -127,
            51, 36, 34, 53, 117, 119, 117, 114, 89, 69, 93, 60, 41, 44, 41, 44, 10};

    // decode the embedded data in place
    static {
        // The mask depends only on the index: for i = 3, (3 ^ 2) = 1, times 3 is 3, halved is 1,
        // so that byte is XORed with 1.
        for (int i = 0; i < dataBytes.length; i++) {
            // The compound assignment casts the int result back to byte, so only the low 8 bits of
            // the mask take effect.
            dataBytes[i] ^= (i ^ 2) * i / 2;
        }
    }
}
