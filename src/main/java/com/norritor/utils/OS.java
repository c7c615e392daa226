package com.norritor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.norritor.bean.json.report.ScreenSizeBean;

import java.util.UUID;

/**
 * Device and app facts sent with the start and statistics requests. init caches what needs a
 * context; the login token and the first-start flag live in the preferences.
 */
public class OS {

	/** Distribution channel; a constant, so it is known before init. */
	private static final String	DTU			= "official";

	private static Context			sContext;
	private static String			sDeviceCode	= "";
	private static String			sAppVersion	= "";
	private static boolean			sIsFirst;
	private static int				sWidth;
	private static int				sHeight;

	public static void init(Context context) {
		Context app = context.getApplicationContext();
		// The first init of this application records the first start; the flag read before that
		// holds for the whole run.
		if (app != sContext) {
			sContext = app;
			sIsFirst = (Boolean) SharedPreferencesUtils.getParam(app, "is_first", true);
			SharedPreferencesUtils.setParam(app, "is_first", false);
			sDeviceCode = readDeviceCode(app);
			try {
				sAppVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				LogUtils.e("OS.init: " + e.getMessage());
			}
		}
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		sWidth = dm.widthPixels;
		sHeight = dm.heightPixels;
	}

	/** ANDROID_ID, or an id made once for this install when the system gives none. */
	private static String readDeviceCode(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			id = (String) SharedPreferencesUtils.getParam(context, "device_code", "");
			if (TextUtils.isEmpty(id)) {
				id = UUID.randomUUID().toString().replace("-", "");
				SharedPreferencesUtils.setParam(context, "device_code", id);
			}
		}
		return id;
	}

	public static String deviceCode() {
		return sDeviceCode;
	}

	public static String getDeviceCode() {
		return sDeviceCode;
	}

	public static String getDeviceInfo() {
		return Build.BRAND + " " + Build.MODEL;
	}

	/** The manifest's versionName, "a.b.c". */
	public static String getAppVersion() {
		return sAppVersion;
	}

	public static String getOSName() {
		return "android";
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDtu() {
		return DTU;
	}

	/** True during the run of the app's first start. */
	public static boolean getIsFirst() {
		return sIsFirst;
	}

	/** "wifi", "mobile" and so on, "none" without a connection. */
	public static String getNetwork() {
		ConnectivityManager cm = (ConnectivityManager) sContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/** The mobile carrier's name, "" without one. */
	public static String getMobile() {
		TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
		String name = tm.getNetworkOperatorName();
		return name == null ? "" : name;
	}

	/** The login token, "0" when none. */
	public static String getToken(Context context) {
		return (String) SharedPreferencesUtils.getParam(context, "token", "0");
	}

	/** "0" (or null) forgets the token. */
	public static void setToken(Context context, String token) {
		SharedPreferencesUtils.setParam(context, "token", "0".equals(token) ? null : token);
	}

	public static ScreenSizeBean getDeviceSize() {
		return new ScreenSizeBean(sHeight, sWidth);
	}

	/** Last known {lat, lng}; {0, 0} when unknown or not permitted. */
	public static double[] getLocation() {
		double[] loc = { 0, 0 };
		if (sContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| sContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationManager lm = (LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null) {
					loc[0] = l.getLatitude();
					loc[1] = l.getLongitude();
					break;
				}
			}
		}
		return loc;
	}

	/** True unless the context is an activity whose window is showing. */
	public static boolean isBackground(Context context) {
		if (!(context instanceof Activity)) {
			return true;
		}
		Activity activity = (Activity) context;
		return activity.isFinishing() || activity.getWindow() == null
				|| !activity.getWindow().getDecorView().isShown();
	}
}
