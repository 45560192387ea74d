/*
 * Runs BackgroundService and its receivers under Robolectric against a fixed CENC feed served by
 * Feeds. The tests check timers, broadcasts, notifications, alarms, stored rows and the stored
 * newest date. setUp resets Feeds and the static flags of EarthquakeWatcher, then stores a newest
 * date 2.5 back. Of the quakes 0.5, 1, 2 and 3 back, only those at 0.5 and 2 then count as new.
 * Broadcasts go through control, which idles the main looper so the receivers have run before the
 * assertions; cancelled probes a timer's state.
 */
package com.lorrenia.joy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The background service and its receivers. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
	private Application app;
	private SharedPreferences settings;
	private SharedPreferences store;

	@Before
	public void setUp() throws Exception {
		Feeds.reset();
		app = RuntimeEnvironment.getApplication();
		settings = PreferenceManager.getDefaultSharedPreferences(app);
		store = app.getSharedPreferences(GlobalHeader.STORE_NAME, 0);
		// These fields are static, so they outlive a test and are reset here.
		EarthquakeWatcher.isStartServiceByEarthquakeWatcher = false;
		EarthquakeWatcher.newEarthquakeNoticeNum = 0;
		// Stored newest date 2.5 hours ago: two newer quakes at or above magnitude 2, one below.
		store.edit().putString("earthquake_CENC_date", format(Feeds.ago(2.5))).commit();
		Feeds.put(Feeds.CENC, Feeds.feed(
				Feeds.cenc("e", "M 6.1, 青海玉树", 0.5, "33.0 96.8"),
				Feeds.cenc("f", "M 1.5, 河北唐山", 1, "39.6 118.2"),
				Feeds.cenc("a", "M 3.5, 四川汶川", 2, "31.0 103.4"),
				Feeds.cenc("c", "M 4.0, 新疆和田", 3, "37.1 79.9")));
	}

	private static String format(long time) {
		// Same pattern, with no zone, as the CENC dates the handler parses, so the stored and
		// parsed dates use the device zone alike.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	private BackgroundService startService() {
		// Runs onCreate, then onStartCommand with flags 0 and start id 1.
		return Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get();
	}

	private void control(String action, String typeKey, int type) {
		app.sendBroadcast(new Intent(action).putExtra(typeKey, type));
		// Idling the main looper delivers the broadcast to the registered receivers before the
		// caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Timer.schedule throws IllegalStateException once a timer has been cancelled, so the catch
	 * marks it cancelled.
	 */
	private static boolean cancelled(Timer timer) {
		try {
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 100000);
			timer.cancel();
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	/**
	 * Opens and closes its own adapter and counts the rows of one source, where 1 is the CENC
	 * table.
	 */
	private int rows(int source) {
		EarthquakeDBAdapter adapter = new EarthquakeDBAdapter(app);
		adapter.open();
		int count = adapter.getAllEarthquakesCursor(source).getCount();
		adapter.close();
		return count;
	}

	@Test
	public void autoUpdateCountsNewQuakesBroadcastsThemAndStoresTheNewestDate() {
		BackgroundService service = startService();
		// Index 0 is the service's start broadcast, with type 1.
		Intent started = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(GlobalHeader.SERVICE_ACTION, started.getAction());
		assertEquals(1, started.getIntExtra(GlobalHeader.SERVICE_SETTING_TYPE, -1));

		// Type 0 starts the auto update, which creates the timer.
		control(GlobalHeader.MAIN_ACTION, GlobalHeader.MAIN_SETTING_TYPE, 0);
		assertNotNull(service.timer);
		// Calls the timer's work directly rather than waiting for the timer.
		service.autoUpdateOnTimer();

		// Index 1 is the control broadcast this test sent, so the refresh is at index 2.
		Intent refreshed = shadowOf(app).getBroadcastIntents().get(2);
		assertEquals(0, refreshed.getIntExtra(GlobalHeader.SERVICE_SETTING_TYPE, -1));
		assertEquals(2, refreshed.getIntExtra(GlobalHeader.NEWER_EARTHQUAKE_COUNT, -1));
		// The refreshed data holds the whole feed of 4 quakes, not only the 2 new ones.
		assertEquals(4, BackgroundService.getRefreshedData().size());
		assertEquals(format(Feeds.ago(0.5)), store.getString("earthquake_CENC_date", null));
		// Nothing newer: no second broadcast.
		service.autoUpdateOnTimer();
		// Three broadcasts: the start, the control and one refresh.
		assertEquals(3, shadowOf(app).getBroadcastIntents().size());

		control(GlobalHeader.MAIN_ACTION, GlobalHeader.MAIN_SETTING_TYPE, 1);
		assertTrue(cancelled(service.timer));
	}

	@Test
	public void autoUpdateSettingsStartRestartAndStopTheTimer() {
		BackgroundService service = startService();

		// Type 11, with the switch on by default, starts the timer; type 12, after the frequency
		// changes, swaps in a new timer and cancels the old one.
		control(GlobalHeader.SYSTEM_SETTING_ACTION, GlobalHeader.SYSTEM_SETTING_TYPE, 11);
		Timer first = service.timer;
		assertFalse(cancelled(first));
		settings.edit().putString("auto_update_frequency", "5").commit();
		control(GlobalHeader.SYSTEM_SETTING_ACTION, GlobalHeader.SYSTEM_SETTING_TYPE, 12);
		assertTrue(cancelled(first));
		assertFalse(cancelled(service.timer));

		settings.edit().putBoolean("auto_update_switch", false).commit();
		// With the switch off, type 11 cancels the timer.
		control(GlobalHeader.SYSTEM_SETTING_ACTION, GlobalHeader.SYSTEM_SETTING_TYPE, 11);
		assertTrue(cancelled(service.timer));
	}

	@Test
	public void noticeUpdateNotifiesEachNewQuakeStoresItAndStops() {
		// With the ring off, the notification must vibrate without sound; the stored flag marks
		// the CENC table as present.
		settings.edit().putBoolean("notice_ring", false).commit();
		store.edit().putBoolean("ceic_earthquake_database_table", true).commit();
		BackgroundService service = startService();

		service.noticeUpdateOnTimer();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(BackgroundService.NOTIFICATION_ID);
		// The notification's number is the count of new quakes at or above magnitude 2.
		assertEquals(2, notification.number);
		assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);
		assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults & Notification.DEFAULT_VIBRATE);
		assertEquals(format(Feeds.ago(0.5)), store.getString("earthquake_CENC_date", null));
		// The three newer quakes are inserted, and the ones at or above 3.0 stored again.
		assertEquals(4, rows(1));
		// After a notice update alone, the service stops itself.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void noticeSwitchSetsAndCancelsTheAlarm() {
		// As the list starts the service, its auto update running; the notice update runs at once.
		EarthquakeWatcher.isStartServiceByEarthquakeWatcher = true;
		// Runs AsyncTasks inline, so the notice update has finished when control returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		BackgroundService service = startService();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		control(GlobalHeader.MAIN_ACTION, GlobalHeader.MAIN_SETTING_TYPE, 0);

		// Type 2 sets the alarm and runs the notice update, which counts the 2 new quakes.
		control(GlobalHeader.MAIN_ACTION, GlobalHeader.MAIN_SETTING_TYPE, 2);
		assertEquals(GlobalHeader.ALARM_ACTION,
				shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getAction());
		assertEquals(2, EarthquakeWatcher.newEarthquakeNoticeNum);
		// The list's service goes on, and so does its auto update.
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertFalse(cancelled(service.timer));

		control(GlobalHeader.MAIN_ACTION, GlobalHeader.MAIN_SETTING_TYPE, 3);
		// Type 3 leaves no alarm scheduled.
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	@Test
	public void bootStartsTheServiceOnlyWhenNoticesAreOn() {
		Intent boot = new Intent("android.intent.action.BOOT_COMPLETED");
		// notice_switch is unset and so off, and the other action is ignored, so no service is
		// started.
		new BootReceiver().onReceive(app, boot);
		new BootReceiver().onReceive(app, new Intent("android.intent.action.OTHER"));
		assertNull(shadowOf(app).getNextStartedService());

		settings.edit().putBoolean("notice_switch", true).commit();
		new BootReceiver().onReceive(app, boot);
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void alarmStartsTheServiceWhichRunsTheNoticeUpdate() {
		// The alarm receiver starts the service whatever the settings are.
		new EarthquakeAlarmReceiver().onReceive(app, new Intent(GlobalHeader.ALARM_ACTION));
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		settings.edit().putBoolean("notice_switch", true).commit();
		// With notices on and the flag down, starting the service sets the alarm and begins a
		// notice update in the background.
		startService();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
		// Polls until the background update has counted the 2 new quakes.
		Feeds.await(() -> EarthquakeWatcher.newEarthquakeNoticeNum == 2);
	}

	@Test
	public void serviceStartedByTheListLeavesTheNoticesToIt() {
		settings.edit().putBoolean("notice_switch", true).commit();
		EarthquakeWatcher.isStartServiceByEarthquakeWatcher = true;
		startService();

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}
}
