/*
 * Exercises the image screens: ViewImage with its zoom buttons, double tap and panning,
 * EarthquakeImageView, and ShakeMapView. Each screen reads its link from an intent extra and
 * downloads it from files written through Feeds. The tests expect loaded images to be cached by
 * link, so a second screen on the same link shows the image even after Feeds.reset has emptied the
 * folder. A failing link leads to an alert after the progress dialog, and
 * leaveBeforeAFailedDownload queues AsyncTasks so the screen can be cancelled and destroyed first,
 * then checks that no alert follows.
 */
package com.lorrenia.joy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The zoomable image, the plain image and the shake map. */
@RunWith(RobolectricTestRunner.class)
public class ImageScreensTest {
	private static final String HISTORIC = "http://neic.usgs.gov/neis/bulletin/neic_t1_s.jpg";
	private static final String DENSITY = "http://neic.usgs.gov/neis/bulletin/neic_t1_ed.gif";

	@Before
	public void setUp() throws Exception {
		Feeds.reset();
	}

	private static <T extends Activity> T start(Class<T> screen, String key, String link) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		// A null link leaves the extra out altogether, which the empty-screen case needs.
		if (link != null)
			intent.putExtra(key, link);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void touch(Activity activity, long downTime, long time, int action, float x, float y) {
		activity.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
	}

	private static void doubleTap(Activity activity) {
		long now = SystemClock.uptimeMillis();
		// Two down and up pairs at one point, 120 ms apart, well inside the platform's double-tap
		// timeout.
		touch(activity, now, now, MotionEvent.ACTION_DOWN, 150, 200);
		touch(activity, now, now + 50, MotionEvent.ACTION_UP, 150, 200);
		touch(activity, now + 120, now + 120, MotionEvent.ACTION_DOWN, 150, 200);
		touch(activity, now + 120, now + 170, MotionEvent.ACTION_UP, 150, 200);
	}

	/** Waits past the download's progress dialog for the alert that follows it. */
	private static String latestAlertTitle() {
		// ProgressDialog is also an AlertDialog, so it is skipped to read the title of the alert
		// that follows it.
		Feeds.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/**
	 * Starts the screen on a link that fails, and the user cancels the download's dialog and leaves
	 * before the download ends: no alert follows.
	 */
	private static void leaveBeforeAFailedDownload(Class<? extends Activity> screen) {
		List<Runnable> downloads = new ArrayList<Runnable>();
		// Tasks are queued instead of run, so the download can't finish until the activity is
		// gone.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra("EarthquakeImage", "http://neic.usgs.gov/neis/bulletin/neic_gone_y.jpg");
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		controller.get().finish();
		controller.pause().stop().destroy();
		// The default executor comes back before the queued work runs, so later tests are not left
		// with the queue.
		ShadowPausedAsyncTask.overrideExecutor(null);
		downloads.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is still the progress dialog, so no failure alert appeared after the
		// screen was destroyed.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	private static float panX(ImageViewTouch image) {
		long now = SystemClock.uptimeMillis();
		Activity activity = (Activity) image.getContext();
		// A 60-pixel drag to the right; the x translation it returns shows whether the drag moved
		// the image.
		touch(activity, now, now, MotionEvent.ACTION_DOWN, 100, 200);
		touch(activity, now, now + 30, MotionEvent.ACTION_MOVE, 160, 200);
		touch(activity, now, now + 60, MotionEvent.ACTION_UP, 160, 200);
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values[Matrix.MTRANS_X];
	}

	private static View zoomButton(ZoomButtonsController controller, String name) {
		ViewGroup controls = (ViewGroup) controller.getZoomControls();
		for (int i = 0; i < controls.getChildCount(); i++) {
			View button = controls.getChildAt(i);
			// The zoom buttons are found by resource entry name, zoomIn or zoomOut, among the
			// controls' children.
			if (button.getResources().getResourceEntryName(button.getId()).equals(name))
				return button;
		}
		throw new AssertionError(name);
	}

	@Test
	public void viewImageShowsZoomsAndPans() throws Exception {
		Feeds.put(HISTORIC, Feeds.png(200, 100));
		ViewImage view = start(ViewImage.class, "EarthquakeImage", HISTORIC);
		ImageViewTouch image = (ImageViewTouch) view.findViewById(R.id.image);
		Feeds.await(() -> image.getDrawable() != null);

		assertEquals(View.VISIBLE, view.findViewById(R.id.historicmapfooter).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, view.getRequestedOrientation());
		// mZoomButtonsController is read by reflection.
		ZoomButtonsController zoom = ReflectionHelpers.getField(view, "mZoomButtonsController");
		assertEquals(1f, image.getScale(), 0.001);
		assertTrue(zoomButton(zoom, "zoomIn").isEnabled());
		assertFalse(zoomButton(zoom, "zoomOut").isEnabled());
		// The limit of 20 clicks ends the loop if the scale never reaches mMaxZoom, and the
		// assertion after it then fails.
		for (int i = 0; i < 20 && image.getScale() < image.mMaxZoom; i++)
			zoomButton(zoom, "zoomIn").performClick();
		assertEquals(image.mMaxZoom, image.getScale(), 0.001);
		assertFalse(zoomButton(zoom, "zoomIn").isEnabled());
		assertTrue(zoomButton(zoom, "zoomOut").isEnabled());
		for (int i = 0; i < 20 && image.getScale() > 1f; i++)
			zoomButton(zoom, "zoomOut").performClick();
		assertEquals(1f, image.getScale(), 0.001);

		// A scroll moves the image only above scale 1.
		float x = panX(image);
		assertEquals(x, panX(image), 0.001);
		// A double tap at scale 1 zooms to 3, and another at 3 goes back to 1.
		doubleTap(view);
		assertEquals(3f, image.getScale(), 0.001);
		assertNotEquals(x, panX(image), 1);
		doubleTap(view);
		assertEquals(1f, image.getScale(), 0.001);
	}

	@Test
	public void viewImageCachesRefreshesAndReportsAFailure() throws Exception {
		Feeds.put(DENSITY, Feeds.png(30, 30));
		ViewImage view = start(ViewImage.class, "EarthquakeImage", DENSITY);
		Feeds.await(() -> ViewImage.earthquakeImageLinkList.contains(DENSITY));
		// The footer is visible for the HISTORIC link above but gone for this link.
		assertEquals(View.GONE, view.findViewById(R.id.historicmapfooter).getVisibility());
		int cached = ViewImage.earthquakeImageBitmapList.size();

		// A refresh replaces the cached image, which the next view of the link shows.
		Feeds.put(DENSITY, Feeds.png(40, 20));
		shadowOf(view).clickMenuItem(android.view.Menu.FIRST);
		// The refresh replaces the bitmap at the link's index instead of appending, so the list
		// size stays the same.
		Feeds.await(() -> ViewImage.earthquakeImageBitmapList.get(ViewImage.earthquakeImageLinkList.indexOf(DENSITY))
				.getWidth() == 40);
		assertEquals(cached, ViewImage.earthquakeImageBitmapList.size());
		ViewImage again = start(ViewImage.class, "EarthquakeImage", DENSITY);
		assertEquals(40, ((BitmapDrawable) ((ImageView) again.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());

		start(ViewImage.class, "EarthquakeImage", "http://neic.usgs.gov/neis/bulletin/neic_none_y.jpg");
		assertEquals("图片读取失败", latestAlertTitle());
		// The missing link there is a different one, and its download is held back.
		leaveBeforeAFailedDownload(ViewImage.class);
	}

	@Test
	public void plainImageShowsCachesAndKeepsTheFooterOnlyForHistoricMaps() throws Exception {
		Feeds.put(HISTORIC, Feeds.png(60, 40));
		EarthquakeImageView view = start(EarthquakeImageView.class, "EarthquakeImage", HISTORIC);
		ImageView image = (ImageView) view.findViewById(R.id.earthquakeimage);
		Feeds.await(() -> image.getDrawable() != null);
		assertEquals(View.VISIBLE, view.findViewById(R.id.historicmapfooter).getVisibility());

		// Cached: shown again although the server no longer has it.
		Feeds.reset();
		EarthquakeImageView again = start(EarthquakeImageView.class, "EarthquakeImage", HISTORIC);
		assertTrue(((ImageView) again.findViewById(R.id.earthquakeimage)).getDrawable() != null);

		// Menu item 1 fetches the link again, and with the file gone this ends in the failure
		// alert.
		shadowOf(again).clickMenuItem(1);
		assertEquals("图片读取失败", latestAlertTitle());

		// With no link there is nothing to show, and the footer stays gone.
		EarthquakeImageView empty = start(EarthquakeImageView.class, "EarthquakeImage", null);
		assertNull(((ImageView) empty.findViewById(R.id.earthquakeimage)).getDrawable());
		assertEquals(View.GONE, empty.findViewById(R.id.historicmapfooter).getVisibility());
		leaveBeforeAFailedDownload(EarthquakeImageView.class);
	}

	@Test
	public void shakeMapShowsAndIsCachedByLink() throws Exception {
		String link = "http://earthquake.usgs.gov/earthquakes/shakemap/global/shake/s1/download/intensity.jpg";
		Feeds.put(link, Feeds.png(50, 50));
		ShakeMapView view = start(ShakeMapView.class, "shakemap", link);
		ImageView image = (ImageView) view.findViewById(R.id.shakemap);
		Feeds.await(() -> image.getDrawable() != null);

		// As with the plain image, the shake map comes from the cache once the folder is empty.
		Feeds.reset();
		ShakeMapView again = start(ShakeMapView.class, "shakemap", link);
		assertTrue(((ImageView) again.findViewById(R.id.shakemap)).getDrawable() != null);
	}
}
