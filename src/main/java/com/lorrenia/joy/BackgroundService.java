/*
 * Runs the background earthquake refresh: it downloads a feed, parses and sorts it newest first,
 * compares it with the newest date saved for that source, and then notifies, broadcasts and stores
 * the new items. Work starts on two paths. A Timer runs autoUpdateOnTimer, which fills the static
 * list read through getRefreshedData and broadcasts how many items are new. A repeating
 * AlarmManager broadcast, plus an immediate run, drives noticeUpdateOnTimer, which posts a
 * status-bar notification. Both paths share dataSourceString, the ring and vibrate flags and the
 * static settingsGlobal, which are refreshed in onStart and in each received broadcast. The
 * database is opened in onCreate and closed in onDestroy.
 */
package com.lorrenia.joy;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.translate.Language;
import com.google.api.translate.Translate;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundService extends Service {


	private NotificationManager notificationMgr;
	public static final int NOTIFICATION_ID = 1;
	
	String feed = "http://earthquake.usgs.gov/earthquakes/catalogs/7day-M2.5.xml";
	
	/**
	 * Static result of the last autoUpdateOnTimer fetch. It is null before any fetch and after one
	 * that fails all three tries.
	 */
	static ArrayList<EarthquakeInfo> infoList;
	GetEarthquakeInfo earthquakeInfoList;
	
	EarthquakeDBAdapter earthquakeDBAdapter;
	
	/**
	 * "0" selects the USGS feed and "1" the CENC feed. Both update methods treat any value other
	 * than "0" as CENC when choosing preference keys.
	 */
	String dataSourceString;
	
	//  Use Android Alarm Service for the notice update
	AlarmManager alarms;
	/**
	 * Fires the "EarthquakeAlarmReceiver.ACTION_REFRESH_ALARM" broadcast. Cancelling it needs this
	 * same PendingIntent, so it is built once in onCreate.
	 */
	PendingIntent alarmIntent;	

	/* 计数使用 通知数量 */
	int notificationNum = 0;
	
	/**
	 * Handles settings-change and main-screen control broadcasts. It re-reads the preferences on
	 * every broadcast before acting, so the timer and alarm always pick up the current frequency
	 * and flags.
	 */
	public class ServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.v("Service", "receive a broadcast");
			
			// get the latest source of interest
			settingsGlobal = PreferenceManager.getDefaultSharedPreferences(BackgroundService.this);

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BackgroundService.this);
							
			Boolean autoUpdateSwitch = settings.getBoolean("auto_update_switch", true);
			
			// Get current data source information
			dataSourceString = settings.getString("data_source", "1");

			// get the ringtone and vibration flag
			noticeRingFlag = settings.getBoolean("notice_ring", true);
			noticeVibrateFlag = settings.getBoolean("notice_vibrate", true);
					
			if (intent.getAction().equals("SystemSetting.ACTION_CHANGE"))
			{
				Log.v("Service", "Receive a broadcast from system setting");	
				switch (intent.getIntExtra("SystemSetting.TYPE", -1))
				{
				case GlobalHeader.SYSTEM_SETTING_TYPE_DATA_UPDATE_SWITCH:
					if (autoUpdateSwitch)
					{
						Log.v("Service", "Receive a message from system setting to start update");
						// A cancelled Timer cannot be scheduled again, so the old one is cancelled
						// and a fresh Timer with a new task replaces it. This also keeps two
						// timers from running at once.
						if (timer != null)
							timer.cancel();
						// Start after delay seconds, then repeat at the update frequency
	
						task = new TimerTask() {
							public void run() {
								AutoUpdateDownload autoUpdateDownload = new AutoUpdateDownload();
								autoUpdateDownload.execute();
							}
						};
	
						String updateFrequency = settings.getString("auto_update_frequency", "10");
						// channeling to milliseconds	
						
						int timePeriod = Integer.parseInt(updateFrequency) * 60 * 1000;
	
						timer = new Timer();
						// With delay = 300, the first run comes 300000 ms (five minutes) after
						// scheduling, and later runs follow every timePeriod.
						timer.scheduleAtFixedRate(task,delay*1000,timePeriod);
					}
					else
					{
						Log.v("Service", "Receive a message from system setting to stop update");	
						if (timer != null)
							timer.cancel();
					}
					
					break;
				// Unlike the switch case above, this case never cancels the timer when auto update is
				// switched off.
				case GlobalHeader.SYSTEM_SETTING_TYPE_DATA_UPDATE_FREQUENCY:
					if (autoUpdateSwitch)
					{
						Log.v("Service", "Receive a message from system setting to change update frequency");
						if (timer != null)
							timer.cancel();
						// Start after delay seconds, then repeat at the update frequency
	
						task = new TimerTask() {
							public void run() {
								AutoUpdateDownload autoUpdateDownload = new AutoUpdateDownload();
								autoUpdateDownload.execute();
							}
						};
	
						String updateFrequency = settings.getString("auto_update_frequency", "10");
						// channeling to milliseconds	
						
						int timePeriod = Integer.parseInt(updateFrequency) * 60 * 1000;
	
						timer = new Timer();
						timer.scheduleAtFixedRate(task,delay*1000,timePeriod);
					}
					break;
				default:
					break;					
				}
			}
			else if (intent.getAction().equals("MainActivity.ACTION_SEND_CONTROL"))
			{	
				Log.v("Service", "Receive a broadcast from main activity");
				switch (intent.getIntExtra("Main.Type", -1))
				{
					// Starts the same fixed-rate auto update as the settings case, but it does not
					// check auto_update_switch.
					case GlobalHeader.MAIN_SETTING_TYPE_DATA_START_UPDATE:
					{
						Log.v("Service", "Start auto update from main activity");
						if (timer != null)
							timer.cancel();
						// Start after delay seconds, then repeat at the update frequency
	
						task = new TimerTask() {
							public void run() {
								AutoUpdateDownload autoUpdateDownload = new AutoUpdateDownload();
								autoUpdateDownload.execute();
							}
						};
	
						String updateFrequency = settings.getString("auto_update_frequency", "10");
						// channeling to milliseconds	
						int timePeriod = Integer.parseInt(updateFrequency) * 60 * 1000;
	
						timer = new Timer();
						timer.scheduleAtFixedRate(task,delay*1000,timePeriod);					
						break;
					}
					case GlobalHeader.MAIN_SETTING_TYPE_DATA_STOP_UPDATE:
					{
						Log.v("Service", "Stop auto update from main activity");
						if (timer != null)
							timer.cancel();
						break;
					}
					case GlobalHeader.MAIN_SETTING_TYPE_DATA_START_NOTICE:
					{
						Log.v("Service", "Start notice upate from main activity");
						// set notice update
						String noticeFrequency = settings.getString("auto_update_frequency", "10");
						int timePeriod = Integer.parseInt(noticeFrequency) * 60 * 1000;						
						// The first alarm fires one full period from now. The immediate run below
						// covers the time until then.
						alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
								SystemClock.elapsedRealtime() + timePeriod, // triggerAtTime
								timePeriod, alarmIntent);
						
						// to call noticeUpdateOnTimer
						NoticeUpdateDownload noticeUpdateDownload = new NoticeUpdateDownload();
						noticeUpdateDownload.execute();
						
						break;
					}
					case GlobalHeader.MAIN_SETTING_TYPE_DATA_STOP_NOTICE:
					{
						Log.v("Service", "Stop notice upate from main activity");						
						// cancel notice update
						alarms.cancel(alarmIntent);
						break;
					}
					default:
						break;
				}
			}
		}
	}
	ServiceReceiver serviceReceiver = null;
	TimerTask task = null;
	Timer timer = null;
	// delay in seconds before the first auto update
	private long delay = 300;
	private long period = 10;
	private Boolean noticeRingFlag = true;
	private Boolean noticeVibrateFlag = true;

	/**
	 * Runs the feed download and parsing off the calling thread. The TimerTasks and the receiver
	 * only launch these tasks.
	 */
	private class AutoUpdateDownload extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			autoUpdateOnTimer();
			return null;
		}
	}
	
	private class NoticeUpdateDownload extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			noticeUpdateOnTimer();
			return null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Registers the receiver before anything else, so control broadcasts reach the service as long
	 * as it lives. It also opens the database for both update methods and first removes expired
	 * earthquakes.
	 */
	@Override
	public void onCreate() {
		Log.v("Service", "create service");
		notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);		
	
		serviceReceiver = new ServiceReceiver();
		IntentFilter intentFilter = new IntentFilter();
		//  Process the broadcast from Main Activity
		intentFilter.addAction("MainActivity.ACTION_SEND_CONTROL");		
		intentFilter.addAction("SystemSetting.ACTION_CHANGE");		
		registerReceiver(serviceReceiver, intentFilter);
		
		// Set up the alarm service
		alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Create a broadcast intent
		Intent intentToFireAlarm = new Intent("EarthquakeAlarmReceiver.ACTION_REFRESH_ALARM");
		// Request code 0 with this action yields the same PendingIntent on each create, so
		// alarms.cancel in the receiver matches it.
		alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFireAlarm, 0);
		
		//  Remove all the expired earthquakes
		// Create the sqLiteHelper	    
    	earthquakeDBAdapter = new EarthquakeDBAdapter(BackgroundService.this);
		earthquakeDBAdapter.open();
		earthquakeDBAdapter.removeEarthquakeExpiredInDataBase();
		
		super.onCreate();
	}
	
	/**
	 * settingsGlobal must be set here, before startNoticeWhenStart, because noticeUpdateOnTimer
	 * reads the display threshold from it.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.v("Service", "start service");
		
		// get the latest source of interest
		settingsGlobal = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Initialize the settings information
		startNoticeWhenStart();
		
		//  Notify that the service has started
		Intent serviceStartedIntent = new Intent();
		serviceStartedIntent.setAction("BackgroundService.ACTION_DATA_REFRESHED");
		// set different type of data refreshed
		serviceStartedIntent.putExtra("BackgroundService.TYPE",GlobalHeader.SERVICE_SETTING_TYPE_START_FINISHED);
		// Tells listeners the service is ready, sent on every start, including repeated starts of
		// a running service.
		sendBroadcast(serviceStartedIntent);
		
		super.onStart(intent, startId);
	}

	/**
	 * The receiver is unregistered and the timer stopped before the database is closed, which
	 * keeps a scheduled update from using a closed adapter.
	 */
	@Override
	public void onDestroy() {
		Log.v("Service", "destroy service");
		if (serviceReceiver != null)
			unregisterReceiver(serviceReceiver);
		if (timer != null)
			timer.cancel();
		
		//  Close the database opened in the onCreate function
		earthquakeDBAdapter.close();
		
		super.onDestroy();
	}
	
	/**
	 * Returns the shared list itself, not a copy. Callers see whatever the last autoUpdateOnTimer
	 * run assigned.
	 */
	public static ArrayList<EarthquakeInfo> getRefreshedData()
	{
		return infoList;
	}
	
	/**
	 * Reloads the source and notification flags, then arms the repeating alarm and runs one notice
	 * update, but only when notices are on and EarthquakeWatcher did not start the service.
	 */
	public void startNoticeWhenStart()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Get current data source information
		dataSourceString = settings.getString("data_source", "1");	
		
		// get the ringtone and vibration flag, for a notice update started here
		noticeRingFlag = settings.getBoolean("notice_ring", true);
		noticeVibrateFlag = settings.getBoolean("notice_vibrate", true);
		
		Boolean noticeSwitch = settings.getBoolean("notice_switch", false);
		
		Boolean calledByEarthquakeWatcher = EarthquakeWatcher.isStartServiceByEarthquakeWatcher;
		
		Log.v("Service_CalledByEarthquakeWatcher", String.valueOf(calledByEarthquakeWatcher));
	
		if (noticeSwitch && !calledByEarthquakeWatcher)
		{
			Log.v("Service", "Start notice upate on boot or by alarm");
			// set notice update
			
			String noticeFrequency = settings.getString("auto_update_frequency", "10");
			int timePeriod = Integer.parseInt(noticeFrequency) * 60 * 1000;	
			
			long timeToRefresh = SystemClock.elapsedRealtime() +
			timePeriod;
			
			alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				timeToRefresh, // triggerAtTime
				timePeriod, alarmIntent);
			
			// to call noticeUpdateOnTimer
			NoticeUpdateDownload noticeUpdateDownload = new NoticeUpdateDownload();
			noticeUpdateDownload.execute();
		}
	}
	
	/**
	 * Every call reuses NOTIFICATION_ID, so each message replaces the previous one. The count
	 * shown on it is the running total kept in EarthquakeWatcher.newEarthquakeNoticeNum.
	 */
	private void displayNotificationMessage(String message) {		
		Notification notification = new Notification(R.drawable.icon, "有新地震信息",
				System.currentTimeMillis());
		// Launch EarthquakeWatcher when the notification is selected
		PendingIntent contentIntent = PendingIntent.getActivity(
				this, 0, new Intent(this, EarthquakeWatcher.class), 0);
		// Set Info about what to do when user chooses
		// this notification
		notification.setLatestEventInfo(this, EarthquakeWatcher.appName, 
				message, contentIntent);
		// Count the new earthquake notifications
		EarthquakeWatcher.newEarthquakeNoticeNum++;
		notification.number = EarthquakeWatcher.newEarthquakeNoticeNum;
		
		if (noticeRingFlag)
			notification.defaults |= Notification.DEFAULT_SOUND;
		
		if (noticeVibrateFlag) 
			notification.defaults |= Notification.DEFAULT_VIBRATE;	
	
		
		// Send notification to notification manager
		notificationMgr.notify(NOTIFICATION_ID, notification);
		
	}
	
	/**
	 * Fetches the selected feed, notifies for each item newer than the saved date whose magnitude
	 * meets data_display_magnitude, and saves the newest date. When the source's database flag is
	 * set, it also stores the items. If the fetch returned no items, nothing is changed and the
	 * service keeps running.
	 */
	public void noticeUpdateOnTimer() {
		Log.v("Service", "update the notice on timer");		

		ArrayList<EarthquakeInfo> infoListUpdate = new ArrayList<EarthquakeInfo>();
		String feedUpdate = null;

		int sourceFrom = GlobalHeader.USGSEARTHQUAKE;
		// For a value that is neither "0" nor "1", feedUpdate stays null and the fetch gets no
		// stream.
		if (dataSourceString.equals("0")) {
			feedUpdate = getString(R.string.feedUsgs);
			sourceFrom = GlobalHeader.USGSEARTHQUAKE;
		} else if (dataSourceString.equals("1")) {
			feedUpdate = getString(R.string.feedCenc);
			sourceFrom = GlobalHeader.CEICEARTHQUAKE;
		}

		infoListUpdate = fetchEarthquakeList(feedUpdate, sourceFrom);

		if (infoListUpdate == null || infoListUpdate.size() == 0)
		{
			if (infoListUpdate == null)
				Log.v("Service", "infoListUpdate is null");
			else
				Log.v("Service", "infoListUpdate size is 0");
			
			Log.v("Service","Http time out");
		}
		else
		{
			Log.v("Service", "infoListUpdate is ok");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");		
			// This fallback is the current time, kept only when the stored date fails to parse. No
			// past item is then counted as new.
			Date newestDate = new GregorianCalendar().getTime();
			Date noticeUpdateDate = infoListUpdate.get(0).date;
			String strNoticeUpdateDate = sdf.format(noticeUpdateDate);
			Log.v("noticeUpdateDate_Service", strNoticeUpdateDate);		
			
			// The default used when no date was saved is one second before the newest item. For
			// example, newest 12:00:05 gives 12:00:04, so on a first run only items stamped
			// 12:00:05 count as new.
			Date date = new Date(noticeUpdateDate.getTime() - (1000));	
			String strDate = sdf.format(date);	
		
			// Read the newest date in the preference
			SharedPreferences settings = getSharedPreferences("preferenceFile", MODE_PRIVATE);
			
			String strStoreDate;
			Boolean dbStored = false;
			double allowedMagitude = GlobalHeader.MODIFIED_USGS_MAGNITUDE;
			if (dataSourceString.equals("0")) {
				strStoreDate = settings
					.getString("earthquake_USGS_date", strDate);
				dbStored = settings.getBoolean("usgs_earthquake_database_table", false);
				allowedMagitude = GlobalHeader.MODIFIED_USGS_MAGNITUDE;
			} else {
				strStoreDate = settings.getString("earthquake_CENC_date",
					strDate);
				dbStored = settings.getBoolean("ceic_earthquake_database_table", false);
				allowedMagitude = GlobalHeader.MODIFIED_CEIC_MAGNITUDE;
			}	
			
			Log.v("StoreDate_Service", strStoreDate);
			
			try {
				newestDate = sdf.parse(strStoreDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}		
			
			// get the threshold for notification and displaying
			int threshold = Integer.parseInt(settingsGlobal.getString(
					"data_display_magnitude", "2"));
			
			int updateNum = 0;
			// The list is newest first, so the loop stops at the first item not after the saved
			// date. Everything older is skipped.
			for (; updateNum < infoListUpdate.size(); ++updateNum)
			{
				if (infoListUpdate.get(updateNum).date.compareTo(newestDate) > 0)
				{
					Log.v("Service", "Find a new earthquake item");
					if (infoListUpdate.get(updateNum).magnitude >= threshold) 
					{
						// Notify that the data is refreshed
						notificationNum += 1;
						
						String	message = infoListUpdate.get(updateNum).magnitude
											+ "级  " + infoListUpdate.get(updateNum).place;
						displayNotificationMessage(message);						
					}
					if (dbStored)
					{								
						earthquakeDBAdapter.insertEarthquake(
								infoListUpdate.get(updateNum), sourceFrom);														
					}
				}
				else
					break;				
			}
			// A positive updateNum means at least one item was newer. Index 0 holds the newest
			// date, which becomes the next baseline.
			if (updateNum > 0)
			{
				// Update the last refresh date
				noticeUpdateDate = infoListUpdate.get(0).date;
				strNoticeUpdateDate = sdf.format(noticeUpdateDate);
				Log.v("NewNoticeUpdateDate_Service", strNoticeUpdateDate);
			
				
				SharedPreferences.Editor editor = settings.edit();
				if (dataSourceString.equals("0")) {
					editor.putString("earthquake_USGS_date",
						strNoticeUpdateDate);
				} else {
					editor.putString("earthquake_CENC_date",
						strNoticeUpdateDate);
				}
				editor.commit();
			}
			
			if (dbStored)
			{
				
				// The upsert runs oldest first. After it, the list is put back in the order
				// parseEarthquakeStream gave it.
				Collections.sort(infoListUpdate, new EarthquakeInfo.TimeDescendingComparator());
				
				for (int i = 0; i < infoListUpdate.size(); ++i)
				{
					if (infoListUpdate.get(i).getMagnitude() >= allowedMagitude)
					{
						earthquakeDBAdapter.updateOrInsertEarthquake(infoListUpdate.get(i), sourceFrom);	
					}
				}
				Collections.sort(infoListUpdate, new EarthquakeInfo.TimeComparator());			

			}  
			
			// The service stops itself only after a fetch that returned items, and only when the
			// list did not start it, since the list's auto update and controls run through it.
			// After a failed fetch it keeps running.
			if (!EarthquakeWatcher.isStartServiceByEarthquakeWatcher)
				stopSelf();
		}
		
	}
	
	/**
	 * Same comparison as noticeUpdateOnTimer, but it broadcasts the count of new items at or above
	 * the display threshold instead of notifying. It also leaves the fetched list in the static
	 * infoList for getRefreshedData.
	 */
	public void autoUpdateOnTimer() {
		Log.v("Service", "update the earthquake on timer");
		String feedUpdate = null;
		
		int sourceFrom = GlobalHeader.USGSEARTHQUAKE;
		if (dataSourceString.equals("0"))
		{
			feedUpdate = getString(R.string.feedUsgs);
			sourceFrom = GlobalHeader.USGSEARTHQUAKE;
		}		
		else if (dataSourceString.equals("1"))
		{
			feedUpdate = getString(R.string.feedCenc);
			sourceFrom = GlobalHeader.CEICEARTHQUAKE;
		}
		// The field is replaced even when this fetch fails, so readers can get null or an empty
		// list after a failed update.
		infoList = fetchEarthquakeList(feedUpdate, sourceFrom);	
		
		if (infoList == null || infoList.size() == 0)
		{
			if (infoList == null )
				Log.v("Service", "the update infoList is null");
			else
				Log.v("Service", "the update infoList's size is 0");
			Log.v("Service","Http time out");
		}
		else
		{
			Log.v("Service", "infoListUpdate is ok");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");		
			Date newestDate = new GregorianCalendar().getTime();
			Date autoUpdateDate = infoList.get(0).date;
			String strAutoUpdateDate = sdf.format(autoUpdateDate);
			Log.v("autoUpdateDate_Service", strAutoUpdateDate);		
			
			Date date = new Date(autoUpdateDate.getTime() - (1000));	
			String strDate = sdf.format(date);	
		
			// Read the newest date in the preference
			SharedPreferences settings = getSharedPreferences("preferenceFile", MODE_PRIVATE);
			
			String strStoreDate;
			Boolean dbStored = false;
			double allowedMagitude = GlobalHeader.MODIFIED_USGS_MAGNITUDE;
			if (dataSourceString.equals("0")) {
				strStoreDate = settings
					.getString("earthquake_USGS_date", strDate);
				dbStored = settings.getBoolean("usgs_earthquake_database_table", false);
				allowedMagitude = GlobalHeader.MODIFIED_USGS_MAGNITUDE;
			} else {
				strStoreDate = settings.getString("earthquake_CENC_date",
					strDate);
				dbStored = settings.getBoolean("ceic_earthquake_database_table", false);
				allowedMagitude = GlobalHeader.MODIFIED_CEIC_MAGNITUDE;
			}	
			
			Log.v("StoreDate_Service", strStoreDate);
			
			try {
				newestDate = sdf.parse(strStoreDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// Judge whether there exist new earthquake information
			if (infoList.get(0).date.compareTo(newestDate) > 0)
			{
				int countNumNewEarthquake = 0;
				// get the threshold for notification and displaying
				int threshold = Integer.parseInt(settingsGlobal.getString(
						"data_display_magnitude", "2"));
				for (EarthquakeInfo info : infoList)
				{
					if (info.date.compareTo(newestDate) > 0)
					{
						if (info.magnitude >= threshold) 
							++countNumNewEarthquake;
					}
					else
					{
						break;
					}
				}		
				if (countNumNewEarthquake > 0)
				{
					// send the broadcast of refreshing data
					Intent newUpdateIntent = new Intent();
					newUpdateIntent.setAction("BackgroundService.ACTION_DATA_REFRESHED");
					newUpdateIntent.putExtra("BackgroundService.TYPE", GlobalHeader.SERVICE_SETTING_TYPE_NEW_UPDATE);
					newUpdateIntent.putExtra("NEWER_EARTHQUAKE_COUNT", countNumNewEarthquake);
					sendBroadcast(newUpdateIntent);
				}			
		
							
				Log.v("NewAutoUpdateDate_Service", strAutoUpdateDate);
				
				SharedPreferences.Editor editor = settings.edit();
				if (dataSourceString.equals("0")) {
					editor.putString("earthquake_USGS_date",
						strAutoUpdateDate);
				} else {
					editor.putString("earthquake_CENC_date",
						strAutoUpdateDate);
				}
				editor.commit();
		
			}
			
			
			
			// Store the newest item to database
			for (EarthquakeInfo info : infoList)
			{
				// Uses the newestDate read before the preference write above, so the same items
				// counted as new are inserted here.
				if (info.getDate().compareTo(newestDate) > 0)
				{
					Log.v("Service", "Find a new earthquake item");
					if (dbStored)
					{								
						earthquakeDBAdapter.insertEarthquake(
								info, sourceFrom);														
					}
				}
				else
					break;
			}
			
			if (dbStored)
			{
				// A copy is sorted, so the list that getRefreshedData hands out stays newest first.
				ArrayList<EarthquakeInfo> storeList = new ArrayList<EarthquakeInfo>(infoList);
				Collections.sort(storeList, new EarthquakeInfo.TimeDescendingComparator());
				
				for (int j = 0; j < storeList.size(); ++j)
				{
					if (storeList.get(j).getMagnitude() >= allowedMagitude)
					{
						earthquakeDBAdapter.updateOrInsertEarthquake(storeList.get(j), sourceFrom);	
					}
				}
			}
				
			
		}		
		

		
	}
	
	// 设置值
	private static SharedPreferences settingsGlobal;

	/**
	 * Null until onStart or a received broadcast has set it.
	 */
	public static SharedPreferences getGlobalPreferences() {
		return settingsGlobal;
	}

	/* Function to retrieve XML data from a feed URL */
	private InputStream executeHttpGet(String _feed) {
		InputStream inStream = null;
		try {

			URL earthquakeUrl;

			earthquakeUrl = new URL(_feed);
			URLConnection urlConnection = earthquakeUrl.openConnection();
	        
			HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
			
			if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inStream = httpUrlConnection.getInputStream();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return inStream;

	}

	/**
	 * Parses the XML for the given source. USGS place names are translated to simplified Chinese,
	 * and the list is then sorted newest first, the order both update methods depend on.
	 */
	private ArrayList<EarthquakeInfo> parseEarthquakeStream(InputStream inStream, int sourceFrom)
	{
		ArrayList<EarthquakeInfo> earthquakeList = new ArrayList<EarthquakeInfo>();
		// parse xml file
		AndroidSaxEarthquakeHandler androidSaxHandler = new AndroidSaxEarthquakeHandler(sourceFrom);
		earthquakeList = androidSaxHandler.parse(inStream);
		
		
		// Translate the place in English into chinese
		if (sourceFrom == GlobalHeader.USGSEARTHQUAKE)
		{
			Translate.setHttpReferrer("localhost");		
			  
			// for english to chinese
		    int listSize = earthquakeList.size();
		    // translate in batches of 100 places
		    int frame = 100; 
		    // Places are sent in batches of 100. For example, 250 items give roundNum = 2 and
		    // remain = 50: items 0–199 go in two full batches and 200–249 in the last call.
		    int roundNum = listSize / frame;
		    int remain = listSize % frame; 		    
		    
		    String[] before = new String[frame];
		    String[] after = new String[remain];	
		    
		    for (int i = 0; i < roundNum; ++i)
		    {
		    	for (int j = 0; j < frame; ++j)
		    	{
		    		before[j] = earthquakeList.get(i * frame + j).place;
		    		Log.v("place", j + before[j]);		    		
		    	}
		    	try 
		    	{
					// If the call throws, before is not reassigned, so the places written back for
					// this batch stay as they were.
					before = Translate.execute(before, Language.ENGLISH, Language.CHINESE_SIMPLIFIED);
				}
		    	catch (Exception e)
		    	{
					e.printStackTrace();
				}
		    	for (int j = 0; j < frame; ++j)
		    	{
		    		earthquakeList.get(i * frame + j).place = before[j];
		    	}  
		    }
		    
		    for (int i = 0; i < remain; ++i)
	    	{
	    		after[i] = earthquakeList.get(roundNum * frame+ i).place;
	    		Log.v("place", i + after[i]);		    		
	    	}
	    	try 
	    	{
	    		after = Translate.execute(after, Language.ENGLISH, Language.CHINESE_SIMPLIFIED);
			}
	    	catch (Exception e)
	    	{
				e.printStackTrace();
			}
	    	for (int i = 0; i < remain; ++i)
	    	{
	    		earthquakeList.get(roundNum * frame + i).place = after[i];
	    	} 
		}
		
		// Sort by time
		Collections.sort(earthquakeList, new EarthquakeInfo.TimeComparator());
		return earthquakeList;
	}
	
	
	/**
	 * Tries the download up to three times, back to back, retrying only when no stream came back.
	 * It parses the first stream it gets and returns null if all three tries fail.
	 */
	private ArrayList<EarthquakeInfo> fetchEarthquakeList(String _feed, int _sourceFrom)
	{
		ArrayList<EarthquakeInfo> earthquakeList = null;			
		InputStream inStream;
		// Download the earthquake information
		Log.v("BackgroundService","Start to handle earthquake data");		
		int countTimes = 0;
		int maxTimes = 3;
		while (countTimes < maxTimes)
		{
			++countTimes;
			inStream = executeHttpGet(_feed);
			if (inStream != null)
			{
				Log.v("BackgroundService","Get earthquake data instream");
				earthquakeList = parseEarthquakeStream(inStream, _sourceFrom);
				try {
					// The stream is closed only after parsing has consumed it.
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Log.v("BackgroundService","Get earthquake list");
				break;
			}
			else if (countTimes < maxTimes)
			{
				Log.v("Num_HttpFailed_DatabaseService", String.valueOf(countTimes));
			}
			else
			{
				Log.v("HttpFailed_DatabaseService", "Could not succeed Http connect");
			}
		}
		return earthquakeList;
	}
}
