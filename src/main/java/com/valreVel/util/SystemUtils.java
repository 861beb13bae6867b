/*
 * Static helpers that report facts about the device and about installed packages: hardware flags
 * set once from Build at class load, system properties read through a reflected hidden getter, a
 * device identifier, install times, signer checks, launch intents, icons and version strings.
 * Several methods chain fallbacks. getSerialNumber goes from getSystemProperty to Prefs to
 * getMacAddress2 to a random UUID. getInstallTimeWithFile goes from Prefs to getFirstInstallTime
 * to getFileLastModified. isSignedByStream extracts a key and hands it to isSignedBy. Caught
 * failures come back as null, false or -1.
 */
package com.valreVel.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

public final class SystemUtils {
	/**
	 * Device flags set only by the static initializer below from Build.MANUFACTURER, Build.MODEL
	 * and Build.BRAND; they stay false on every other device.
	 */
	private static boolean isSamsungLegacy = false;
	private static boolean isSamsungSch500 = false;
	private static boolean isMotorolaMb860 = false;

	/**
	 * Reflected handle to the hidden SystemProperties.get(String); if the lookup fails it stays
	 * null and getSystemProperty returns null for every key.
	 */
	private static Method systemPropertyGetter = null;

	private static boolean isIntel = false;

	static {
		// Resolved once at class load, so each getSystemProperty call only pays for invoke.
		try {
			Class<?> SystemProperties = Class
					.forName("android.os.SystemProperties");
			systemPropertyGetter = SystemProperties.getMethod("get", String.class);
		} catch (Exception e) {
			Log.e("SystemUtils", "failed to get get method", e);
		}

		// Model names are compared ignoring case and only under a Samsung manufacturer, so the
		// same model string from another maker sets nothing.
		if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
			if (Build.MODEL.equalsIgnoreCase("SCH-I500")) {
				isSamsungSch500 = true;
			}
			
			if (Build.MODEL.equalsIgnoreCase("SGH-T959")
					|| Build.MODEL.equalsIgnoreCase("SGH-T959V")
					|| Build.MODEL.equalsIgnoreCase("SGH-I897")
					|| Build.MODEL.equalsIgnoreCase("SCH-I500")
					|| Build.MODEL.equalsIgnoreCase("SPH-D700")
					|| Build.MODEL.equalsIgnoreCase("SCH-I500")
					|| Build.MODEL.equalsIgnoreCase("I9000")
					|| Build.MODEL.equalsIgnoreCase("SGH-T759")) {
				isSamsungLegacy = true;
			}
		}

		if (Build.MANUFACTURER.equalsIgnoreCase("motorola") && 
			Build.MODEL.equalsIgnoreCase("MB860")) {
			isMotorolaMb860 = true;
		}
		
		isIntel = Build.BRAND.equalsIgnoreCase("Intel") ||
				Build.MANUFACTURER.equalsIgnoreCase("Intel");
	}
	
	/**
	 * Returns the property value, or null when the reflected getter is missing or the call throws.
	 */
	public static String getSystemProperty(String key) {
		try {
			if(systemPropertyGetter != null)
				return (String)systemPropertyGetter.invoke(null, key);
		} catch (Exception e) {
			Log.e("SystemUtils", "failed to get property", e);
		}
		return null;
	}

	public static String getMacAddress2(Context context) {
		try {
			WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = manager.getConnectionInfo();
			// A missing Wi-Fi service, connection info or address lands in the catch and yields
			// null; on success the colons are stripped, leaving only the hex digits.
			return wifiInfo.getMacAddress().replaceAll(":", "");
		}
		catch (Exception e) {}
		return null;
	}

	/**
	 * Takes the first usable identifier: a non-blank ro.serialno, a stored SerialNumber value, the
	 * colon-free Wi-Fi MAC, then a random UUID. Only the UUID is written back under SerialNumber,
	 * so a MAC result is recomputed on each call, while a generated UUID is found at the second
	 * step later.
	 */
	public static String getSerialNumber(Context context) {
		String serialNo = getSystemProperty("ro.serialno");
		if (serialNo == null || serialNo.trim().length() == 0) {
			serialNo = Prefs.getCachedString(context, "SerialNumber", null);
			if (serialNo == null) {
				serialNo = getMacAddress2(context);
			}
			if (serialNo == null) {
				serialNo = UUID.randomUUID().toString();
				Prefs.putString(context, "SerialNumber", serialNo);
			}
		}
		return serialNo;
	}

	/**
	 * Tests the FLAG_DEBUGGABLE bit of this app's own ApplicationInfo; a missing package is logged
	 * and reported as false.
	 */
	public static boolean isDebuggable(Context context) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo appInfo;
		try {
			appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
			return (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (NameNotFoundException e) {
			Log.e("SystemUtils", "package not found", e);
			return false;
		}
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean installed = false;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			installed = (info != null);
		}
		catch (NameNotFoundException unfe) {
		}
		return installed;
	}

	public static Drawable getAppIcon(Context context, String packageName) {
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			if (info != null) {
				ApplicationInfo applicationInfo = info.applicationInfo;
				if (applicationInfo != null) {
					return applicationInfo.loadIcon(manager);
				}
			}
		}
		catch (NameNotFoundException nnfe) {
		}
		return null;
	}

	public static long getFirstInstallTime(Context context, String packageName) {
		// NoSuchFieldError is an Error, not an Exception, so it needs its own catch; the generic
		// catch would not see it. Either failure returns -1.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			if (info != null) {
				return info.firstInstallTime;
			}
		}
		catch (NoSuchFieldError re) {
			// only on Gingerbread and later
			Log.e("SystemUtils", "firstInstallTime not available");
		}
		catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Returns -1 when the path does not exist or File throws.
	 */
	private static long getFileLastModified(String apkPath) {
		try {
			File f = new File(apkPath);
			if (f.exists()) {
				return f.lastModified();
			}
		}
		catch (Exception e) {
			Log.e("SystemUtils", "file error", e);
		}
		return -1;
	}

	/**
	 * With no APK path, the only fallback after firstInstallTime is the current time.
	 */
	public static long getInstallTime(Context context) {
		return getInstallTimeWithFile(context, null);
	}
	
	/**
	 * A stored -1 means no time yet. The first call tries firstInstallTime, then the APK
	 * modification time, and replaces a missing, zero or future value with now before storing it.
	 */
	public static long getInstallTimeWithFile(Context context, String apkPath) {
		long time = Prefs.getCachedLong(context, "InstallTime", -1);
		if (time == -1) {
			String packageName = context.getPackageName();
			time = getFirstInstallTime(context, packageName);
			if (time == -1) {
				if (apkPath != null) {
					time = getFileLastModified(apkPath);
				}

				long now = System.currentTimeMillis();
				if (time <= 0 || time > now) {
					time = now;
				}
			}
			Prefs.putLong(context, "InstallTime", time);
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && apkPath != null) {
			// pre-Gingerbread has no firstInstallTime, so check the file
			// time every time and keep the earlier one
			long lastModifiedTime = getFileLastModified(apkPath);
			// Only an earlier positive file time replaces the stored one: stored 5000 with an APK
			// time of 4000 stores 4000, while 6000 or 0 keeps 5000.
			if (lastModifiedTime != time && lastModifiedTime > 0 && lastModifiedTime < time) {
				time = lastModifiedTime;
				Prefs.putLong(context, "InstallTime", time);
			}
		}
	    return time;
	}

	/**
	 * Parses the package's first signature as an X.509 certificate and passes it to
	 * CertVerifier.verify; true means verify returned normally, while an unknown package or any
	 * exception gives false.
	 */
	public static boolean isSignedBy(Context context, String packageName, PublicKey publicKey) {
		PackageManager manager = context.getPackageManager();

		PackageInfo pi;
		try {
			pi = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (NameNotFoundException e1) {
			return false;
		}

		InputStream is = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X509");
            is = new ByteArrayInputStream(pi.signatures[0].toByteArray());
            X509Certificate cert = (X509Certificate) cf
                .generateCertificate(is);
            CertVerifier.verify(cert, publicKey);
			return true;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reads one certificate from is and checks its public key through isSignedBy; is is not closed
	 * here, so the caller keeps ownership of it.
	 */
	public static boolean isSignedByStream(Context context, String packageName, InputStream is) {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			X509Certificate cert = (X509Certificate) cf
					.generateCertificate(is);
			PublicKey key = cert.getPublicKey();
			return isSignedBy(context, packageName, key);
		}
		catch (Exception e) {
		}
		return false;
	}

	public static Intent getLaunchIntent(Context context, String packageName) {
		Intent intent = null;
		try {
			intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		} catch (Exception e) {
			Log.e("SystemUtils", "getLaunchIntent error", e);
		}
		return intent;
	}

	/**
	 * Returns versionName, optionally followed by the toStringResID string in parentheses, with
	 * dev when that string is empty: 1.2 and 345 give "1.2 (345)". A non-positive id skips the
	 * suffix. A throwing resource lookup leaves the bare versionName, and a failed package lookup
	 * leaves null.
	 */
	public static String getAppVersion(Context context,int toStringResID) {
		String version=null;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = packageInfo.versionName;

			if (toStringResID > 0) {
				String build = context.getResources().getString(toStringResID);
				version = String.format("%s (%s)", version, TextUtils.isEmpty(build) ? "dev" : build);
			}

		} catch (NameNotFoundException e) {
			Log.e("SystemUtils", "package not found", e);
		} catch (Exception e) {
			Log.e("SystemUtils", "error getting app version", e);
		}
		return version;
	}

	static int[] slots = new int[16];
	static final long maxMemory = Runtime.getRuntime().maxMemory();

	static {
		for (int i = 0; i < 16; i++) {
			slots[i] = 0;
		}
	}

	/**
	 * The divisions run on long values before the double conversion, so a 200 MiB heap gives 12.0
	 * rather than 12.5.
	 */
	static final double  maxMemoryMb = maxMemory / 16 / (1024 * 1024);
	static int pendingCount = 0;

	private static volatile Boolean cachedValue = null;

}
