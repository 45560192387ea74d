/*
 * Tests EarthquakeMapView and EarthquakeDetailsView, driving them with touch events, menu objects,
 * simulated GPS fixes and held-back AsyncTasks. setUp serves three CENC entries at known points,
 * and startMap loads the list through EarthquakeWatcherTest.startList before building the map,
 * then waits for at least three overlays. Menus are built on a RoboMenu and prepared again by
 * titles, so a test can see items that appear only after an asynchronous probe ends. fix pushes a
 * location through the shadow LocationManager and idles the looper so listeners update the screen.
 */
package com.lorrenia.joy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The details screen and the map. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

	@Before
	public void setUp() throws Exception {
		Feeds.reset();
		// Latitudes 30, 26 and 34 average 30, and longitudes 100, 104 and 106 average 103.333...,
		// which the centre checks expect in E6 units (30000000 and 103333333).
		Feeds.put(Feeds.CENC, Feeds.feed(
				Feeds.cenc("a", "M 3.5, 四川汶川", 1, "30.0 100.0"),
				Feeds.cenc("b", "M 4.5, 云南大理", 2, "26.0 104.0"),
				Feeds.cenc("c", "M 5.5, 甘肃天水", 3, "34.0 106.0")));
	}

	private static void fix(double latitude, double longitude) {
		// setTime stamps the fix with the current wall-clock time.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The map once its download has put the markers on it. */
	private static ActivityController<EarthquakeMapView> startMap() {
		EarthquakeWatcherTest.startList();
		ActivityController<EarthquakeMapView> controller = Robolectric.buildActivity(EarthquakeMapView.class).setup();
		// The check is at least 3 rather than exactly 3 because the user's position can add
		// another overlay.
		Feeds.await(() -> controller.get().mapAll.getOverlays().size() >= 3);
		return controller;
	}

	private static void tap(MapView mapView, int x, int y) {
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The titles of the options menu, made and prepared as its opening does. */
	private static List<String> menuTitles(android.app.Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return titles(activity, menu);
	}

	/** The titles of the menu once prepared again, as each later opening does. */
	private static List<String> titles(android.app.Activity activity, RoboMenu menu) {
		activity.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	@Test
	public void mapMarksEachQuakeCentredOnTheirAverageAndAMarkerOpensItsDetails() {
		EarthquakeMapView map = startMap().get();
		MapView mapView = map.mapAll;

		assertEquals(30000000, mapView.getMapCenter().getLatitudeE6(), 1);
		assertEquals(103333333, mapView.getMapCenter().getLongitudeE6(), 1);

		Point point = mapView.getProjection().toPixels(new GeoPoint(26000000, 104000000), null);
		// The tap lands 5 pixels above the projected point of the 26.0, 104.0 quake.
		tap(mapView, point.x, point.y - 5);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("云南大理", shadowOf(dialog).getTitle().toString());
		// The message must begin with the tapped quake's magnitude, 4.5.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("4.5级 \n"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent details = shadowOf(map).getNextStartedActivity();
		assertEquals(EarthquakeDetailsView.class.getName(), details.getComponent().getClassName());
		assertEquals("云南大理", details.getBundleExtra("android.intent.extra.earthquakedetails").getString("place"));
	}

	@Test
	public void mapButtonsLayerToggleAndBack() {
		ActivityController<EarthquakeMapView> controller = startMap();
		EarthquakeMapView map = controller.get();
		MapView mapView = map.mapAll;

		map.findViewById(R.id.locationBtn).performClick();
		// Without a fix the location button only shows a toast; after the fix, a second click
		// centres on latitude 39.9.
		assertEquals("正在获取位置信息，请稍后...", ShadowToast.getTextOfLatestToast());
		fix(39.9, 116.4);
		map.findViewById(R.id.locationBtn).performClick();
		assertEquals(39900000, mapView.getMapCenter().getLatitudeE6());
		map.findViewById(R.id.centerBtn).performClick();
		// The centre button then moves the map to 35.0, 104.0 in E6 units.
		assertEquals(35000000, mapView.getMapCenter().getLatitudeE6());
		assertEquals(104000000, mapView.getMapCenter().getLongitudeE6());

		// With a fix before a resume's download ends, the user's position stays on the map, once.
		Overlay marker = mapView.getOverlays().get(0);
		// Pause and resume reload the markers and replace overlay 0; the position overlay must
		// appear once, for three markers plus whereAmI.
		controller.pause().resume();
		Feeds.await(() -> mapView.getOverlays().get(0) != marker);
		assertEquals(1, Collections.frequency(mapView.getOverlays(), map.whereAmI));
		assertEquals(4, mapView.getOverlays().size());

		boolean satellite = mapView.isSatellite();
		// The map's menu holds only the layer item, which Menu.FIRST + 5 toggles.
		assertEquals("[背景图层]", menuTitles(map).toString());
		shadowOf(map).clickMenuItem(android.view.Menu.FIRST + 5);
		assertNotEquals(satellite, mapView.isSatellite());
		shadowOf(map).clickMenuItem(android.view.Menu.FIRST + 5);

		// Back is consumed and shows a confirm dialog, and the activity keeps running.
		assertTrue(map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("要退出中国地震网吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(map.isFinishing());
	}

	/** The texts that drawing the map writes. */
	private static List<String> drawnTexts(MapView mapView) {
		// The shadow canvas records each drawText call, and those records are read back below.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		mapView.draw(canvas);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
			texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
		return texts;
	}

	@Test
	public void markMagnitudeLabelsEachMarker() {
		EarthquakeMapView map = startMap().get();

		// markMagnitude is static and shared with other tests, so it is set to false again at the
		// end.
		EarthquakeWatcher.markMagnitude = false;
		assertFalse(drawnTexts(map.mapAll).contains("3.5"));
		EarthquakeWatcher.markMagnitude = true;
		assertTrue(drawnTexts(map.mapAll).containsAll(java.util.Arrays.asList("3.5", "4.5", "5.5")));
		EarthquakeWatcher.markMagnitude = false;
	}

	@Test
	public void detailsShowTheQuakeTheDistanceAndItsImages() throws Exception {
		// Source 0 with elev -10000; the text is expected to show a depth of 10.0 km, and the id
		// c0001 appears in the image links served below.
		EarthquakeInfo info = new EarthquakeInfo(0, "c0001", Feeds.ago(1), 31.2, 102.1, "Sichuan, China", 5.5, -10000,
				"http://example.org/c0001");
		String shakeMap = "http://earthquake.usgs.gov/earthquakes/shakemap/global/shake/c0001/download/intensity.jpg";
		Feeds.put(shakeMap, Feeds.png(40, 30));
		Feeds.put("http://neic.usgs.gov/neis/bulletin/neic_c0001_w.jpg", Feeds.png(40, 30));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EarthquakeDetailsView.class)
				.putExtra("android.intent.extra.earthquakedetails", EarthquakeMapView.getInfoBundle(info));
		// The probe of the image links waits until the menu has been opened once.
		List<Runnable> probes = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(probes::add);
		ActivityController<EarthquakeDetailsView> controller = Robolectric.buildActivity(EarthquakeDetailsView.class, intent).setup();
		EarthquakeDetailsView details = controller.get();
		RoboMenu menu = new RoboMenu(details);
		details.onCreateOptionsMenu(menu);
		// Before the probe runs, the menu has the layer item and the two historic items.
		assertEquals("[背景图层, 历史地震分布图, 历史CMT图]", titles(details, menu).toString());
		ShadowPausedAsyncTask.overrideExecutor(null);

		assertEquals("Sichuan, China ", ((TextView) details.findViewById(R.id.nametext)).getText().toString());
		String text = ((TextView) details.findViewById(R.id.detailstext)).getText().toString();
		assertEquals(" 震级：5.5\n 震源深度：10.0千米\n 纬度：31.2°\t    经度：102.1°\n 发震时刻：" + info.getDateString()
				+ "\n 震中距您约：正在计算...", text);
		assertEquals(31200000, details.mapDetail.getMapCenter().getLatitudeE6());

		// A fix one degree east at the same latitude is about 111 km times cos 31.2°, roughly 95
		// km, as the text expects.
		fix(31.2, 103.1);
		text = ((TextView) details.findViewById(R.id.detailstext)).getText().toString();
		assertTrue(text, text.endsWith("震中距您约：95千米"));
		// Back from another screen: the user's position is still one overlay.
		controller.pause().resume();
		assertEquals(1, Collections.frequency(details.mapDetail.getOverlays(), details.whereAmI));
		// An empty message 0 to distanceUpdateHandler is expected to replace the distance with the
		// position-failure text.
		details.distanceUpdateHandler.sendEmptyMessage(0);
		shadowOf(Looper.getMainLooper()).idle();
		text = ((TextView) details.findViewById(R.id.detailstext)).getText().toString();
		assertTrue(text.endsWith("获取你当前位置失败"));

		// The shake and hazard maps are served; the density and P-wave images are not. The menu
		// opened before the probe ended offers them when opened again.
		probes.forEach(Runnable::run);
		assertEquals("[背景图层, 历史地震分布图, 历史CMT图, 地震动图, 地震危险性图]", titles(details, menu).toString());
		// After the probe, Menu.FIRST + 1 is the shake map item, which opens ViewImage on that
		// link.
		shadowOf(details).clickMenuItem(android.view.Menu.FIRST + 1);
		Intent image = shadowOf(details).getNextStartedActivity();
		assertEquals(ViewImage.class.getName(), image.getComponent().getClassName());
		assertEquals(shakeMap, image.getStringExtra("EarthquakeImage"));

		boolean satellite = details.mapDetail.isSatellite();
		// On the details screen, Menu.FIRST toggles the layer; on the map it is Menu.FIRST + 5.
		shadowOf(details).clickMenuItem(android.view.Menu.FIRST);
		assertNotEquals(satellite, details.mapDetail.isSatellite());
		shadowOf(details).clickMenuItem(android.view.Menu.FIRST);
		// The centre button brings the map back to the quake's longitude, 102.1.
		details.findViewById(R.id.centerBtn).performClick();
		assertEquals(102100000, details.mapDetail.getMapCenter().getLongitudeE6());
	}

	@Test
	public void detailsOfACencQuakeOfferOnlyTheLayer() {
		// A source 1 quake with a null link is expected to offer only the layer item.
		EarthquakeInfo info = new EarthquakeInfo(1, "x1", Feeds.ago(1), 30.0, 100.0, "四川汶川", 6.0, -8000, null);
		Bundle bundle = EarthquakeMapView.getInfoBundle(info);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EarthquakeDetailsView.class)
				.putExtra("android.intent.extra.earthquakedetails", bundle);
		EarthquakeDetailsView details = Robolectric.buildActivity(EarthquakeDetailsView.class, intent).setup().get();

		assertEquals("[背景图层]", menuTitles(details).toString());
	}
}
