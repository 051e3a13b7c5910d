/*
 * Gives the rest of the library one shared view of app and device facts. These are manifest
 * meta-data properties read once at construction, the app label, launch intent and version name,
 * the Android ID, the advertising ID and the stored push token. get() returns a single static
 * instance bound to the Context from its first call. Some values appear only after explicit calls:
 * preloadAdvertisingId fills the advertising fields on a background thread. The update check reads
 * the install flag, so checkFirstRunAfterInstall must run before checkFirstRunAfterUpdate.
 */
package com.belbeza.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

public class ContextUtils {
	private final String TAG = "Belbeza ContextUtils";
	private final Bundle properties;
	private final Context context;
	private static ContextUtils instance;

	/**
	 * These stay empty and "disabled" until the preloadAdvertisingId thread sets them, so read
	 * them after the listener fires.
	 */
	private String advertisingId = "";
	private boolean advertisingIdDisabled = true;
	private boolean isFirstRunAfterInstall;
	private boolean isFirstRunAfterUpdate;

	public ContextUtils(Context context) {
		this.context = context;
		properties = readProperties();
	}

	public static ContextUtils get(Context context) {
		// Once the instance exists, the argument is ignored and the first caller's Context serves
		// every later caller.
		if (instance == null) {
			instance = new ContextUtils(context);
		}
		return instance;
	}

	public Bundle getProperties() {
		return properties;
	}

	public String getProperty(String name) {
		Object prop = properties.get(name);
		// A value of any type is turned into a string and trimmed, so an integer meta-data value
		// 42 gives "42". A missing key gives null.
		return prop == null ? null : String.valueOf(prop).trim();
	}
	
	public boolean getBooleanProperty(String name) {
		// Bundle.getBoolean returns false for a missing key or a non-boolean value.
		return properties.getBoolean(name);
	}

	public String getRequiredProperty(String name) {
		return getProperty(name);
	}

	/**
	 * Returns null when the package cannot be found or declares no meta-data.
	 */
	private Bundle readProperties() {
		Bundle metaData = null;
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		try {
			ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			metaData = info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, e.toString());
			Log.d(TAG, "Properties do not exist");
		}
		return metaData;
	}

	public String getLegacyDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getDeviceId() {
		String secureAndroidId = getLegacyDeviceId();
		String pureIdValue = getIMEI();
		if (pureIdValue == null) {
			pureIdValue = Build.SERIAL;
		}
		return secureAndroidId;
	}

	/**
	 * Loads the Google Play services AdvertisingIdClient by reflection, so a missing class ends in
	 * the catch below and leaves the defaults in place. onFinished runs on the worker thread after
	 * success or after any caught failure.
	 */
	public void preloadAdvertisingId(final AdvertisingIdListener listener) {
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					@SuppressWarnings("rawtypes")
					Class c = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

					@SuppressWarnings("unchecked")
					Method getAdInfo = c.getDeclaredMethod("getAdvertisingIdInfo", Context.class);

					Object adInfo = getAdInfo.invoke(null, context);

					if (adInfo != null) {
						Class<?> adInfoClass = adInfo.getClass();

						// get advertising id
						Method getId = adInfoClass.getDeclaredMethod("getId");
						advertisingId = (String) getId.invoke(adInfo);

						// get if advertising id is enabled or disabled
						Method isLimitAdTrackingEnabled = adInfoClass.getDeclaredMethod("isLimitAdTrackingEnabled");
						// When limit ad tracking is on, the ID is marked disabled, so
						// isAdvertisingIdEnabled returns false.
						advertisingIdDisabled = (Boolean) isLimitAdTrackingEnabled.invoke(adInfo);

						Log.d(TAG, "advertisingId: " + advertisingId);
						Log.d(TAG, "advertisingIdDisabled " + advertisingIdDisabled);
					}
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Illegal Argument Exception. Cannot retrive Advertising Id. " + e);
				} catch (Throwable e) {
					Log.d(TAG, "Cannot retrive Advertising Id. " + e);
				}
				listener.onFinished();
			}
		});
		thr.start();
	}

	public String getAdvertisingId() {
		return advertisingId;
	}

	public boolean isAdvertisingIdEnabled() {
		return !advertisingIdDisabled;
	}

	public interface AdvertisingIdListener {
		void onFinished();
	}

	/**
	 * Returns null if the package lookup fails.
	 */
	public String getInstallVersion() {
		PackageManager manager = context.getPackageManager(); 
		String name = context.getPackageName();
		String rv = null;
		try { 
		    PackageInfo info = manager.getPackageInfo(name, 0);
		    rv = info.versionName; 
		} catch (PackageManager.NameNotFoundException e) { 
		}
		return rv;
	}
	
	/**
	 * Any exception, for example a SecurityException without the phone-state permission, is logged
	 * and yields null.
	 */
	public String getIMEI() {
		String rv = null;
		try{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			rv = tm.getDeviceId();
		} catch (Exception e) {
			Log.d(TAG, "Error trying to obtain IMEI. " + e.getMessage());
		}
		return rv;
	}

	public String getAppID() {
		return getRequiredProperty("SGNAppID");
	}

	public String getApplicationName(){
		// If labelRes is 0 there is no label resource, and getString throws
		// Resources.NotFoundException.
		int stringId = context.getApplicationInfo().labelRes;
		return context.getString(stringId);

	}

	public String getProperty(String name, String dflt) {
		String rv = getProperty(name);
		if (rv == null) {
			return dflt;
		} else {
			return rv;
		}
	}

	/**
	 * dflt is a drawable name, not an ID. The result is 0 if no drawable with the resolved name
	 * exists.
	 */
	public int getDrawable(String name, String dflt) {
		String val = getProperty(name, dflt);
		return context.getResources().getIdentifier(val, "drawable", context.getPackageName());
	}

	public Intent getLaunchIntent() {
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/**
	 * Reads the ID that PushMessagesHandler.register stores, and returns null before any
	 * registration.
	 */
	public String getDeviceToken() {
		SharedPreferences pref = context.getSharedPreferences("GCMInfo", Context.MODE_PRIVATE);
		return pref.getString("id", null);
	}
	
	public void checkFirstRunAfterInstall(){
		//Is really this the first run after install (not update)?
		SharedPreferences preferences = context.getSharedPreferences("GCMInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The key is written on the first call and never removed here, so only the first call
		// since the app data was created sees it missing.
		isFirstRunAfterInstall = !preferences.contains("isFirstRunAfterInstall");
		editor.putBoolean("isFirstRunAfterInstall", isFirstRunAfterInstall);
		editor.apply();
	}
	
	public void checkFirstRunAfterUpdate(){
		//Is really this the first run after update?
		SharedPreferences preferences = context.getSharedPreferences("GCMInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		String versionName = getInstallVersion();
		// For example, a stored "1.0", a current "1.1" and a false install flag give true. On a
		// fresh install there is no stored name, so the result is false. The install flag comes
		// from the field set earlier in this process.
		isFirstRunAfterUpdate = preferences.contains("lastVersionName") && !versionName.equalsIgnoreCase(preferences.getString("lastVersionName", "")) && !isFirstRunAfterInstall;
		editor.putString("lastVersionName", versionName);
		editor.apply();
	}

	public boolean isFirstRunAfterInstall(){
		return isFirstRunAfterInstall;
	}
	
	public boolean isFirstRunAfterUpdate() {
		return isFirstRunAfterUpdate;
	}
}
