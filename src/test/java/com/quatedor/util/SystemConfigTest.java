/*
 * Robolectric tests that check what SystemConfig does to device state: init fills package and
 * device fields and follows location fixes, exit stops those updates, setVolume moves the music
 * stream, and the foreground and background calls write screen, wifi and lock settings.
 * SystemConfig's static fields carry over between tests, as do firstLocationManager and the fix
 * counter. Every location fix goes to the first manager SystemConfig was given.
 */
package com.quatedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Installing the shadow for the whole class makes requesting updates from a provider the device
 * lacks throw in every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows=SystemConfigTest.ShadowProviderCheckingLocationManager.class)
public class SystemConfigTest {

	/** init() keeps the LocationManager of the first Context it is given, for the whole JVM */
	private static LocationManager firstLocationManager;

	private final Application app=RuntimeEnvironment.getApplication();
	/**
	 * Settings are written and read back through this resolver.
	 */
	private final ContentResolver resolver=app.getContentResolver();

	private void init() {
		SystemConfig.init(app);
		// Only the first manager is kept, because fixes must reach the manager SystemConfig
		// listens on, not a later test's.
		if (firstLocationManager==null)
			firstLocationManager=app.getSystemService(LocationManager.class);
	}

	/**
	 * Static, so latitudes keep rising across tests: the first fix gets 1, the next 2, and no fix
	 * repeats an earlier one.
	 */
	private static int fixes;

	/** feeds a fix, each at its own latitude, to the manager that SystemConfig listens on */
	private static Location fix(String provider) {
		Location location=new Location(provider);
		location.setLatitude(++fixes);
		shadowOf(firstLocationManager).simulateLocation(location);
		// Idling the main looper runs the queued listener callbacks before the caller reads
		// SystemConfig.location.
		ShadowLooper.idleMainLooper();
		return location;
	}

	private void setPhoneDeviceId(String id) {
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
	}

	@Test
	public void initReadsManifestKeepsDeviceIdAndTracksLocation() {
		// Clearing deviceId lets init fill it, and presetting dockMode to "car" shows that init
		// clears it.
		SystemConfig.deviceId=null;
		SystemConfig.dockMode="car";
		setPhoneDeviceId("first-id");
		init();
		assertEquals("com.quatedor.util", SystemConfig.packageId);
		assertEquals("1.0", SystemConfig.packageVersionName);
		assertEquals(1, SystemConfig.packageVersionCode);
		assertEquals("first-id", SystemConfig.deviceId);
		assertNull(SystemConfig.dockMode);

		// A network fix and then a GPS fix: the location follows whichever provider reported last.
		assertEquals(fix(LocationManager.NETWORK_PROVIDER), SystemConfig.location);
		assertEquals(fix(LocationManager.GPS_PROVIDER), SystemConfig.location);

		setPhoneDeviceId("second-id");
		// A second init with a new phone id leaves the first id in place.
		init();
		assertEquals("first-id", SystemConfig.deviceId);
	}

	@Test
	public void exitStopsLocationUpdatesUntilNextInit() {
		init();
		Location last=fix(LocationManager.GPS_PROVIDER);
		SystemConfig.exit(app);
		// After exit, fixes from either provider leave the location at the last one seen before
		// exit.
		fix(LocationManager.GPS_PROVIDER);
		fix(LocationManager.NETWORK_PROVIDER);
		assertEquals(last, SystemConfig.location);

		init();
		// A new init starts taking fixes again.
		assertEquals(fix(LocationManager.NETWORK_PROVIDER), SystemConfig.location);
	}

	/** refuses a provider that the device lacks, as a phone's LocationManager does */
	@Implements(LocationManager.class)
	public static class ShadowProviderCheckingLocationManager extends ShadowLocationManager {
		@Implementation
		protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
			// A missing provider fails here, as it would on a device, instead of being silently
			// accepted.
			if (!hasProvider(provider))
				throw new IllegalArgumentException("provider \""+provider+"\" does not exist");
			super.requestLocationUpdates(provider, minTime, minDistance, listener);
		}
	}

	@Test
	public void initTracksGpsWhenNetworkProviderIsMissing() {
		// The first init records the manager and the exit drops its listeners before the network
		// provider is removed.
		init();
		SystemConfig.exit(app);
		shadowOf(firstLocationManager).removeProvider(LocationManager.NETWORK_PROVIDER);
		try {
			init();
			assertEquals(fix(LocationManager.GPS_PROVIDER), SystemConfig.location);
		} finally {
			// Putting the network provider back keeps later tests, which share this manager, from
			// failing.
			shadowOf(firstLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
			SystemConfig.exit(app);
		}
	}

	@Test
	public void setVolumeMovesMusicStreamUpAndDown() {
		AudioManager am=(AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
		// Starting at 3 means the test checks both a rise to 7 and a drop to 2.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		SystemConfig.setVolume(app, 7);
		assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		SystemConfig.setVolume(app, 2);
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void setForegroundKeepsScreenAndWifiOn() throws Exception {
		SystemConfig.setForeground(app);
		// Foreground sets timeout -1, wifi that never sleeps, manual brightness at 255, and
		// dim_screen "0".
		assertEquals(-1, Settings.System.getLong(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER, Settings.System.getLong(resolver, Settings.System.WIFI_SLEEP_POLICY));
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getLong(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(255, Settings.System.getLong(resolver, Settings.System.SCREEN_BRIGHTNESS));
		assertEquals("0", Settings.System.getString(resolver, "dim_screen"));
	}

	@Test
	public void setBackgroundWritesTimeoutDimmingAndLock() throws Exception {
		// Presetting dim_screen to "0" and autolock to 1 in both tables shows which values
		// setBackground overwrites.
		Settings.System.putString(resolver, "dim_screen", "0");
		Settings.System.putLong(resolver, "lock_pattern_autolock", 1);
		Settings.Secure.putLong(resolver, "lock_pattern_autolock", 1);
		// A negative timeout such as -5 is stored as given and leaves dimming off, while autolock
		// is cleared in both tables.
		SystemConfig.setBackground(app, -5);
		assertEquals(-5, Settings.System.getLong(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals("0", Settings.System.getString(resolver, "dim_screen"));
		assertEquals(0, Settings.System.getLong(resolver, "lock_pattern_autolock"));
		assertEquals(0, Settings.Secure.getLong(resolver, "lock_pattern_autolock"));

		// A positive timeout of 60000 turns dimming on.
		SystemConfig.setBackground(app, 60000);
		assertEquals(60000, Settings.System.getLong(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals("1", Settings.System.getString(resolver, "dim_screen"));

		SystemConfig.setBackground(app, 0);
		// A zero timeout becomes 45000, and the call with no timeout also writes 45000 over the
		// 1000 set before it.
		assertEquals(45000, Settings.System.getLong(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
		SystemConfig.setBackground(app, 1000);
		SystemConfig.setBackground(app);
		assertEquals(45000, Settings.System.getLong(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
	}
}
