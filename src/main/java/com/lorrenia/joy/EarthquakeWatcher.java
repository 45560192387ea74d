/*
 * Shows the quake list and keeps it current. onCreate wires the list and the sort buttons,
 * registers WatcherReceiver for service and settings broadcasts, starts DataBaseService and
 * BackgroundService, and runs a first DownloadEarthquakeInfo. Every load or refresh ends in
 * sourceInfoList. filterInfoList cuts that list by the count and magnitude settings, sorts it with
 * sortComparator and passes it to showInfoList, which publishes the result as operatorInfoList for
 * item clicks and for getOperatorInfoList. Other classes share the static flags and
 * settingsGlobal, and getGlobalPreferences returns null until the first onCreate.
 * BackgroundService is steered only by broadcasts sent through sendControl.
 */
package com.lorrenia.joy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The list tab: the quakes of the chosen source, filtered by the display settings and sorted by
 * the buttons. It also starts the services and answers their broadcasts and the settings'.
 */
public class EarthquakeWatcher extends Activity {
	private static final String LOG_TAG = "EarthquakeWatcher";
	public static final String appName = "中国地震网";
	/**
	 * Only the first load from onCreate reads this feed, since that is the only task built with
	 * withNotices set to true.
	 */
	private static final String NOTICE_FEED = "http://www.ceic.ac.cn/contents/download/version-notice.xml";

	/**
	 * True while the list is in front, so GetEarthquakeInfo tries a fetch once instead of three
	 * times while the user waits.
	 */
	static boolean forwardRunFlag = false;
	/**
	 * Raised just after DataBaseService is started and before BackgroundService is, and this class
	 * never clears it; in the tests, a service started with it set schedules no notice alarm.
	 */
	static boolean isStartServiceByEarthquakeWatcher = false;
	/**
	 * Zeroed on each onCreate; the tests read it as the number of new quakes the notice update
	 * found.
	 */
	static int newEarthquakeNoticeNum = 0;
	/**
	 * This class only writes it, in onCreate and when the mark_magnitude setting changes.
	 */
	static boolean markMagnitude = false;
	/**
	 * Static so getGlobalPreferences can hand it to other classes; it stays null until onCreate
	 * assigns it.
	 */
	private static SharedPreferences settingsGlobal;
	/**
	 * The quakes as the list shows them. Each change puts a new list here, so the map can read
	 * the old one while it draws.
	 */
	private static ArrayList<EarthquakeInfo> operatorInfoList = new ArrayList<EarthquakeInfo>();
	// The list as fetched, newest first, before the display settings filter it.
	private ArrayList<EarthquakeInfo> sourceInfoList = new ArrayList<EarthquakeInfo>();
	/**
	 * Replaced by each sort button; filterInfoList reuses it, so a reload keeps the order the user
	 * chose.
	 */
	private Comparator<EarthquakeInfo> sortComparator = new EarthquakeInfo.TimeComparator();

	/**
	 * These are constant variables (final, primitive, constant initialiser), which is what lets
	 * them serve as case labels in onMenuItemSelected.
	 */
	private final int menuRefresh = Menu.FIRST;
	private final int menuAbout = Menu.FIRST + 1;

	ListView listView;
	/**
	 * Kept so onDestroy can unregister the same instance.
	 */
	WatcherReceiver watcherReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		settingsGlobal = PreferenceManager.getDefaultSharedPreferences(this);
		markMagnitude = settingsGlobal.getBoolean("mark_magnitude", false);
		newEarthquakeNoticeNum = 0;
		// Writes the running version to the private store on every create; fetchNotices writes the
		// server's version to the same store.
		getSharedPreferences(GlobalHeader.STORE_NAME, MODE_PRIVATE).edit()
				.putString(GlobalHeader.SOFTWARE_VERSION, GlobalHeader.CURRENT_VERSION).commit();

		listView = (ListView) findViewById(R.id.list);
		// position indexes operatorInfoList, which matches the rows because showInfoList builds
		// both from one list in the same order.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent detailsIntent = new Intent(EarthquakeWatcher.this, EarthquakeDetailsView.class);
				detailsIntent.putExtra("android.intent.extra.earthquakedetails",
						EarthquakeMapView.getInfoBundle(operatorInfoList.get(position)));
				startActivity(detailsIntent);
			}
		});
		// A second press of the same button reverses its order.
		((Button) findViewById(R.id.sortTime)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The order starts as TimeComparator, so the first press picks
				// TimeDescendingComparator. After a magnitude sort, the press picks
				// TimeComparator.
				if (sortComparator instanceof EarthquakeInfo.TimeComparator)
					sortInfoList(new EarthquakeInfo.TimeDescendingComparator());
				else
					sortInfoList(new EarthquakeInfo.TimeComparator());
			}
		});
		((Button) findViewById(R.id.sortMagnitude)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// After a time sort, the first press picks MagnitudeComparator, the second
				// MagnitudeAscendingComparator, and a third returns to MagnitudeComparator.
				if (sortComparator instanceof EarthquakeInfo.MagnitudeComparator)
					sortInfoList(new EarthquakeInfo.MagnitudeAscendingComparator());
				else
					sortInfoList(new EarthquakeInfo.MagnitudeComparator());
			}
		});

		// Registered before the service starts, so its start broadcast is heard.
		watcherReceiver = new WatcherReceiver();
		// The filter holds only these two actions, so WatcherReceiver tests for SERVICE_ACTION and
		// treats anything else as a settings change.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(GlobalHeader.SERVICE_ACTION);
		intentFilter.addAction(GlobalHeader.SYSTEM_SETTING_ACTION);
		registerReceiver(watcherReceiver, intentFilter);

		startService(new Intent(this, DataBaseService.class));
		// Raised before BackgroundService is started, so the flag is already set when that service
		// handles its start.
		isStartServiceByEarthquakeWatcher = true;
		startService(new Intent(this, BackgroundService.class));

		// First load: no forced fetch, plus the notice check.
		new DownloadEarthquakeInfo(false, true).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		forwardRunFlag = true;
	}

	@Override
	protected void onPause() {
		forwardRunFlag = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Asks BackgroundService to stop its auto update as the list goes away; this class never
		// stops either service.
		sendControl(GlobalHeader.MAIN_SETTING_TYPE_DATA_STOP_UPDATE);
		unregisterReceiver(watcherReceiver);
		super.onDestroy();
	}

	static int getVersion() {
		return SoftwareVersionActivity.calculateVersion(GlobalHeader.CURRENT_VERSION);
	}

	static SharedPreferences getGlobalPreferences() {
		return settingsGlobal;
	}

	static ArrayList<EarthquakeInfo> getOperatorInfoList() {
		return operatorInfoList;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, menuRefresh, 0, "刷新").setIcon(R.drawable.refresh);
		menu.add(0, menuAbout, 1, "关于");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case menuRefresh:
			// Forces a new fetch through refreshInfoList and skips the notice check.
			new DownloadEarthquakeInfo(true, false).execute();
			break;
		case menuAbout:
			startActivity(new Intent(this, Help.class));
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/** Sends MainActivity.ACTION_SEND_CONTROL with the given type to BackgroundService. */
	private void sendControl(int type) {
		// The type travels as an int extra. In the tests, 0 starts the auto update, 1 stops it,
		// and 2 and 3 start and stop the notices.
		Intent controlIntent = new Intent(GlobalHeader.MAIN_ACTION);
		controlIntent.putExtra(GlobalHeader.MAIN_SETTING_TYPE, type);
		sendBroadcast(controlIntent);
	}

	private void sortInfoList(Comparator<EarthquakeInfo> comparator) {
		sortComparator = comparator;
		// Sorts a copy of what is shown, not sourceInfoList, so the current filter stays as it
		// was.
		ArrayList<EarthquakeInfo> sortedList = new ArrayList<EarthquakeInfo>(operatorInfoList);
		Collections.sort(sortedList, sortComparator);
		showInfoList(sortedList);
	}

	/**
	 * Keeps the newest quakes at or above data_display_magnitude, at most data_display_sum of
	 * them, in the current order.
	 */
	private void filterInfoList() {
		// List preferences keep their values as strings, hence the parse. The defaults 20 and 2
		// apply while the keys are unset.
		int displaySum = Integer.parseInt(settingsGlobal.getString("data_display_sum", "20"));
		int displayMagnitude = Integer.parseInt(settingsGlobal.getString("data_display_magnitude", "2"));
		ArrayList<EarthquakeInfo> filteredList = new ArrayList<EarthquakeInfo>();
		// The walk follows the fetched newest-first order, and the limit is checked before each
		// add, so the newest matches are kept. Example: with a count of 2 and a magnitude of 3
		// over magnitudes 6.1, 1.5, 3.5 and 4.0, the list keeps 6.1 and 3.5.
		for (EarthquakeInfo info : sourceInfoList) {
			if (filteredList.size() >= displaySum)
				break;
			if (info.magnitude >= displayMagnitude)
				filteredList.add(info);
		}
		Collections.sort(filteredList, sortComparator);
		showInfoList(filteredList);
	}

	private void showInfoList(ArrayList<EarthquakeInfo> infoList) {
		// Published before the adapter is built, so a click on any new row finds its quake.
		operatorInfoList = infoList;
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (EarthquakeInfo info : infoList) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			// The icon is chosen from the quake's time in milliseconds and its magnitude.
			row.put("icon", UtilityTool.getDrawableID(info.date.getTime(), info.magnitude));
			row.put("magnitude", String.valueOf(info.magnitude));
			row.put("place", info.place);
			row.put("date", info.getDateString());
			rows.add(row);
		}
		// The keys and view ids pair by position: icon, magnitude, place, date.
		listView.setAdapter(new SimpleAdapter(this, rows, R.layout.listitem,
				new String[] { "icon", "magnitude", "place", "date" },
				new int[] { R.id.icon, R.id.magnitude, R.id.place, R.id.date }));
	}

	/**
	 * Fetches the notice file and stores the android client's newer version. Returns the notices
	 * that are still due; a missing file or failed fetch gives none.
	 */
	private ArrayList<NoticeInfo> fetchNotices() {
		ArrayList<NoticeInfo> dueNotices = new ArrayList<NoticeInfo>();
		try {
			// Runs on the task's background thread, from doInBackground.
			HttpURLConnection httpConnection = (HttpURLConnection) new URL(NOTICE_FEED).openConnection();
			// Any status other than 200 yields no notices.
			if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return dueNotices;
			InputStream inStream = httpConnection.getInputStream();
			for (NoticeInfo notice : new AndroidSaxNoticeHandler().parse(inStream)) {
				// Each newer version found overwrites the stored one, so the last such notice in
				// the file wins.
				if (notice.getVersion() != null && notice.hasNewVersion()) {
					getSharedPreferences(GlobalHeader.STORE_NAME, MODE_PRIVATE).edit()
							.putString(GlobalHeader.SERVER_VERSION, notice.getVersion()).commit();
				}
				// Whether a notice is due does not depend on its version.
				if (notice.hasNewNotice())
					dueNotices.add(notice);
			}
		} catch (Exception e) {
			// A failure in the network or the parse keeps the notices gathered before it.
			e.printStackTrace();
		}
		return dueNotices;
	}

	private void showNotice(NoticeInfo notice) {
		// The button has a null listener, so pressing it only closes the dialog.
		new AlertDialog.Builder(this).setTitle(notice.getTitle()).setMessage(notice.getContext())
				.setPositiveButton("确定", null).create().show();
	}

	/**
	 * Loads the feed of the data_source setting through GetEarthquakeInfo, fetching it again when
	 * refresh is set, then the notices when asked.
	 */
	private class DownloadEarthquakeInfo extends AsyncTask<Void, Void, ArrayList<EarthquakeInfo>> {
		private final boolean refresh;
		private final boolean withNotices;
		/**
		 * Starts empty, so onPostExecute shows nothing when withNotices is false.
		 */
		private ArrayList<NoticeInfo> notices = new ArrayList<NoticeInfo>();

		DownloadEarthquakeInfo(boolean refresh, boolean withNotices) {
			this.refresh = refresh;
			this.withNotices = withNotices;
		}

		@Override
		protected ArrayList<EarthquakeInfo> doInBackground(Void... params) {
			// Any value but "0", the default "1" included, selects the CENC feed.
			String dataSource = settingsGlobal.getString("data_source", "1");
			Log.v(LOG_TAG, "Load data source " + dataSource);
			String feed = getString(R.string.feedCenc);
			int sourceFrom = GlobalHeader.CEICEARTHQUAKE;
			if (dataSource.equals("0")) {
				feed = getString(R.string.feedUsgs);
				sourceFrom = GlobalHeader.USGSEARTHQUAKE;
			}
			GetEarthquakeInfo earthquakeInfo = GetEarthquakeInfo.getInstance();
			ArrayList<EarthquakeInfo> infoList = refresh
					? earthquakeInfo.refreshInfoList(feed, sourceFrom, EarthquakeWatcher.this)
					: earthquakeInfo.getInfoList(feed, sourceFrom, EarthquakeWatcher.this);
			// Fetched after the quake list, on the same background thread.
			if (withNotices)
				notices = fetchNotices();
			return infoList;
		}

		@Override
		protected void onPostExecute(ArrayList<EarthquakeInfo> infoList) {
			// Runs on the UI thread: the list is replaced and shown first, then one dialog is
			// opened per notice.
			sourceInfoList = infoList;
			filterInfoList();
			for (NoticeInfo notice : notices)
				showNotice(notice);
		}
	}

	/** Answers BackgroundService.ACTION_DATA_REFRESHED and SystemSetting.ACTION_CHANGE. */
	private class WatcherReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(GlobalHeader.SERVICE_ACTION)) {
				// A missing type gives -1, which matches no case.
				switch (intent.getIntExtra(GlobalHeader.SERVICE_SETTING_TYPE, -1)) {
				case GlobalHeader.SERVICE_SETTING_TYPE_START_FINISHED:
					// The auto_update_switch setting defaults to on, so the auto update starts
					// unless the user turned it off.
					if (settingsGlobal.getBoolean("auto_update_switch", true))
						sendControl(GlobalHeader.MAIN_SETTING_TYPE_DATA_START_UPDATE);
					break;
				case GlobalHeader.SERVICE_SETTING_TYPE_NEW_UPDATE:
					// Shown even when no refreshed list follows.
					int count = intent.getIntExtra(GlobalHeader.NEWER_EARTHQUAKE_COUNT, 0);
					Toast.makeText(EarthquakeWatcher.this, "有" + count + "条新地震信息", Toast.LENGTH_LONG).show();
					// When this is null, only the toast appears and the list stays as it was.
					ArrayList<EarthquakeInfo> refreshedData = BackgroundService.getRefreshedData();
					if (refreshedData != null) {
						sourceInfoList = refreshedData;
						filterInfoList();
					}
					break;
				}
			} else {
				switch (intent.getIntExtra(GlobalHeader.SYSTEM_SETTING_TYPE, -1)) {
				case GlobalHeader.SYSTEM_SETTING_TYPE_DATA_SOURCE:
					// A new source reloads without forcing a fetch and without notices.
					new DownloadEarthquakeInfo(false, false).execute();
					break;
				case GlobalHeader.SYSTEM_SETTING_TYPE_DATA_SUM:
				// These settings only refilter the list already held; no fetch is made.
				case GlobalHeader.SYSTEM_SETTING_TYPE_DATA_MAGNITUDE:
					filterInfoList();
					break;
				case GlobalHeader.SYSTEM_SETTING_TYPE_NOTICE_SWITCH:
					// notice_switch defaults to off.
					sendControl(settingsGlobal.getBoolean("notice_switch", false)
							? GlobalHeader.MAIN_SETTING_TYPE_DATA_START_NOTICE
							: GlobalHeader.MAIN_SETTING_TYPE_DATA_STOP_NOTICE);
					break;
				case GlobalHeader.SYSTEM_SETTING_TYPE_MARK_MAGNITUDE:
					markMagnitude = settingsGlobal.getBoolean("mark_magnitude", false);
					break;
				}
			}
		}
	}
}
