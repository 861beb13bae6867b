/*
 * Builds a list of candidate storage root directories and stores it in storageDirs.
 * initStorageDirs starts from environment variables (the emulated storage target or
 * EXTERNAL_STORAGE, plus any SECONDARY_STORAGE entries). It then may swap the whole list for roots
 * derived from Context.getExternalFilesDirs on KitKat and later, or from the vold mount
 * configuration when only one directory was found. A replacement list is taken only when it holds
 * more entries than the current one, and the vold path reports a pair with the phone storage ahead
 * of a secondary location.
 */
package com.valreVel.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public final class StorageUtils {
    
    /**
     * Result of initStorageDirs; null until that method has run.
     */
    private static File[] storageDirs = null;
    private static String storageRoot = null;
    
    /**
     * Each call rebuilds the list from scratch and overwrites storageDirs.
     */
    public static void initStorageDirs(Context ctx) {
        // find the list of possible storage directories
        ArrayList<File> dirs = new ArrayList<File>();
        String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        String rawExternalStorage;

        if (!TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            String multiuserID = "";
            // On SDK 17 and up, with external storage at /storage/emulated/0 the last segment "0"
            // parses as an int, so the entry becomes EMULATED_STORAGE_TARGET/0; a non-numeric
            // segment leaves the target path itself.
            if (Build.VERSION.SDK_INT >= 17) {
                // use the multiuser id if the last path segment is numeric
                String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String[] segments = externalStoragePath.split(File.separator);
                String id = segments[segments.length - 1];
                boolean isInt = true;
                try {
                    Integer.valueOf(id);
                } catch (NumberFormatException nfe) {
                    isInt = false;
                }
                if (isInt) {
                    multiuserID = id;
                }
            }
            if (TextUtils.isEmpty(multiuserID)) {
                dirs.add(new File(rawEmulatedStorageTarget));
            } else {
                dirs.add(new File(rawEmulatedStorageTarget + File.separator + multiuserID));
            }
        } else {
            // no emulated storage: use EXTERNAL_STORAGE
            rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
            // A missing variable falls back to a fixed path, so this branch always adds exactly
            // one entry.
            if (TextUtils.isEmpty(rawExternalStorage)) {
                Log.w("PathUtils", "EXTERNAL_STORAGE undefined; falling back to default");
                rawExternalStorage = "/storage/sdcard0";
            }
            dirs.add(new File(rawExternalStorage));
        }
        
        // add any secondary storage locations
        String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(rawSecondaryStorage)) {
            // Entries are separated by File.pathSeparator, ":" on Android, so "/a:/b" adds two
            // directories.
            for (String storage : rawSecondaryStorage.split(File.pathSeparator)) {
                dirs.add(new File(storage));
            }
        }
        
        // on KitKat and later, derive the storage roots from the part of each
        // getExternalFilesDirs() path before /Android/data/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] externalFilesDirs;
            try {
                externalFilesDirs = ctx.getExternalFilesDirs(null);
            } catch (Exception e) {
                Log.e("PathUtils", "getExternalFilesDirs error", e);
                externalFilesDirs = null;
            }
            // Only used when more than one directory is reported; a single one could not outnumber
            // the list already built.
            if (externalFilesDirs != null && externalFilesDirs.length > 1) {
                ArrayList<File> kdirs = new ArrayList<File>();
                
                for (File dir : externalFilesDirs) {
                    if (dir == null) {
                        continue;
                    }
                    String path = dir.getPath();
                    if (path == null) {
                        continue;
                    }
                    Log.d("PathUtils", "KitKat externalFilesDir: " + path);
                    // For /storage/emulated/0/Android/data/pkg/files the root kept is
                    // /storage/emulated/0; paths without that segment are skipped.
                    int x = path.indexOf("/Android/data/");
                    if (x != -1) {
                        String p = path.substring(0, x);
                        kdirs.add(new File(p));
                    }
                }
                // Strictly more entries are required, so on a tie the environment-derived list is
                // kept.
                if (kdirs.size() > dirs.size()) {
                    dirs = kdirs;
                }
            }
        }
        
        // Vold parsing runs only when exactly one directory is known; it returns either null or
        // exactly two entries.
        if (dirs.size() == 1) {
            // try to find other dirs
            ArrayList<File> vdirs = findVoldStorageDirs();
            if (vdirs != null && vdirs.size() > dirs.size()) {
                dirs = vdirs;
            }
        }

        storageDirs = dirs.toArray(new File[dirs.size()]);
    }
    
    /*
     * reads the mount points listed in the vold configuration
     */
    private static ArrayList<File> findVoldStorageDirs() {
        ArrayList<File> results = null;
        
        // vold.fstab is tried first and vold.conf only when it is absent; with neither file there
        // is nothing to parse.
        File vold_fstab = new File("/etc/vold.fstab");
        if (!vold_fstab.exists()) {
            vold_fstab = new File("/etc/vold.conf");
            if (!vold_fstab.exists()) {
                return null;
            }
        }
        
        ArrayList<String> mount_points = new ArrayList<String>();
        FileReader fstab_reader = null;
        try {
            fstab_reader = new FileReader(vold_fstab);
            BufferedReader fstab = new BufferedReader(fstab_reader);  
            String line;  
            // Each line is split on whitespace; a dev_mount line contributes its third token up to
            // the first colon, a mount_point line its second token, and all other lines, including
            // blank ones whose first token is empty, are ignored.
            while ((line = fstab.readLine()) != null) {
                line = line.trim();
                String[] toks = line.split("\\s+");
                if (toks[0].equals("dev_mount")) {
                    if (toks.length > 2) {
                        String[] parts = toks[2].split(":");
                        mount_points.add(parts[0]);
                    }
                } else if (toks[0].equals("mount_point")) {
                    if (toks.length > 1) {
                        mount_points.add(toks[1]);
                    }
                }
            }
        } catch (Exception e) {
            // A read error is logged and the mount points collected so far are still used.
            Log.e("PathUtils", "error reading vold", e);
        } finally {
            if (fstab_reader != null) {
                try { fstab_reader.close(); } catch (Exception e) { }
            }
        }

        // With fewer than two mount points, a readable /mnt/sdcard not yet listed is added and
        // processing goes on; otherwise no second storage can be reported.
        if (mount_points.size() <= 1) {
            if (!mount_points.contains("/mnt/sdcard")) {
                // if we haven't found at least 2 mount points, and do not contain /mnt/sdcard,
                // check to see if /mnt/sdcard is readable.  if so, partial credit.
                if (isReadableDir("/mnt/sdcard")) {
                    mount_points.add("/mnt/sdcard");
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        
        results = new ArrayList<File>();

        // known mount point layouts
        if (mount_points.contains("/sdcard/sd")) {
            // Known layouts are checked in this order and the first match wins, each yielding a
            // fixed pair of directories in the order added.
            results.add(new File("/sdcard"));
            results.add(new File("/sdcard/sd"));
        }
        
        else if (mount_points.contains("/mnt/emmc")) {
            results.add(new File("/mnt/emmc"));
            results.add(new File("/mnt/sdcard"));
        }
        
        else if (mount_points.contains("/mnt/sdcard/_ExternalSD")) {
            results.add(new File("/mnt/sdcard"));
            results.add(new File("/mnt/sdcard/_ExternalSD"));
        }
        
        else if (mount_points.contains("/mnt/sdcard/external_sd")) {
            results.add(new File("/mnt/sdcard"));
            results.add(new File("/mnt/sdcard/external_sd"));
        }
        
        else if (mount_points.contains("/mnt/sdcard-ext")) {
            results.add(new File("/mnt/sdcard"));
            results.add(new File("/mnt/sdcard-ext"));
        }
        
        else if (mount_points.contains("/Removable/MicroSD")) {
            results.add(new File("/mnt/sdcard"));
            results.add(new File("/Removable/MicroSD"));
        }
        
        else if (mount_points.contains("/mnt/sdcard/extStorages/SdCard")) {
            results.add(new File("/mnt/sdcard"));
            results.add(new File("/mnt/sdcard/extStorages/SdCard"));
        }
        
        else if (mount_points.contains("/mnt/sdcard_ext")) {
            results.add(new File("/mnt/sdcard"));
            results.add(new File("/mnt/sdcard_ext"));
        }

        // default case for all other devices
        else {
            
            // Compares volume ids from FileUtils.getFatVolumeId: a mount point with id -1 is
            // skipped, one whose id equals the external storage directory's is taken as that same
            // volume, and the first with a different id becomes the second entry.
            String phoneStorage = Environment.getExternalStorageDirectory().getPath();
            int phoneStorageDev = FileUtils.getFatVolumeId(phoneStorage);
            boolean found = false;
            
            for (String check_mp : mount_points) {
                int check_dev = FileUtils.getFatVolumeId(check_mp);
                if (check_dev == -1) {
                    // don't know
                } else {
                    if (check_dev == phoneStorageDev) {
                        // nope, this one is the phone's memory
                    } else {
                        found = true;

                        // primary at index 0
                        results.add(new File(phoneStorage));

                        // secondary card at index 1
                        results.add(new File(check_mp));
                        break;
                    }
                }
            }

            // No mount point with a distinct known id means no secondary storage was identified.
            if (!found) {
                return null;
            }
        }
        
        return results;
    }

    /**
     * True only when the path exists and this process can read it.
     */
    public static boolean isReadableDir(String path) {
        File f = new File(path);
        return f.exists() && f.canRead();
    }

}
