package com.lorrenia.joy;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.google.api.translate.Language;
import com.google.api.translate.Translate;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

/**
 * This service is to initialize the data base when the application starts.
 * It will first check whether the data base has been initialized, if not, get
 * data from web sources and then fill in the database
 * 
 */
public class DataBaseService extends Service {

	/* URL address of web data source */
	public static final String USGSWeek = "http://earthquake.usgs.gov/earthquakes/catalogs/7day-M2.5.xml";
	/**
	 * This is source 1 in parseEarthquakeStream and the adapter; USGSWeek is source 0.
	 */
	public static final String CEICMonth = "http://www.ceic.ac.cn/ceic/home/rssFeed.action?file=30day-M3.xml";
	
	/**
	 * Opened in onCreate before the task runs, because the task inserts through it, and closed in
	 * onDestroy.
	 */
	EarthquakeDBAdapter earthquakeDBAdapter;
	InitializeDataBase initializeDataBase;

	/**
	 * Returns null, so this service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.v("DataBaseService", "create service");
		earthquakeDBAdapter = new EarthquakeDBAdapter(this);
		earthquakeDBAdapter.open();
		initializeDataBase = new InitializeDataBase();
		initializeDataBase.execute();
		super.onCreate();
	}
	
	
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.v("DataBaseService", "start service");
		super.onStart(intent, startId);
	}

	/**
	 * release all the resource when the service is destroyed
	 */
	@Override
	public void onDestroy() {
		Log.v("DataBaseService", "destroy service");
		earthquakeDBAdapter.close();

		super.onDestroy();
	}

	/* task to initialize the data base*/
	private class InitializeDataBase extends AsyncTask<Void, Void, Void> {

		/**
		 * Attempts per source, made back to back with no delay between them.
		 */
		private int retryTimes = 3;

		private InputStream inStream = null;
		private ArrayList<EarthquakeInfo> earthquakeList = null;
		
		@Override
		protected void onPreExecute() {
		
		}

		@Override
		protected Void doInBackground(Void... params) {
				
			SharedPreferences settings = getSharedPreferences("preferenceFile", MODE_PRIVATE);
			
			// Each source has its own flag, so a table filled on an earlier run is skipped while
			// the other is tried again.
			boolean hasCEICTable = settings.getBoolean("ceic_earthquake_database_table", false);
			if (hasCEICTable == false) {
				
				Log.v("InitialCEICTable_DataBaseService",
						"Start to handle ceic table in database");
				/*
				 * if the task to get ceic data fails, try 3 times
				 */
				int currentTimes = 0;
				while (currentTimes < retryTimes) { 

					currentTimes++;
					inStream = executeHttpGet(CEICMonth);
					if (inStream != null) {
						Log.v("InitialCEICTable_DataBaseService",
								"Get ceic data instream");
						earthquakeList = parseEarthquakeStream(inStream, GlobalHeader.CEICEARTHQUAKE);
						Log.v("InitialCEICTable_DataBaseService",
								"Get ceic earthquake list");
						fillDataBaseTable(earthquakeList, GlobalHeader.CEICEARTHQUAKE);
						Log.v("InitialCEICTable_DataBaseService",
								"finish initial ceic table in database");
						
						//update the shared preferences
						SharedPreferences.Editor editor = settings.edit();
						// Set only after the rows are inserted. If all attempts fail the flag
						// stays false, and the download is tried again the next time the service
						// is created.
						editor.putBoolean("ceic_earthquake_database_table", true);
						editor.commit();
						
					   break;	
					} else {//log
						if (currentTimes < retryTimes) {
							Log.v("Num_HttpFailed_DatabaseService", String.valueOf(currentTimes)); 
						} else {
							Log.v("HttpFailed_DatabaseService",
							"Could not succeed Http connect"); 
						}
					}	
				}	
			}
			
			boolean hasUSGSTable = settings.getBoolean("usgs_earthquake_database_table", false);
			if (hasUSGSTable == false) {
				Log.v("InitialUSGSTable_DataBaseService",
						"Start to handle usgs table in database");
				/*
				 * if the task to get usgs data fails, try 3 times
				 */
				int currentTimes = 0;
				while (currentTimes < retryTimes) {
					
					currentTimes++;
					inStream = executeHttpGet(USGSWeek);
					if (inStream != null) {
						Log.v("InitialUSGSTable_DataBaseService",
								"Get usgs data instream");
						earthquakeList = parseEarthquakeStream(inStream, GlobalHeader.USGSEARTHQUAKE);
						Log.v("InitialUSGSTable_DataBaseService",
								"Get usgs earthquake list");
						fillDataBaseTable(earthquakeList, GlobalHeader.USGSEARTHQUAKE);
						Log.v("InitialUSGSTable_DataBaseService",
								"finish initial usgs table in database");
						
						//update shared preferences
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("usgs_earthquake_database_table", true);
						editor.commit();
						
						break;	
					} else {//log
						if (currentTimes < retryTimes) {
							Log.v("Num_HttpFailed_DatabaseService", String.valueOf(currentTimes)); 
						} else {
							Log.v("HttpFailed_DatabaseService",
							"Could not succeed Http connect"); 
						}
					}
				}
			    
			}
			
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			/* notify that the database tables have been created */
			Intent finishDataBaseIntent = new Intent();
			// Sent whether or not either table was filled, so a receiver cannot tell success from
			// failure by this intent.
			finishDataBaseIntent
					.setAction("DatabaseService.ACTION_Finish_CreateTable");
			sendBroadcast(finishDataBaseIntent);

			// Stopping leads to onDestroy, which closes the database only after doInBackground has
			// finished its inserts.
			stopSelf();
		}

	}

	/**
	 * get data from web source using Http Get method
	 * 
	 * @param _feed
	 *            the URL address
	 * @return the input stream of input data
	 */
	private InputStream executeHttpGet(String _feed) {

		// Stays null for any non-200 response or any exception, which the caller counts as a
		// failed attempt.
		InputStream inStream = null;

		try {
			URL earthquakeFeed = new URL(_feed);
			URLConnection urlConnection = earthquakeFeed.openConnection();
			HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
			int responseCode = httpUrlConnection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				inStream = httpUrlConnection.getInputStream();
			} else {
				httpUrlConnection.disconnect();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return inStream;
	}

	/**
	 * parse the data from the input stream, also translate the earthquake place
	 * name using Google service
	 * 
	 * @param inStream
	 *            input stream of data
	 * @param sourceFrom
	 *            source center of the data, USGS=0, CEIC=1
	 * @return earthquake information list
	 */
	private ArrayList<EarthquakeInfo> parseEarthquakeStream(InputStream inStream, int sourceFrom) {

		ArrayList<EarthquakeInfo> earthquakeList = new ArrayList<EarthquakeInfo>();
		
		AndroidSaxEarthquakeHandler androidSaxHandler = new AndroidSaxEarthquakeHandler(sourceFrom);
		earthquakeList = androidSaxHandler.parse(inStream);

		/*
		 * if earthquake information is from USGS, do translation of names
		 */
		if (sourceFrom == GlobalHeader.USGSEARTHQUAKE) {

			/* set the translation parameters by google services */
			Translate.setHttpReferrer("localhost");

			// Names are sent in batches of 100. For example, 250 earthquakes give group 2 and
			// remainder 50, so two calls of 100 and one of 50.
			int i = 0, k = 0;
			int total = earthquakeList.size();
			int arraySize = 100; // max number of array size
			int group = total / arraySize; // group
			int remainder = total % arraySize; // remainder

			/* Translate by group */
			String[] placeTranslated = new String[arraySize];
			String[] placeRemainder = new String[remainder];
			for (i = 0; i < group; i++) {

				/* get the array of place names */
				for (k = 0; k < arraySize; k++) {

					placeTranslated[k] = earthquakeList.get(i * arraySize + k).place;
					Log.v("place", k + placeTranslated[k]);

				}

				/*
				 * translate the place names from English to Chinese
				 */
				try {
					// If this throws, placeTranslated still holds the English names, and those are
					// written back.
					placeTranslated = Translate.execute(placeTranslated,
							Language.ENGLISH, Language.CHINESE_SIMPLIFIED);
				} catch (Exception e) {
					e.printStackTrace();
				}

				/* set the translated names to corresponding EarthquakeInfo */
				for (k = 0; k < arraySize; k++) {

					earthquakeList.get(i * arraySize + k).place = placeTranslated[k];

				}

			}

			/* the last group of array */
			for (i = 0; i < remainder; i++) {
				placeRemainder[i] = earthquakeList.get(arraySize * group + i).place;
				Log.v("place", i + placeRemainder[i]);
			}
			try {
				placeRemainder = Translate.execute(placeRemainder,
						Language.ENGLISH, Language.CHINESE_SIMPLIFIED);
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (i = 0; i < remainder; i++) {
				earthquakeList.get(arraySize * group + i).place = placeRemainder[i];
			}

		}
		
		/*
		 * order the earthquake by time, oldest first
		 */
		Collections.sort(earthquakeList, new EarthquakeInfo.TimeDescendingComparator());

		// Sorted oldest first for both sources, after any translation.
		return earthquakeList;
	}

	/**
	 * insert the earthquake into data base
	 * 
	 * @param _earthquakeList
	 *            the list of earthquakes
	 */
	private void fillDataBaseTable(ArrayList<EarthquakeInfo> _earthquakeList, int _sourceFrom) {
		// Rows are inserted in list order, into the table picked by _sourceFrom rather than by
		// each item's own source field.
		for (int i = 0; i < _earthquakeList.size(); i++) {
			EarthquakeInfo eartquake = _earthquakeList.get(i);
			earthquakeDBAdapter.insertEarthquake(eartquake, _sourceFrom);
		}

	}

}
