/*
 * Shows recent earthquakes as markers on a map, together with the user's position and buttons that
 * jump either to that position or to a fixed centre. On each resume, a background task reads the
 * quake list from EarthquakeWatcher into the static infoList. It turns every entry into a Bundle
 * through getInfoBundle and then into a one-item MarkItemizedOverlay. On the UI thread, these
 * overlays replace whatever the map held, and the map recentres on the mean quake position. The
 * options menu toggles satellite imagery, and that choice is held in a static flag so a later
 * instance of the activity opens in the same mode.
 */
package com.lorrenia.joy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class EarthquakeMapView extends MapActivity {
	private final static String LOG_TAG = "EarthquakeMapView";
	/**
	 * Quake list from the most recent download; getSingleInfo and the marker Bundles index into
	 * it, and it stays null until doInBackground first assigns it.
	 */
	private static ArrayList<EarthquakeInfo> infoList;
	
    MapView mapAll;
    MapController mapCon;
	MarkItemizedOverlay itemizedOverlay, itemM2Overlay, itemM3Overlay, 
	                    itemM4Overlay, itemM5Overlay, itemM6Overlay, 
	                    itemM7Overlay;
	List<Overlay> mapOverlyas; 
	LocationManager locationManager ;
	MyLocationOverlay whereAmI = null;
	/**
	 * Begins as a Location with no real fix and is filled in onCreate, either from the last GPS
	 * fix or from fixed fallback coordinates.
	 */
	Location myLocation = new Location("myLocation");
	CustomLocationListener customLocationListener = null;
	/**
	 * Static, so the chosen map mode outlives this activity instance and onCreate reapplies it.
	 */
	private static boolean isSatellite = false;
	Button listviewBtn;
	/**
	 * onMenuItemSelected switches on these ids, and onCreateOptionsMenu adds the item with
	 * menuLayer; only their distinctness matters.
	 */
	private final int menuMode = Menu.FIRST;
	private final int menuSet  = Menu.FIRST+2;
	private final int menuHelp = Menu.FIRST+3;
	private final int menuLayer = Menu.FIRST+5;
	private final int menuLocation = Menu.FIRST+6;
	private final int menuCenter = Menu.FIRST+7;
	String feed;
	/**
	 * Index of the ticked entry in the data-mode dialog, used for both the itemsName and feedItems
	 * arrays, so those two arrays must list their entries in the same order.
	 */
	private int chooseItem = 1;
	
	int maxNumMark = 50;

	
	/**
	 * Dialog id that onCreateDialog answers with the horizontal progress dialog.
	 */
	private static final int PROGRESS_DIALOG = 0;
	/**
	 * Assigned only in onCreateDialog and reset to null on dismiss; the download task checks it
	 * for null before each update.
	 */
	private ProgressDialog progressBar = null;
	ProgressDialog progressCircle = null;
	
	/**
	 * Static; holds either the fixed centre set by the button or menu, or the mean quake position
	 * computed after a download.
	 */
	private static GeoPoint centerPoint = null;

	private int initialZoomLevel = 4;
	
	DownloadEarthquakeInfo downloadEarthquakeInfo;
	GetEarthquakeInfo earthquakeInfoList;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mapview);
        mapAll = (MapView)findViewById(R.id.mapView);
        mapAll.setBuiltInZoomControls(true);
        
        if(isSatellite == false){
        	mapAll.setSatellite(false);
        }else{
        	mapAll.setSatellite(true);
        }
        
        mapCon = mapAll.getController();        
        mapCon.setZoom(initialZoomLevel); // Zoom 1 is world view
             
        mapOverlyas = mapAll.getOverlays();
      
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);  
       
        // Get my latest location
        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        
        if(gpsLocation != null){
        	myLocation.set(gpsLocation);
        }
        else{
        	myLocation.setLatitude(39.907445);
        	myLocation.setLongitude(116.408329);        
        }
        Log.v("GPS_Map", String.valueOf(myLocation.getLatitude()));

        // Built here but not enabled yet; onResume enables it and onPause disables it.
        whereAmI = new MyLocationOverlay(this, mapAll);  
         
        LayoutInflater inflater = getLayoutInflater(); 
        View layout = inflater.inflate(R.layout.mapicon, 
        		         (ViewGroup)findViewById(R.id.mapicon_layout_root));
      
        Button locationBtn = (Button) layout.findViewById(R.id.locationBtn);
        locationBtn.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.v("MapView", "LocationBtn clicked");
				// Stays null until the overlay has its first fix, in which case the user gets a
				// toast instead of a map move.
				GeoPoint locationPoint = whereAmI.getMyLocation();
				if(locationPoint != null) {
					Log.v("GPS_Map", String.valueOf(locationPoint.getLatitudeE6()/1e6));
					mapCon.animateTo(whereAmI.getMyLocation());
				}
				else{
					Log.v("GPS_Map", "Can not get my location");
					Toast.makeText(getBaseContext(), "正在获取位置信息，请稍后...", Toast.LENGTH_LONG).show();
				}
			}      	
        });
        
        Button centerBtn = (Button) layout.findViewById(R.id.centerBtn);
        centerBtn.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.v("MapView", "CenterBtn clicked");
				mapCon.setZoom(initialZoomLevel);
				// GeoPoint takes microdegrees, so 35000000 and 104000000 mean 35.0 and 104.0
				// degrees.
				centerPoint = new GeoPoint(35000000, 104000000);
				mapCon.animateTo(centerPoint);	
			}        	
         });
        
        DisplayMetrics dm = getResources().getDisplayMetrics(); 
        
        // Positions the button panel in pixels near the bottom-right corner; for example, width
        // 480 at density 1.5 gives 480 - 60 = 420, and height 800 gives 800 - 225 = 575.
        int pointx = (int) (dm.widthPixels-40*dm.density);
        int pointy = (int) (dm.heightPixels-150*dm.density);   
               
        Log.v("MapView_Width", String.valueOf(pointx));
        Log.v("MapView_Height", String.valueOf(pointy));
         
        // With CENTER alignment, the panel's centre, not its top-left corner, is placed at pixel
        // pointx, pointy inside the map.
        MapView.LayoutParams mapIconLayout =  
         new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, 
      		          MapView.LayoutParams.WRAP_CONTENT, 
      		          pointx, pointy, MapView.LayoutParams.CENTER);
          
        mapAll.addView(layout, mapIconLayout);         
    }
    
    
    /**
     * Only PROGRESS_DIALOG yields a dialog; any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case PROGRESS_DIALOG:
                // Kept in a field so the download task can set its maximum and progress from the
                // UI thread.
                progressBar = new ProgressDialog(EarthquakeMapView.this);
                progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressBar.setTitle("处理中...");
                progressBar.setMessage("正在添加标记，请稍后...");
                dialog = progressBar;
                break;
            default:
                dialog = null;
        }
        return dialog;
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {        
        menu.add(0, menuLayer, 5, "背景图层").setIcon(R.drawable.maplayer);          
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {            
            case menuMode:
            	AlertDialog.Builder dataMode = new AlertDialog.Builder(this);
            	dataMode.setTitle("数据模式");
            	dataMode.setSingleChoiceItems(                 		
                		EarthquakeMapView.this.getResources().getStringArray(R.array.itemsName),
                		chooseItem,
                		new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Records the selection only; nothing is applied until the
								// positive button is pressed.
								chooseItem = which;
							}	            		
                		}                		
                );
            	dataMode.setPositiveButton("确定", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads the feed at the chosen index, then starts a fresh download task;
						// each AsyncTask instance can execute only once.
						feed = EarthquakeMapView.this.getResources().getStringArray(R.array.feedItems)[chooseItem];
						downloadEarthquakeInfo = new DownloadEarthquakeInfo();
		                downloadEarthquakeInfo.execute();
						
					}            		
            	});
            	dataMode.setNegativeButton("取消", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}            		
            	});
            	dataMode.create();
            	dataMode.show();
            	break;
            case menuLayer:
            	// Flips both the map and the static flag together so a recreated activity matches
            	// the current view.
            	if(isSatellite == true){
            		mapAll.setSatellite(false);
            		isSatellite = false;
            	}else{
            		mapAll.setSatellite(true);
            		isSatellite = true;
            	}       
                break;
            case menuHelp:            	
            	Intent helpIntent = new Intent();
            	helpIntent.setClass(this, Help.class);
            	startActivity(helpIntent);
            	break;
            case menuLocation:        	
            	// Each selection adds another overlay; the next onPostExecute clears the overlay
            	// list, which removes them again.
            	MyLocationOverlay myLocationOverlay = new MyLocationOverlay(this, mapAll);
				myLocationOverlay.enableMyLocation(); 				
				mapOverlyas.add(myLocationOverlay);
            	break;
            
            case menuCenter:
            	// Same centre and zoom as the centre button, except that this path animates first
            	// and zooms afterwards.
            	centerPoint = new GeoPoint(35000000, 104000000);
				mapCon.animateTo(centerPoint);
				mapCon.setZoom(initialZoomLevel);
            	break;
        }
        
        return super.onMenuItemSelected(featureId, item);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Asks for confirmation; returning true consumes the key so the default back action
            // does not close the activity.
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle("提示");
                alertBuilder.setMessage("要退出中国地震网吗？");
                alertBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();     
                        // Ending the process after finish also discards the static infoList,
                        // isSatellite and centerPoint.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                alertBuilder.setNegativeButton(R.string.cancel,null );
                alertBuilder.create().show();
                return true;
            }
            return super.onKeyDown(keyCode, event);
    }
    
    
    /**
     * num must lie between 0 and infoList.size() - 1, and infoList must already be loaded.
     */
    public Bundle getSingleInfo(int num){
    	
    	EarthquakeInfo info = infoList.get(num);
    	return getInfoBundle(info);
    }
    
    /**
     * The details of one quake under the keys that EarthquakeDetailsView reads; the list uses it
     * too.
     */
    static Bundle getInfoBundle(EarthquakeInfo info){
    	
    	Bundle infoBundle = new Bundle();
    	
    	Location location = info.location;
    	String place = info.place;
    	double magnitude = info.magnitude;
    	double elev = info.elev;
    	double distance = info.distance;
    	
    	infoBundle.putString("date", info.getDateString());  
    	infoBundle.putLong("date_time_long", info.getDate().getTime());
        // Stored as microdegrees in a double, so 35.5 becomes 35500000.0; readers truncate it to
        // an int to build a GeoPoint.
        infoBundle.putDouble("latitude", location.getLatitude()*1E6);
        infoBundle.putDouble("longitude", location.getLongitude()*1E6);            
        infoBundle.putString("place",  place);
        infoBundle.putDouble("magnitude", magnitude);
        infoBundle.putDouble("elev", elev);
        infoBundle.putDouble("distance", distance);  
        
        // Several keys differ from their getter names (historicmap1900 comes from
        // getHistoricmapOneLink, for instance), so readers must use these exact keys.
        infoBundle.putString("shakemap", info.getShakemapLink());
        infoBundle.putString("historicmap1900", info.getHistoricmapOneLink());
        infoBundle.putString("historicmapthisyear", info.getHistoricmapTwoLink());
        infoBundle.putString("historicmap1900_7", info.getHistoricmapThreeLink());
        infoBundle.putString("hazardmap", info.getHistoricmapFourLink());
        infoBundle.putString("historicmapcmt", info.getHistoricmapFiveLink());
        infoBundle.putString("populationexposure", info.getPopulationExposuremapLink()); 
        infoBundle.putString("densityimage", info.getDensityImageLink());
        infoBundle.putString("pwaveimage", info.getPWaveImageLink());
    	
    	return infoBundle; 
    }
 
    @Override
    protected boolean isLocationDisplayed() {
    	// MapActivity asks this to learn whether the user's position is being shown; the answer
    	// follows whereAmI's enabled state.
    	return whereAmI.isMyLocationEnabled();
    }
 
    @Override
    protected boolean isRouteDisplayed() {      
        // No route is ever drawn, so this is always false.
        return false;
    }
    
    @Override
    public void onStart()
	{
		Log.v("MapActivity", "onStart map activity");
		super.onStart();
	}
	
	@Override
	public void onRestart()
	{
		Log.v("MapActivity", "onRestart map activity");
		super.onRestart();
	}
    
	@Override
	public void onResume()
	{		
		Log.v("MapActivity", "onResume map activity");
		super.onResume();  
		
		
		// Location updates start on every resume and stop in onPause. The overlay is added to the
		// map with the markers, on the UI thread, since this runnable may run off it.
		whereAmI.enableMyLocation();  
		whereAmI.runOnFirstFix(new Runnable() {
			public void run() {		
				mapAll.postInvalidate();
				
				GeoPoint locationPoint = whereAmI.getMyLocation();
				if(locationPoint != null) {
					Log.v("GPS_Map_First", String.valueOf(locationPoint.getLatitudeE6()/1e6));
				}
				else{
					Log.v("GPS_Map_First", "Can not get my location");
				}
			}
		});
		
		// A fresh download runs on every resume, so coming back to the screen rebuilds all the
		// markers.
		downloadEarthquakeInfo = new DownloadEarthquakeInfo();
		downloadEarthquakeInfo.execute();		
	}
	
	@Override
	public void onPause()
	{
		Log.v("MapActivity", "onPause map activity");
		
		// Dialogs still showing when the activity pauses are dismissed and dropped so they do not
		// outlive its window.
		if(progressBar != null){
			progressBar.dismiss();
			progressBar = null;
		}
		
		if(progressCircle != null){
			progressCircle.dismiss();
			progressCircle = null;
		}
		
		super.onPause();
		// Stops the location updates that onResume started.
		whereAmI.disableMyLocation();
		// Unregisters the custom listener only when one is set, and clears the field so the
		// removal happens once.
		if(customLocationListener != null) {
			locationManager.removeUpdates(customLocationListener);
			customLocationListener = null;			
		}
		
	}
	
	@Override
	public void onStop()
	{
		Log.v("MapActivity", "onStop map activity");
		super.onStop();	
	}
	
	@Override
	public void onDestroy()
	{
		Log.v("MapActivity", "onDestroy map activity");
		super.onDestroy();	
	}
	
	/**
	 * Keeps the best location seen so far and moves the map to each location it accepts.
	 */
	class CustomLocationListener implements LocationListener 
	{ 
		private Location currentLocation;
		public void onLocationChanged(Location location) 
		{ 
			Log.v(LOG_TAG, "Got New Location of provider:" + location.getProvider());
			// The first location is accepted without comparison; every later one must pass
			// UtilityTool.isBetterLocation.
			if(currentLocation != null) {
				if(UtilityTool.isBetterLocation(location, currentLocation)) {
					Log.v(LOG_TAG, "It's a better location");
					currentLocation = location;
					// Converts degrees to integer microdegrees; for example, 39.5 becomes
					// 39500000.
					GeoPoint locationPoint = new GeoPoint((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6));
					setLocationOnMap(locationPoint);
				}
				else{
					Log.v(LOG_TAG, "Not very good!");
				}
			}
			else {
				Log.v(LOG_TAG, "It's first location");
				currentLocation = location;
				GeoPoint locationPoint = new GeoPoint((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6));
				setLocationOnMap(locationPoint);
			}
			// Remove the listener once a network location has arrived
			if(LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
				locationManager.removeUpdates(this);
			}
		}
			
		/**
		 * The toast appears for whichever provider is disabled, not just GPS.
		 */
		public void onProviderDisabled(String provider) 
		{ 
			Log.v(LOG_TAG, "GPS Provider disabled...");
			Toast.makeText(getBaseContext(), "GPS设备被禁用...", Toast.LENGTH_LONG).show();
		}
	
		public void onProviderEnabled(String provider) 
		{ 
		}
	
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{ 
		}		
	}
	
	private void setLocationOnMap(GeoPoint locationPoint) {
		mapCon.animateTo(locationPoint);			
	}
	
	
	
	/**
	 * Builds the marker overlays in doInBackground, off the UI thread, and touches dialogs and the
	 * map only in onProgressUpdate and onPostExecute, which run on the UI thread.
	 */
	private class DownloadEarthquakeInfo extends AsyncTask<Void, Integer, Void> {

        ArrayList<MarkItemizedOverlay> itemOverlayList;
		/**
		 * True until the first progress value arrives; that first value is read as the item count,
		 * not as a position.
		 */
		boolean flag = true;
		/**
		 * Running sums of microdegree coordinates that onPostExecute divides by the count to get
		 * the mean.
		 */
		double centerLatitude = 0;
		double centerLongitude = 0;
		
        @Override
        protected void onPreExecute() {
			// No spinner is shown here; clearing the field makes the dismissal step in
			// onProgressUpdate a no-op.
			progressCircle = null;
        }
		        
        @Override
        protected Void doInBackground(Void... params) {
            // Replaces the shared static list, so getSingleInfo below reads the entries that were
            // just fetched.
            infoList = EarthquakeWatcher.getOperatorInfoList();
            
            int size = infoList.size();		
            
            // This first publish carries size, which onProgressUpdate uses as the bar's maximum.
            publishProgress(size);

			itemOverlayList = new ArrayList<MarkItemizedOverlay>();
            
            for(int i=0; i<size; i++) {                
                
                Bundle singleBundle = EarthquakeMapView.this.getSingleInfo(i);

                Double latitude = singleBundle.getDouble("latitude");
                Double longitude = singleBundle.getDouble("longitude");
                centerLatitude += latitude;
                centerLongitude += longitude;
                double magnitude = singleBundle.getDouble("magnitude");
                long earthquakeTime = singleBundle.getLong("date_time_long");
                // intValue truncates the microdegree doubles, losing any fractional microdegree.
                GeoPoint geo = new GeoPoint(latitude.intValue(), longitude.intValue());   
                                                   
                OverlayItem overlayItem = new OverlayItem(geo, "", "");
                      
                //insert markers for the earthquake 
                int pinId = UtilityTool.getDrawableID(earthquakeTime, magnitude);
                
                // The pin drawable depends on both the quake's time and its magnitude through
                // UtilityTool.getDrawableID.
                Drawable drawable = EarthquakeMapView.this.getResources().getDrawable(pinId);
                	
                // Each quake gets its own overlay holding a single item, with its Bundle attached
                // for the marker to use.
                MarkItemizedOverlay itemOverlay = new MarkItemizedOverlay(drawable, EarthquakeMapView.this);                                                           
                
                itemOverlay.addOverlayWithBundle(overlayItem, singleBundle);
                itemOverlayList.add(itemOverlay);
                
                // Sends indices 0 through size - 1, so the bar's highest value is one less than
                // its maximum.
                publishProgress(i);
            }
            
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
			// The first call sets the maximum and flips the flag; every later call moves the bar
			// to the index it received.
			if(flag) {
				if(progressCircle != null) {
					progressCircle.dismiss();
					progressCircle = null;
				}
				if(progressBar != null) {
					progressBar.setMax(progress[0]);
				}				
				flag = false;
			}
			else {
				if(progressBar != null) {
					progressBar.setProgress(progress[0]);
				}
			}		
        }

        protected void onPostExecute(Void result) {           
            // This clears every overlay before the quake markers and then whereAmI are re-added.
            mapOverlyas.clear();  
            for(int i=0; i<itemOverlayList.size(); i++) {
                mapOverlyas.add(itemOverlayList.get(i));
            }
            // whereAmI is added after the markers, so it is drawn last and sits above them.
            mapOverlyas.add(whereAmI);
            mapAll.postInvalidate();
            
            // Mean of the summed positions; for example, quakes at 30000000 and 40000000
            // microdegrees give 70000000 / 2 = 35000000.
            centerLatitude = centerLatitude/EarthquakeMapView.infoList.size();
            centerLongitude = centerLongitude/EarthquakeMapView.infoList.size();
            EarthquakeMapView.centerPoint = new GeoPoint((int)centerLatitude, (int)centerLongitude);  
            mapCon.animateTo(EarthquakeMapView.centerPoint);    
            
            // The dialog is dismissed only after the overlays and the centre are in place.
            if(progressBar != null) {
                progressBar.dismiss();
                progressBar = null;
            }             
        }
    }
      
}
