/*
 * Shows one earthquake, passed in as an intent bundle extra, on a map with a pin chosen from the
 * event's time and magnitude. Below the map is a text block of magnitude, depth, coordinates and
 * time, ending in the user's distance, which is filled in once a position is known. onCreate
 * builds the map, overlays, buttons and text, then starts JudgeEarthquakeMapLink, which probes
 * several image links over HTTP on a worker thread. The probes set the has-flags that
 * onPrepareOptionsMenu reads each time the menu opens. Probe results are kept in static parallel
 * lists shared by all instances, so a probed link is not requested again in the same process. The
 * distance text is written from three places: the location button, the first-fix message handled
 * by distanceUpdateHandler, and setLocationOnMap.
 */
package com.lorrenia.joy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class EarthquakeDetailsView extends MapActivity {
	
	/**
	 * Tag for the location listener's log lines; the other log calls pass their own literal tags.
	 */
	private static final String LOG_TAG="EarthquakeDetailsView";

	MapView mapDetail;
	GeoPoint geoCenter;
	MapController mapCon;
	TextView nameDetail,earthquakeName,detailsView;	
	/**
	 * Applied once in onCreate, before the map animates to the epicentre.
	 */
	private int initialZoomLevel=8;
	/**
	 * Pin bitmap size in pixels; OverPoint.draw uses it to put the bitmap's bottom centre on the
	 * epicentre.
	 */
	static int pinWidth=40,pinHeight=51;
	
	/**
	 * Static, so a layer picked from the menu also applies to the next details screen opened in
	 * the same process; onCreate applies it to the new map.
	 */
	private static boolean isSatellite=false;
	
	/**
	 * Values for Message.what, sent from the first-fix runnable to distanceUpdateHandler.
	 */
	private static int LocateTrue=1;
	private static int LocateFalse=0;
		
	/**
	 * Holds the extra from the launching intent; later code reads it without null checks, so the
	 * launching intent must carry it.
	 */
	Bundle detailsBundle;
	/**
	 * Process-wide probe cache: a link's index in this list is the index of its result in
	 * hasShakeMapList, so the two lists must always be appended together. Because the lists are
	 * static, reopening the same event reuses the stored result instead of making another HTTP
	 * request.
	 */
	private static ArrayList<String> shakeMapLinkList=new ArrayList<String>();
	private static ArrayList<Boolean> hasShakeMapList=new ArrayList<Boolean>();
	private static ArrayList<Bitmap> shakeMapBitmapList=new ArrayList<Bitmap>();
	
	private static ArrayList<String> historicMap1900LinkList=new ArrayList<String>();
	private static ArrayList<Boolean> hasHistoricMap1900List=new ArrayList<Boolean>();
	
	private static ArrayList<String> historicMapThisyearLinkList=new ArrayList<String>();
	private static ArrayList<Boolean> hasHistoricMapThisyearList=new ArrayList<Boolean>();
	private static ArrayList<Bitmap> historicMapThisyearBitmapList=new ArrayList<Bitmap>();
	
	private static ArrayList<String> historicMap1900_7LinkList=new ArrayList<String>();
	private static ArrayList<Boolean> hasHistoricMap1900_7List=new ArrayList<Boolean>();
	
	private static ArrayList<String> historicMapCMTLinkList=new ArrayList<String>();
	private static ArrayList<Boolean> hasHistoricMapCMTList=new ArrayList<Boolean>();
	
	private static ArrayList<String> hazardMapLinkList=new ArrayList<String>();
	private static ArrayList<Boolean> hasHazardMapList=new ArrayList<Boolean>();
	private static ArrayList<Bitmap> hazardMapBitmapList=new ArrayList<Bitmap>();
	
	private static ArrayList<String> populationExposureMapLinkList=new ArrayList<String>();
	private static ArrayList<Boolean> hasPopulationExposureMapList=new ArrayList<Boolean>();
	
	private static ArrayList<String> densityImageLinkList=new ArrayList<String>();
	private static ArrayList<Boolean> hasDensityImageList=new ArrayList<Boolean>();
	
	private static ArrayList<String> pWaveImageLinkList=new ArrayList<String>();
	private static ArrayList<Boolean> hasPWaveImageList=new ArrayList<Boolean>();
	
	/**
	 * Per-instance flag and link for each image kind, written by onCreate or the judge methods
	 * (the latter on the worker thread) and read by the menu methods.
	 */
	private boolean hasShakeMap=false;
	private String shakeMapLink=null;
	
	private boolean hasHistoricMap1900=false;
	private String historicMap1900Link=null;
	
	private boolean hasHistoricMapThisyear=false;
	private String historicMapThisyearLink=null;
	
	private boolean hasHistoricMap1900_7=false;
	private String historicMap1900_7Link=null;
	
	private boolean hasHistoricMapCMT=false;
	private String historicMapCMTLink=null;
	
	private boolean hasHazardMap=false;
	private String hazardMapLink=null;
	
	private boolean hasPopulationExposureMap=false;
	private String populationExposureMapLink=null;
	
	private boolean hasDensityImage=false;
	private String densityImageLink=null;
	
	private boolean hasPWaveImage=false;
	private String pWaveImageLink=null;
	
	//背景图层菜单项
	private final int menuLayer=Menu.FIRST;
	//地震动图菜单项
	private final int menuShakeMap=Menu.FIRST+1;
	//历史地震_1900年以来菜单项
	private final int menuHistoricMap1900=Menu.FIRST+2;
	//历史地震_今年以来菜单项
	private final int menuHistoricMapThisyear=Menu.FIRST+3;
	//历史地震_1900_7菜单项
	private final int menuHistoricMap1900_7=Menu.FIRST+4;
	//危险性地图菜单项
	private final int menuHazardMap=Menu.FIRST+5;
	//历史CMT菜单项
	private final int menuHistoricMapCMT=Menu.FIRST+6;
	//地震人口暴露图菜单项
	private final int menuPopulationExposureMap=Menu.FIRST+7;
	//地震_密度图
	private final int menuDensityImage=Menu.FIRST+8;
	//地震_P波传播图
	private final int menuPWaveImage=Menu.FIRST+9;
	
	/**
	 * Draws the user's position and supplies the fix used for the distance; it is enabled in
	 * onResume and disabled in onPause.
	 */
	MyLocationOverlay whereAmI=null;
	/**
	 * Filled in onCreate from the last known GPS fix, or from fixed default coordinates when there
	 * is none.
	 */
	Location myLocation=new Location("myLocation");
	/**
	 * Unregistered and cleared in onPause whenever it is set.
	 */
	CustomLocationListener customLocationListener=null;
	LocationManager locationManager;
	//不含震中距的详情文本，定位后再追加距离
	private String detailsWithoutDistance=null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.v("MapDetail","OnCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.details);
	
		Intent detailsIntent=getIntent();
		if(detailsIntent!=null){
			detailsBundle=detailsIntent.getBundleExtra("android.intent.extra.earthquakedetails");
			if(detailsBundle!=null){
				Double latitude=detailsBundle.getDouble("latitude");
				Double longitude=detailsBundle.getDouble("longitude");
				// The bundle stores latitude and longitude as doubles in millionths of a degree,
				// so intValue gives GeoPoint's E6 integers directly; for example, 35123456.0
				// becomes 35.123456°.
				geoCenter=new GeoPoint(latitude.intValue(),longitude.intValue());
			}
		}
		
		mapDetail=(MapView)findViewById(R.id.mapDetail);
		mapDetail.setBuiltInZoomControls(true);
		// Applies the static layer choice, so it carries over from an earlier instance.
		if(isSatellite==false){
			mapDetail.setSatellite(false);
		}else{
			mapDetail.setSatellite(true);
		}
		mapCon=mapDetail.getController();
		mapCon.setZoom(initialZoomLevel);
		OverPoint mark=new OverPoint(geoCenter);
		List<Overlay> overlays=mapDetail.getOverlays();
		// Clearing first leaves the epicentre pin, then the user's position added below, as the
		// only overlays.
		overlays.clear();
		overlays.add(mark);
		mapCon.animateTo(geoCenter);
		
		locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		// Only the GPS provider's cached fix is read; no location updates are requested here.
		Location gpsLocation=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(gpsLocation!=null){
			myLocation.set(gpsLocation);
		}else{
			myLocation.setLatitude(39.907445);//没有GPS定位时使用默认经纬度
			myLocation.setLongitude(116.408329);
		}
		Log.v("GPS_MapDetail",String.valueOf(myLocation.getLatitude()));
		
		//获取whereAmI
		whereAmI=new MyLocationOverlay(this,mapDetail);
		// whereAmI is added after the pin, and overlays draw in list order, so the user's marker
		// is painted over the epicentre pin where the two overlap.
		overlays.add(whereAmI);
		//获取布局配置器
		LayoutInflater inflater=getLayoutInflater();
		//布局来自mapicon.xml
		View layout=inflater.inflate(R.layout.mapicon,(ViewGroup)findViewById(R.id.mapicon_layout_root));
		
		Button locationBtn=(Button)layout.findViewById(R.id.locationBtn);
		// Recomputes the distance from whereAmI's current fix on demand; with no fix yet, it shows
		// a wait message and leaves the text as it was.
		locationBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Log.v("MapDetail","LocationBtn clicked");
				GeoPoint locationPoint=whereAmI.getMyLocation();
				if(locationPoint!=null){
					Log.v("GPS_MapDetail",String.valueOf(locationPoint.getLatitudeE6()/1000000.0));
					mapCon.animateTo(whereAmI.getMyLocation());
					// Both ends are converted from E6 values back to degrees, and intValue
					// truncates the result, so a distance of 12.9 is shown as 12 before the
					// kilometre label; setLocationOnMap and distanceUpdateHandler do the same.
					Double latitude=detailsBundle.getDouble("latitude")/1000000.0;
					Double longitude=detailsBundle.getDouble("longitude")/1000000.0;
					Double myLatitude=locationPoint.getLatitudeE6()/1000000.0;
					Double myLongtude=locationPoint.getLongitudeE6()/1000000.0;
					Double distance=UtilityTool.GetDistance(latitude, longitude, myLatitude, myLongtude);
					String detailsContent=detailsWithoutDistance+distance.intValue()+"千米";
					detailsView.setText(detailsContent);
					detailsView.postInvalidate();
				}else{
					Log.v("GPS_MapDetail","Can not get my location");
					Toast.makeText(getBaseContext(), "正在获取位置信息，请稍后...", Toast.LENGTH_LONG).show();
				}
			}  
		});
		
		Button centerBtn=(Button)layout.findViewById(R.id.centerBtn);
		centerBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Log.v("MapView","CenterBtn clicked");
				// Returns the camera to the epicentre without changing the zoom.
				mapCon.animateTo(geoCenter);
			}  
		});

		DisplayMetrics dm=getResources().getDisplayMetrics(); 
		// Places the button panel relative to the screen size: on a 480×800 screen at density 1.5,
		// pointx = 480 − 60 = 420 and pointy = 600 − 142.5, truncated to 457; the CENTER alignment
		// centres the panel on that point.
		int pointx=(int) (dm.widthPixels-40*dm.density);
		int pointy=(int) ((0.75*dm.heightPixels)-95*dm.density);
		Log.v("MapView_Width", String.valueOf(pointx));
		Log.v("MapView_Height", String.valueOf(pointy));
		MapView.LayoutParams mapIconLayout=new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT,pointx,pointy,MapView.LayoutParams.CENTER);
		mapDetail.addView(layout,mapIconLayout);

		nameDetail=(TextView)findViewById(R.id.nametext);
		earthquakeName=(TextView)findViewById(R.id.earthquakename);
		detailsView=(TextView)findViewById(R.id.detailstext);
		
		String place=detailsBundle.getString("place");
		String date=detailsBundle.getString("date");
		Double latitude=detailsBundle.getDouble("latitude")/1000000.0;
		Double longitude=detailsBundle.getDouble("longitude")/1000000.0;
		Double magnitude=detailsBundle.getDouble("magnitude");
		Double elev=detailsBundle.getDouble("elev");
		// The bundle's elev is negated and scaled to kilometres, so an elev of −10000 is shown as
		// a depth of 10.0.
		double elevKm=-elev/1000.0;
		// Kept without a distance figure so that each update can append a new number without
		// parsing the old text; the string ends with the distance label.
		detailsWithoutDistance=" 震级："+magnitude.toString()+"\n"+" 震源深度："+String.valueOf(elevKm)+"千米\n"+" 纬度："+latitude.toString()+"°\t    "+
		"经度："+longitude.toString()+"°\n"+" 发震时刻："+date+"\n"+" 震中距您约：";
		earthquakeName.setText(" 地点："); 
		nameDetail.setText(place); 
		nameDetail.append(" ");
		// Placeholder shown until a fix arrives through one of the three distance paths.
		String detailsContent=detailsWithoutDistance+"正在计算...";
		detailsView.setText(detailsContent);	
		
		// For this kind and the CMT kind below, a link in the bundle is enough to offer the menu
		// item; no HTTP probe is made.
		historicMap1900Link=detailsBundle.getString("historicmap1900");
		if(historicMap1900Link!=null){
			hasHistoricMap1900=true;
		}
		else{
			hasHistoricMap1900=false;
		}
		
		historicMapCMTLink=detailsBundle.getString("historicmapcmt");
		if(historicMapCMTLink!=null){
			hasHistoricMapCMT=true;
		}
		else{
			hasHistoricMapCMT=false;
		}

		// Runs the HTTP probes off the UI thread; their menu items appear once the task has set
		// the flags and the menu is next opened.
		JudgeEarthquakeMapLink judgeEarthquakeMapLink=new JudgeEarthquakeMapLink();
		judgeEarthquakeMapLink.execute();
		
    }
	
	/**
	 * Overlay that draws the epicentre pin at a fixed GeoPoint.
	 */
	protected class OverPoint extends Overlay{
		
		GeoPoint geo=null;
		
		public OverPoint(GeoPoint g){
			geo=g;
		}
		
		@Override
		public void draw(Canvas canvas,MapView mapView,boolean shadow) {
			// Drawing only in the non-shadow pass paints the pin once per frame.
			if (shadow==false){
				Projection projection=mapView.getProjection();
				Point point=new Point();
				projection.toPixels(geo, point);
				double magnitude=detailsBundle.getDouble("magnitude");
				long earthquakeTime=detailsBundle.getLong("date_time_long");
				// The pin image is picked by UtilityTool from the event time and magnitude, and it
				// is decoded again on every draw.
				int pinId=UtilityTool.getDrawableID(earthquakeTime, magnitude);
				Bitmap bmp=BitmapFactory.decodeResource(getResources(),pinId);
				// Anchors the bitmap's bottom centre on the projected point: for a point at (200,
				// 300), the bitmap's top-left corner goes to (180, 249).
				canvas.drawBitmap(bmp,point.x-pinWidth/2,point.y-pinHeight,null);
			}
			super.draw(canvas,mapView,shadow);			
		}
	}
	
	protected boolean isLocationDisplayed(){
		// Tells the map framework whether the user-position overlay is currently active.
		return whereAmI.isMyLocationEnabled();
	}
	
	protected boolean isRouteDisplayed(){
		// MapActivity requires this method; no route is shown on this map.
		return false;
	}
	
	/**
	 * Built again at each opening, so the maps that JudgeEarthquakeMapLink finds after a first
	 * opening are offered too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		Log.v("DetailView", "onPrepareOptionsMenu hasShakemap "+String.valueOf(hasShakeMap));
		// Clearing stops items from an earlier opening from being added twice; the third argument
		// of each add sets the display order, from 5 to 11.
		menu.clear();
		// The layer toggle is always offered; each other item appears only when its flag is true.
		menu.add(0,menuLayer,5,"背景图层").setIcon(R.drawable.maplayer);
		if(hasHistoricMap1900){
			menu.add(0,menuHistoricMap1900,6,"历史地震分布图").setIcon(R.drawable.historic_seismic_since1900);
		}
		if(hasHistoricMapCMT){
			menu.add(0, menuHistoricMapCMT, 7, "历史CMT图").setIcon(R.drawable.historic_moment_tensor);
		}
		if(hasShakeMap){
			menu.add(0,menuShakeMap,8,"地震动图").setIcon(R.drawable.shake_map);
		}
		if(hasHazardMap){
			menu.add(0, menuHazardMap, 9, "地震危险性图").setIcon(R.drawable.hazard_image);
		}
		if(hasDensityImage){
			menu.add(0, menuDensityImage, 10, "地震密度图").setIcon(R.drawable.density_image);
		}
		if(hasPWaveImage){
			menu.add(0, menuPWaveImage,11,"P波传播图").setIcon(R.drawable.pwave_image);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId,MenuItem item){
		Log.v("DetailView","onMenuItemSelected");
		// The menu ids are final fields with constant initialisers, which Java treats as
		// compile-time constants, so they can serve as case labels; they must stay distinct.
		switch(item.getItemId()){
		case menuLayer:
			// Toggles between satellite and street view and stores the choice in the static flag
			// for later instances.
			if(isSatellite){
				mapDetail.setSatellite(false);
				isSatellite=false;
			}else{
				mapDetail.setSatellite(true);
				isSatellite=true;
			}
			break;
		case menuShakeMap:
			Log.v("DetailView","shake map menu clicked!");
			// Each image item starts ViewImage with its link under the "EarthquakeImage" extra; a
			// null link is passed through unchanged.
			Intent shakeMapIntent=new Intent();
			shakeMapIntent.setClass(this,ViewImage.class);
			shakeMapIntent.putExtra("EarthquakeImage",shakeMapLink);
			startActivity(shakeMapIntent);
			break;
		case menuHistoricMap1900:
			Log.v("DetailView","historic map 1900 menu clicked!");		
			Intent historicMapIntent=new Intent();
			historicMapIntent.setClass(this,ViewImage.class);
			historicMapIntent.putExtra("EarthquakeImage",historicMap1900Link);
			startActivity(historicMapIntent);
			break;
		case menuHazardMap:
			Log.v("DetailView","hazard map menu clicked!");		
			Intent hazardMapIntent=new Intent();
			hazardMapIntent.setClass(this,ViewImage.class);
			hazardMapIntent.putExtra("EarthquakeImage",hazardMapLink);
			startActivity(hazardMapIntent);
			break;
		case menuHistoricMapCMT:
			Log.v("DetailView","historic map cmt menu clicked!");		
			Intent CMTMapIntent=new Intent();
			CMTMapIntent.setClass(this,ViewImage.class);
			CMTMapIntent.putExtra("EarthquakeImage",historicMapCMTLink);
			startActivity(CMTMapIntent);
			break;
		case menuDensityImage:
			Log.v("DetailView","density map menu clicked!");		
			Intent DensityImageIntent=new Intent();
			DensityImageIntent.setClass(this,ViewImage.class);
			DensityImageIntent.putExtra("EarthquakeImage",densityImageLink);
			startActivity(DensityImageIntent);
			break;
		case menuPWaveImage:
			Log.v("DetailView","pwave map menu clicked!");		
			Intent PwaveImageIntent=new Intent();
			PwaveImageIntent.setClass(this,ViewImage.class);
			PwaveImageIntent.putExtra("EarthquakeImage",pWaveImageLink);
			startActivity(PwaveImageIntent);
			break;
		default:
			break;
		}
		// The selection is still passed to the superclass after it has been handled here.
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onResume(){
		Log.v("MapDetail","OnResume");
		super.onResume();
		// Location updates start here and stop in onPause, so the overlay uses the location
		// provider only while the screen is in the foreground.
		whereAmI.enableMyLocation();
		// The runnable may run off the UI thread, so the distance text goes through
		// distanceUpdateHandler instead of being set here, and whereAmI is already an overlay.
		whereAmI.runOnFirstFix(new Runnable(){
			public void run(){
				mapDetail.postInvalidate();
				GeoPoint locationPoint=whereAmI.getMyLocation();
				// what is set to LocateTrue, with the GeoPoint in obj, when the overlay already
				// has a position; otherwise it is LocateFalse, and the handler shows a failure
				// text.
				Message message=new Message();
				if(locationPoint!=null){
					Log.v("GPS_MapDetail_First",String.valueOf(locationPoint.getLatitudeE6()/1000000.0));
					message.what=LocateTrue;
					message.obj=locationPoint;
				}else{
					Log.v("GPS_MapDetail_First","Can not get my location");
					message.what=LocateFalse;
				}
				distanceUpdateHandler.sendMessage(message);
			}
		});
		
	}
	
	@Override
	public void onPause(){
		Log.v("MapDetail","OnPause");
		super.onPause();
		
		whereAmI.disableMyLocation();
		
		if(customLocationListener!=null){
			// Unregistering in onPause means the LocationManager holds no reference to the
			// listener while the screen is paused.
			locationManager.removeUpdates(customLocationListener);
			customLocationListener=null;
		}
	}
	
	@Override
	public void onStop(){
		Log.v("MapDetail","OnStop");
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		Log.v("MapDetail","OnDestroy");
		super.onDestroy();
	}
	
	
	/**
	 * Decides which fixes move the map: the first fix is always taken, and later ones only when
	 * UtilityTool.isBetterLocation prefers them to the current one.
	 */
	class CustomLocationListener implements LocationListener{
		
		private Location currentLocation;
		
		@Override
		public void onLocationChanged(Location location) {
			Log.v(LOG_TAG, "Got New Location of provider:"+location.getProvider());
			
			if (currentLocation==null){
				Log.v(LOG_TAG, "It's first location");
				currentLocation=location;
				// Converts degrees to E6 integers for GeoPoint; for example, 39.9074451 becomes
				// 39907445 after truncation.
				GeoPoint locationPoint=new GeoPoint((int)(location.getLatitude()*1E6),(int)(location.getLongitude()*1E6));
				setLocationOnMap(locationPoint);
			}
			else{
				boolean isBetterLocation=UtilityTool.isBetterLocation(location, currentLocation);
				if(isBetterLocation){
					Log.v(LOG_TAG, "It's a better location");
					currentLocation=location;
					GeoPoint locationPoint=new GeoPoint((int)(location.getLatitude()*1E6),(int)(location.getLongitude()*1E6));
					setLocationOnMap(locationPoint);
				}else{
					Log.v(LOG_TAG, "Not very good!");
				}
			}
			
			//网络定位只取一次
			if(LocationManager.NETWORK_PROVIDER.equals(location.getProvider())){
				locationManager.removeUpdates(this);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.v(LOG_TAG, "GPS Provider disabled...");
			// The toast names GPS whichever provider was disabled.
			Toast.makeText(getBaseContext(), "GPS设备被禁用...", Toast.LENGTH_LONG).show();
		}
		
		public void onProviderEnabled(String provider){}
		
		public void onStatusChanged(String provider, int status,Bundle extras){}	
	}
	
	/**
	 * Serves as an existence check: it returns the response body stream only on HTTP 200, and null
	 * on any other status or on any exception, such as a malformed URL, a network failure, or a
	 * connection that fails the HttpURLConnection cast.
	 */
	public InputStream readDataFromInternet(String path){
		InputStream inStream=null; 
		try{  
	        URL infoUrl = new URL(path);  
	        URLConnection connection = infoUrl.openConnection();  
	        HttpURLConnection httpConnection = (HttpURLConnection)connection;  
	        int responseCode = httpConnection.getResponseCode();  
	          
	 
	        if(responseCode == HttpURLConnection.HTTP_OK) {
	        	Log.v("EarthquakeMap_Http", "Http Ok: "+path); 
	            inStream=httpConnection.getInputStream();
	        }else{
	        	Log.v("EarthquakeMap_Http", "Http Failed: "+path);
	        }
	          
	     }catch (Exception e){  
	         e.printStackTrace();  
	     }
		return inStream;
	}
	
	/**
	 * Sets hasShakeMap and shakeMapLink from the bundle and probes the link at most once per
	 * process: a cached index gives the stored result, and otherwise the probe result is recorded
	 * whether it is true or false. A missing link gives false with no request.
	 */
	private void judgeShakeMapLink(){
		shakeMapLink=detailsBundle.getString("shakemap");
		if(shakeMapLink!=null){
			int hasShakeMapIndex=shakeMapLinkList.indexOf(shakeMapLink);
			if(hasShakeMapIndex==-1){
				if(readDataFromInternet(shakeMapLink)!=null){
					hasShakeMap=true;
				}else{
					hasShakeMap=false;
				}
				shakeMapLinkList.add(shakeMapLink);
				hasShakeMapList.add(hasShakeMap);
			}else{
				hasShakeMap=hasShakeMapList.get(hasShakeMapIndex);
			}
		}else{
			hasShakeMap=false;
		}
	}
	
	private void judgeHistoricMapThisyearLink(){
		// Follows the same cache-then-probe steps for the "historicmapthisyear" key and its own
		// pair of lists.
		historicMapThisyearLink=detailsBundle.getString("historicmapthisyear");
		if(historicMapThisyearLink!=null){
			int hasHistoricMapThisyearIndex=historicMapThisyearLinkList.indexOf(historicMapThisyearLink);
			if(hasHistoricMapThisyearIndex==-1){
				if(readDataFromInternet(historicMapThisyearLink)!=null){
					hasHistoricMapThisyear=true;
				}else{
					hasHistoricMapThisyear=false;
				}
				historicMapThisyearLinkList.add(historicMapThisyearLink);
				hasHistoricMapThisyearList.add(hasHistoricMapThisyear);
			}else{
				hasHistoricMapThisyear=hasHistoricMapThisyearList.get(hasHistoricMapThisyearIndex);
			}

		}else{
			hasHistoricMapThisyear=false;
		}
	}
	
	private void judgeHazardMapLink(){
		// Uses the "hazardmap" key; a failed probe is cached as false too, so the item stays
		// hidden for this link until the process ends.
		hazardMapLink=detailsBundle.getString("hazardmap");
		if(hazardMapLink!=null){
			int hasHazardMapIndex=hazardMapLinkList.indexOf(hazardMapLink);
			if(hasHazardMapIndex==-1){
				if(readDataFromInternet(hazardMapLink)!=null){
					hasHazardMap=true;
				}else{
					hasHazardMap=false;
				}
				hazardMapLinkList.add(hazardMapLink);
				hasHazardMapList.add(hasHazardMap);
			}else{
				hasHazardMap=hasHazardMapList.get(hasHazardMapIndex);
			}
		}else{
			hasHazardMap=false;
		}
	}
	
	private void judgePopulationExposureMapLink(){
		// Same steps for the "populationexposure" key; the lists are appended together so that
		// their indexes stay aligned.
		populationExposureMapLink=detailsBundle.getString("populationexposure");
		if(populationExposureMapLink!=null){
			int hasPopulationExposureMapIndex=populationExposureMapLinkList.indexOf(populationExposureMapLink);
			if(hasPopulationExposureMapIndex==-1){
				if(readDataFromInternet(populationExposureMapLink)!=null){
					hasPopulationExposureMap=true;
				}else{
					hasPopulationExposureMap=false;
				}
				populationExposureMapLinkList.add(populationExposureMapLink);
				hasPopulationExposureMapList.add(hasPopulationExposureMap);
			}else{
				hasPopulationExposureMap=hasPopulationExposureMapList.get(hasPopulationExposureMapIndex);
			}
		}else{
			hasPopulationExposureMap=false;
		}
	}
	
	private void judgeDensityImageLink(){
		// Same steps for the "densityimage" key and its cache lists.
		densityImageLink=detailsBundle.getString("densityimage");
		if(densityImageLink!=null){
			int hasDensityImageIndex=densityImageLinkList.indexOf(densityImageLink);
			if(hasDensityImageIndex==-1){
				if(readDataFromInternet(densityImageLink)!=null){
					hasDensityImage=true;
				}else{
					hasDensityImage=false;
				}
				densityImageLinkList.add(densityImageLink);
				hasDensityImageList.add(hasDensityImage);
			}else{
				hasDensityImage=hasDensityImageList.get(hasDensityImageIndex);
			}
		}else{
			hasDensityImage=false;
		}
	}
	
	private void judgePWaveImageLink(){
		// Same steps for the "pwaveimage" key; a cache hit reads the stored result instead of
		// making a request.
		pWaveImageLink=detailsBundle.getString("pwaveimage");
		if(pWaveImageLink!=null){
			int hasPWaveImageIndex=pWaveImageLinkList.indexOf(pWaveImageLink);
			if(hasPWaveImageIndex==-1){
				if(readDataFromInternet(pWaveImageLink)!=null){
					hasPWaveImage=true;
				}else{
					hasPWaveImage=false;
				}
				pWaveImageLinkList.add(pWaveImageLink);
				hasPWaveImageList.add(hasPWaveImage);
			}else{
				hasPWaveImage=hasPWaveImageList.get(hasPWaveImageIndex);
			}
		}else{
			hasPWaveImage=false;
		}
	}
	
	private class JudgeEarthquakeMapLink extends AsyncTask<Void,Void,Void>{
		protected void onPreExecute(){
			Log.v("Detailview", "Start judge earthquaek map link");
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void...params){
			judgeShakeMapLink();
			judgeHazardMapLink();
			judgeDensityImageLink();
			judgePWaveImageLink();
			return null;
		}
		protected void onPostExecute(Void result){
			Log.v("Detailview", "end judge earthquaek map link");
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Probes shakeMapLink directly, so that field must already be set; unlike judgeShakeMapLink,
	 * it appends to the cache only on success, so a failed link would be probed again next time.
	 */
	private class InitializeData extends AsyncTask<Void,Void,Void>{
		protected void onPreExecute(){
			
		}
		@Override
		protected Void doInBackground(Void...params){
			if(readDataFromInternet(shakeMapLink)!=null){
				hasShakeMap=true;
				shakeMapLinkList.add(shakeMapLink);
				hasShakeMapList.add(hasShakeMap);
			}else{
				hasShakeMap=false;
			}
			return null;
		}
		protected void onPostExecute(Void result){
			
		}
	}
	
	/**
	 * Moves the camera to the new fix and rewrites the distance line from the stored text prefix;
	 * called from the listener when a fix is accepted.
	 */
	private void setLocationOnMap(GeoPoint locationPoint){
		mapCon.animateTo(locationPoint);
		Double latitude=detailsBundle.getDouble("latitude")/1E6;
		Double longitude=detailsBundle.getDouble("longitude")/1E6;
		Double myLatitude=locationPoint.getLatitudeE6()/1E6;
		Double myLongtude=locationPoint.getLongitudeE6()/1E6;
		Double distance=UtilityTool.GetDistance(latitude, longitude, myLatitude, myLongtude);
		String detailsContent=detailsWithoutDistance+distance.intValue()+"千米";
		detailsView.setText(detailsContent);
		detailsView.postInvalidate();
	}
	
	/**
	 * Created during construction of the activity, which Android performs on the main thread, so
	 * handleMessage runs there and may update detailsView.
	 */
	Handler distanceUpdateHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			Log.v("DistanceUpdate","Handle DistanceUpdate view");
			if(msg.what==LocateTrue){
				GeoPoint locationPoint=(GeoPoint)msg.obj;
				Double latitude=detailsBundle.getDouble("latitude")/1E6;
				Double longitude=detailsBundle.getDouble("longitude")/1E6;
				Double myLatitude=locationPoint.getLatitudeE6()/1E6;
				Double myLongtude=locationPoint.getLongitudeE6()/1E6;
				Double distance=UtilityTool.GetDistance(latitude, longitude, myLatitude, myLongtude);
				String detailsContent=detailsWithoutDistance+distance.intValue()+"千米";
				detailsView.setText(detailsContent);
			}else{
				// The failure text replaces the placeholder after the distance label.
				String detailsContent=detailsWithoutDistance+"获取你当前位置失败";
				detailsView.setText(detailsContent);
			}
		}
	};
	
}
