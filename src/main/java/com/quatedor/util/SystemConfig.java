package com.quatedor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * All state is static and shared by the whole process; init() must run before any of the fields
 * are read.
 */
public class SystemConfig {

	private static final String LOG_ID="SystemConfig";

	private static SharedPreferences _sharedPreferences;
	private static LocationManager _locationManager;
	private static LocationListener _locationListener;
	
	public static final long bootTime = System.currentTimeMillis();
	
	/** package info */
	public static String packageId;
	public static String packageVersionName;
	public static int packageVersionCode;
	
	/** device info */
	public static String deviceId;
	
	/** location info */
	public static Location location;
	
	/**
	 * initialization
	 * @param ctx
	 */
	public static final void init(Context ctx) {

		// reset dock mode on new init
		dockMode=null;

		// get the package info
		try {
			packageId=ctx.getPackageName();
			PackageInfo pInfo=ctx.getPackageManager().getPackageInfo(packageId, PackageManager.GET_META_DATA);
			packageVersionName=pInfo.versionName;
			packageVersionCode=pInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// get the device ID (IMEI for GSM and the MEID for CDMA phones)
		if (deviceId==null) {
			// Read only while deviceId is null, so the first value read is kept across later
			// init() calls.
			TelephonyManager myTelephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId=myTelephonyManager.getDeviceId();
		}

		// Reassigned on every init(), so the preferences always come from the latest context
		// passed in.
		_sharedPreferences=ctx.getSharedPreferences("da", Context.MODE_PRIVATE);
		
		// get the location manager and launch a listener to periodically update the location
		if (_locationManager==null)
			_locationManager=(LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
		try {
			if (_locationListener==null) {
				// Created only once per process, so repeated init() calls never add a second
				// registration for both providers; exit() clears it to allow re-registration.
				_locationListener=new LocationListener(){
					public void onLocationChanged(Location newLocation) {
						// Stays null until the first fix arrives, and readers get no sign of which
						// provider sent the value.
						location=newLocation;
					}
					public void onProviderDisabled(String provider) {}
					public void onProviderEnabled(String provider) {}
					public void onStatusChanged(String provider, int status, Bundle extras) {}
				};
				// A minimum time and distance of 0 ask for every fix; network and GPS fixes both
				// overwrite the same field, so location holds whichever arrived last.
				try {
					_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, _locationListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
				_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _locationListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * exit app
	 */
	public static final void exit(Context ctx) {
		try {
			if (_locationManager!=null && _locationListener!=null)
				_locationManager.removeUpdates(_locationListener);
			_locationListener=null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * sets the preferred volume level
	 * @param volume
	 */
	public static final void setVolume(Context ctx, int volume) {
		AudioManager am=(AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		int currentVolume=am.getStreamVolume(AudioManager.STREAM_MUSIC);
		Log.i(LOG_ID,"currentVolume: "+currentVolume+",  adjusting to: "+volume);
		// Volume moves one step per call, counting the loop variable instead of re-reading the
		// stream. With current 3 and target 7, four raise steps are sent.
		for(;currentVolume>volume;currentVolume--)
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
		for(;currentVolume<volume;currentVolume++)
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
	}
	
	/**
	 * sets the preferred power settings for app in the foreground have the screen and wifi always on
	 */
	public static final void setForeground(Context ctx) {
		try {
			long currentTimeout=Settings.System.getLong(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
			Log.i(LOG_ID,"SystemConfig.setForeground(): current SCREEN_OFF_TIMEOUT = "+currentTimeout);
		} catch (Exception e) { }
		// These writes sit outside the try, so any exception they throw reaches the caller, unlike
		// the read above.
		Settings.System.putLong(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
		Settings.System.putLong(ctx.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
		Settings.System.putLong(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putLong(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
		Settings.System.putString(ctx.getContentResolver(), "dim_screen", "0"); // turn off screen dimming
	}

	/**
	 * sets the preferred power settings when the app is in the background
	 * (defaults to 45000 msecs)
	 * @param screenTimeoutMsecs
	 */
	public static final void setBackground(Context ctx, long screenTimeoutMsecs) {
		Log.i(LOG_ID,"SystemConfig.setBackground(): new timeout = "+screenTimeoutMsecs);
		// Zero means use the default, so both overloads end at 45000 ms; a negative value is
		// written as given and leaves dimming as it is.
		if (screenTimeoutMsecs==0)
			screenTimeoutMsecs=45*1000; // 45 seconds;
		try {
			Settings.System.putLong(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screenTimeoutMsecs);
			// turn on the screen dimming
			if (screenTimeoutMsecs>0)
				Settings.System.putString(ctx.getContentResolver(), "dim_screen", "1");
			// reset phone lock
			Settings.System.putLong(ctx.getContentResolver(), "lock_pattern_autolock", 0);
			// Written to both the System and Secure tables; an exception from either skips any
			// later writes and is only logged.
			Settings.Secure.putLong(ctx.getContentResolver(), "lock_pattern_autolock", 0);
		} catch(Exception e) {
			Log.e(LOG_ID,e.toString());
			e.printStackTrace();
		}
	}
	public static final void setBackground(Context ctx) {
		setBackground(ctx,45*1000); // 45 seconds;
	}
	
	/** dock type information */
	public static String dockMode=null;
	public static final String dockModeSuffix() {
		return "";
	}
		
}
