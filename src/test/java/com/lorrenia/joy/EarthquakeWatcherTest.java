/*
 * Drives the list activity under Robolectric against feed files written in setUp, covering
 * filtering, sorting, menu actions, row clicks, settings broadcasts, notice dialogs and timed
 * updates. Each test starts from Feeds.reset and the four CENC entries below, which are one, two,
 * three and thirty hours old. startList builds the activity and pumps the main looper until the
 * list has an adapter, because fetching finishes on another thread. rows reads each row through
 * the adapter, so it reflects the adapter's current order. setting and broadcast write a
 * preference first and then send the matching broadcast, idling the looper so receivers have run
 * before the next assertion.
 */
package com.lorrenia.joy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The list tab and its notices. */
@RunWith(RobolectricTestRunner.class)
public class EarthquakeWatcherTest {
	private Application app;
	private SharedPreferences settings;

	@Before
	public void setUp() throws Exception {
		Feeds.reset();
		app = RuntimeEnvironment.getApplication();
		settings = PreferenceManager.getDefaultSharedPreferences(app);
		// Newest-first order is a, b, c, d, while the magnitudes 3.5, 2.1, 4.0 and 5.0 make the
		// magnitude sort differ from the time sort.
		Feeds.put(Feeds.CENC, Feeds.feed(
				Feeds.cenc("a", "M 3.5, 四川汶川", 1, "31.0 103.4"),
				Feeds.cenc("b", "M 2.1, 云南大理", 2, "25.6 100.2"),
				Feeds.cenc("c", "M 4.0, 新疆和田", 3, "37.1 79.9"),
				Feeds.cenc("d", "M 5.0, 西藏日喀则", 30, "29.3 88.9")));
	}

	static EarthquakeWatcher startList() {
		EarthquakeWatcher watcher = Robolectric.buildActivity(EarthquakeWatcher.class).setup().get();
		// Waiting for the adapter, not just for setup(), lets callers read rows at once even
		// though the fetch completes off the main thread.
		Feeds.await(() -> list(watcher).getAdapter() != null);
		return watcher;
	}

	static ListView list(EarthquakeWatcher watcher) {
		return (ListView) watcher.findViewById(R.id.list);
	}

	/** What each row shows: magnitude and place. */
	static List<String> rows(EarthquakeWatcher watcher) {
		ListView listView = list(watcher);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row for each position, so
			// nothing depends on the ListView having been laid out.
			View row = listView.getAdapter().getView(i, null, listView);
			rows.add(((TextView) row.findViewById(R.id.magnitude)).getText() + " "
					+ ((TextView) row.findViewById(R.id.place)).getText());
		}
		return rows;
	}

	private void setting(String key, String value, int type) {
		// commit writes synchronously, so the new value is in place before the broadcast's
		// receiver reads it.
		settings.edit().putString(key, value).commit();
		broadcast(GlobalHeader.SYSTEM_SETTING_ACTION, GlobalHeader.SYSTEM_SETTING_TYPE, type);
	}

	private void broadcast(String action, String typeKey, int type) {
		app.sendBroadcast(new Intent(action).putExtra(typeKey, type));
		// Robolectric delivers broadcasts through the main looper, and idling it makes the
		// receiver run before this method returns.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private List<Integer> controlsSent() {
		List<Integer> types = new ArrayList<Integer>();
		// Collects every broadcast the app has sent so far and keeps only MAIN_ACTION ones; -1
		// stands for one sent without a type extra.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (intent.getAction().equals(GlobalHeader.MAIN_ACTION))
				types.add(intent.getIntExtra(GlobalHeader.MAIN_SETTING_TYPE, -1));
		return types;
	}

	@Test
	public void listShowsTheFilteredFeedNewestFirst() {
		// Minimum magnitude 3 drops b (2.1), and a sum of 2 keeps the first two that remain in
		// newest order, a and c, leaving out d.
		settings.edit().putString("data_display_sum", "2").putString("data_display_magnitude", "3").commit();
		EarthquakeWatcher watcher = startList();

		assertEquals(Arrays.asList("3.5 四川汶川", "4.0 新疆和田"), rows(watcher));
		View row = list(watcher).getAdapter().getView(0, null, list(watcher));
		assertEquals(EarthquakeWatcher.getOperatorInfoList().get(0).getDateString(),
				((TextView) row.findViewById(R.id.date)).getText().toString());
		// Row 0 is the 3.5 quake, and the test expects the m3_red drawable for its icon.
		assertEquals(R.drawable.m3_red, shadowOf(((android.widget.ImageView) row.findViewById(R.id.icon))
				.getDrawable()).getCreatedFromResId());
		assertEquals(2, EarthquakeWatcher.getOperatorInfoList().size());
		// Starting the list stores the app's version string under SOFTWARE_VERSION in the
		// STORE_NAME preferences.
		assertEquals("1_6_0", app.getSharedPreferences(GlobalHeader.STORE_NAME, 0)
				.getString(GlobalHeader.SOFTWARE_VERSION, null));
		// Both services are started, the background one marked as started by the list.
		assertEquals(DataBaseService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(EarthquakeWatcher.isStartServiceByEarthquakeWatcher);
	}

	@Test
	public void sortButtonsOrderAndReverse() {
		EarthquakeWatcher watcher = startList();
		Button sortTime = (Button) watcher.findViewById(R.id.sortTime);
		Button sortMagnitude = (Button) watcher.findViewById(R.id.sortMagnitude);

		// The first magnitude click sorts largest first and the second reverses it.
		sortMagnitude.performClick();
		assertEquals(Arrays.asList("5.0 西藏日喀则", "4.0 新疆和田", "3.5 四川汶川", "2.1 云南大理"), rows(watcher));
		sortMagnitude.performClick();
		assertEquals(Arrays.asList("2.1 云南大理", "3.5 四川汶川", "4.0 新疆和田", "5.0 西藏日喀则"), rows(watcher));
		// A time click gives newest first (a at one hour through d at thirty), and a second time
		// click gives oldest first.
		sortTime.performClick();
		assertEquals(Arrays.asList("3.5 四川汶川", "2.1 云南大理", "4.0 新疆和田", "5.0 西藏日喀则"), rows(watcher));
		sortTime.performClick();
		assertEquals(Arrays.asList("5.0 西藏日喀则", "4.0 新疆和田", "2.1 云南大理", "3.5 四川汶川"), rows(watcher));
	}

	@Test
	public void refreshFetchesAgainAndAboutOpensHelp() throws Exception {
		EarthquakeWatcher watcher = startList();
		// The served feed is replaced after the first load, so the refresh can be seen by the list
		// shrinking to the single entry e.
		Feeds.put(Feeds.CENC, Feeds.feed(Feeds.cenc("e", "M 6.1, 青海玉树", 0.5, "33.0 96.8")));

		// The test uses Menu.FIRST as the refresh item and Menu.FIRST + 1 as the item that opens
		// Help.
		shadowOf(watcher).clickMenuItem(android.view.Menu.FIRST);
		Feeds.await(() -> rows(watcher).size() == 1);
		assertEquals("6.1 青海玉树", rows(watcher).get(0));

		shadowOf(watcher).clickMenuItem(android.view.Menu.FIRST + 1);
		assertEquals(Help.class.getName(), shadowOf(watcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rowOpensItsDetails() {
		EarthquakeWatcher watcher = startList();
		// In the default newest-first order, position 2 is entry c.
		shadowOf(list(watcher)).performItemClick(2);

		Intent intent = shadowOf(watcher).getNextStartedActivity();
		assertEquals(EarthquakeDetailsView.class.getName(), intent.getComponent().getClassName());
		Bundle details = intent.getBundleExtra("android.intent.extra.earthquakedetails");
		assertEquals("新疆和田", details.getString("place"));
		// Latitude 37.1 is expected in the bundle as degrees times one million, with a tolerance
		// of 1.
		assertEquals(37100000.0, details.getDouble("latitude"), 1);
	}

	@Test
	public void settingBroadcastsReloadRefilterAndSwitch() throws Exception {
		EarthquakeWatcher watcher = startList();

		// Minimum magnitude 4 keeps c and d (4.0 and 5.0), and a sum of 1 then keeps only the
		// newer of them, c.
		setting("data_display_magnitude", "4", GlobalHeader.SYSTEM_SETTING_TYPE_DATA_MAGNITUDE);
		Feeds.await(() -> rows(watcher).size() == 2);
		setting("data_display_sum", "1", GlobalHeader.SYSTEM_SETTING_TYPE_DATA_SUM);
		Feeds.await(() -> rows(watcher).size() == 1);
		assertEquals("4.0 新疆和田", rows(watcher).get(0));

		// The USGS feed is written before data_source switches to 0, so the reload reads this
		// single entry.
		Feeds.put(Feeds.USGS, Feeds.feed(Feeds.usgs("u1", "M 5.2, Sichuan, China", 1, "31.2 102.1", "-10000")));
		setting("data_source", "0", GlobalHeader.SYSTEM_SETTING_TYPE_DATA_SOURCE);
		Feeds.await(() -> rows(watcher).get(0).equals("5.2 Sichuan, China"));

		// From this sequence of type 4 and type 20 setting broadcasts and the two service starts,
		// controlsSent at the end expects exactly the MAIN_ACTION types 2, 3 and 0, in that order.
		settings.edit().putBoolean("notice_switch", true).commit();
		broadcast(GlobalHeader.SYSTEM_SETTING_ACTION, GlobalHeader.SYSTEM_SETTING_TYPE, 4);
		settings.edit().putBoolean("notice_switch", false).putBoolean("mark_magnitude", true).commit();
		broadcast(GlobalHeader.SYSTEM_SETTING_ACTION, GlobalHeader.SYSTEM_SETTING_TYPE, 4);
		broadcast(GlobalHeader.SYSTEM_SETTING_ACTION, GlobalHeader.SYSTEM_SETTING_TYPE, 20);
		// The service's start asks for auto update while the switch is on, and not once it is off.
		broadcast(GlobalHeader.SERVICE_ACTION, GlobalHeader.SERVICE_SETTING_TYPE, 1);
		settings.edit().putBoolean("auto_update_switch", false).commit();
		broadcast(GlobalHeader.SERVICE_ACTION, GlobalHeader.SERVICE_SETTING_TYPE, 1);
		// The test waits on the static markMagnitude flag, which it expects to follow
		// mark_magnitude after the type 20 broadcast.
		Feeds.await(() -> EarthquakeWatcher.markMagnitude);

		assertEquals(Arrays.asList(2, 3, 0), controlsSent());
	}

	@Test
	public void newerNoticeVersionOffersTheDownloadAndDueNoticesShow() throws Exception {
		// One android notice has a timeout far ahead and the other has a timeout already passed;
		// the android client version 1_7_0 is newer than the app's 1_6_0.
		Feeds.put(Feeds.NOTICE, "<version-notice><clients>"
				+ "<client><name>android</name><version>1_7_0</version></client>"
				+ "<client><name>iphone</name><version>2_0_0</version></client></clients><notices>"
				+ "<notice><id>1</id><time>2026-01-01 00:00:00</time><mobile-client>android</mobile-client>"
				+ "<title>新版本</title><context>请下载新版本</context><timeout>2099-01-01 00:00:00</timeout></notice>"
				+ "<notice><id>2</id><time>2020-01-01 00:00:00</time><mobile-client>android</mobile-client>"
				+ "<title>旧通知</title><context>已过期</context><timeout>2020-02-01 00:00:00</timeout></notice>"
				+ "</notices></version-notice>");
		startList();

		// Only the notice that is still due shows.
		Feeds.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Exactly one shown dialog means the expired notice produced none.
		assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
		assertEquals("新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("1_7_0", app.getSharedPreferences(GlobalHeader.STORE_NAME, 0)
				.getString(GlobalHeader.SERVER_VERSION, null));

		// The version screen runs after the notice fetch above, which stored 1_7_0 under
		// SERVER_VERSION.
		SoftwareVersionActivity version = Robolectric.buildActivity(SoftwareVersionActivity.class).setup().get();
		version.findViewById(R.id.software_update_check_btn).performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本，是否下载更新", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent browser = shadowOf(version).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.ceic.ac.cn/contents/download/CEIC_Mobile1_7_0.apk", browser.getDataString());
	}

	@Test
	public void autoUpdateShowsTheRefreshedListAndAToast() throws Exception {
		EarthquakeWatcher watcher = startList();
		// A sum of 10 caps the list, and the 13 entries served below overflow it.
		settings.edit().putString("data_display_sum", "10").commit();
		// The last CENC date is stored as 2.5 hours ago, so only entry e, at 0.5 hours, is newer
		// than it, which gives the toast's count of 1.
		app.getSharedPreferences(GlobalHeader.STORE_NAME, 0).edit().putBoolean(GlobalHeader.HAS_CEIC_DATABASE_TABLE, true)
				.putString("earthquake_CENC_date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(new java.util.Date(Feeds.ago(2.5)))).commit();
		String[] entries = new String[13];
		entries[0] = Feeds.cenc("e", "M 5.0, 青海玉树", 0.5, "33.0 96.8");
		for (int i = 1; i < entries.length; i++)
			entries[i] = Feeds.cenc("o" + i, "M 3." + i % 10 + ", 旧地震" + i, 2.5 + i, "31.0 103.4");
		Feeds.put(Feeds.CENC, Feeds.feed(entries));
		// startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, and the test then
		// calls the timer method directly.
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get();

		service.autoUpdateOnTimer();
		Feeds.await(() -> rows(watcher).size() == 10);

		assertEquals("有1条新地震信息", ShadowToast.getTextOfLatestToast());
		assertEquals("5.0 青海玉树", rows(watcher).get(0));
		assertEquals("3.9 旧地震9", rows(watcher).get(9));
	}
}
