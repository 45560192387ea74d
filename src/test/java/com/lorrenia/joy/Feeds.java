/*
 * Test helper that writes feed and image files into a temporary folder under paths taken from
 * their URLs. It also builds Atom entries with times relative to a fixed now, and pumps the main
 * looper while waiting. reset must run before put, feed or ago in each test. It fixes now to a
 * whole second, creates the folder and a FeedServer on it only the first time, empties the folder,
 * and clears four static list fields of GetEarthquakeInfo so no cached list carries over between
 * tests.
 */
package com.lorrenia.joy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.FeedServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Test helper: the feed stand-in on a folder of files that each test writes, and waiting. */
class Feeds {
	static final String CENC = "http://www.ceic.ac.cn/ceic/home/rssFeed.action?file=30day-M3.xml";
	static final String USGS = "http://earthquake.usgs.gov/earthquakes/catalogs/7day-M2.5.xml";
	static final String NOTICE = "http://www.ceic.ac.cn/contents/download/version-notice.xml";
	static final long HOUR = 3600 * 1000L;
	private static File folder;
	private static long now;

	/** Starts the stand-in once, empties its folder and the app's feed cache, and sets the time. */
	static void reset() throws Exception {
		// Truncating to whole seconds keeps ago() exact against feed times that carry no
		// milliseconds; for example, 1234567 ms becomes 1234000.
		now = System.currentTimeMillis() / 1000 * 1000;
		if (folder == null) {
			folder = Files.createTempDirectory("feeds").toFile();
			// folder is static, so the server is built once per JVM and later resets only clear
			// its files.
			new FeedServer(folder);
		}
		delete(folder);
		folder.mkdirs();
		// The fields are set to null through reflection, so renaming any of them makes
		// getDeclaredField throw.
		for (String name : new String[] { "m2_5_1List", "m2_5_7List", "m5_7List", "cencList" }) {
			Field field = GetEarthquakeInfo.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	static void put(String url, byte[] body) throws IOException {
		File file = new File(folder, url.substring("http://".length()));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
	}

	static void put(String url, String body) throws IOException {
		put(url, body.getBytes(StandardCharsets.UTF_8));
	}

	/** An Atom feed of the given entries. */
	static String feed(String... entries) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\""
				+ " xmlns:georss=\"http://www.georss.org/georss\"><title>feed</title><updated>x</updated>"
				+ String.join("", entries) + "</feed>";
	}

	/** A USGS entry hoursAgo hours old, its time in GMT. */
	static String usgs(String id, String title, double hoursAgo, String point, String elev) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// USGS times are formatted in GMT with a literal Z suffix.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return entry("urn:earthquake-usgs-gov:us:" + id, title, sdf.format(ago(hoursAgo)), point, elev);
	}

	/** A CENC entry hoursAgo hours old, its time in the local zone. */
	static String cenc(String id, String title, double hoursAgo, String point) {
		// CENC times are formatted in the local zone with no offset, and every CENC entry gets
		// elev -10000.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ago(hoursAgo));
		return entry("urn:ceic:" + id, title, date, point, "-10000");
	}

	static long ago(double hours) {
		// Multiplying before the cast keeps fractional hours: 0.5 gives now minus 1800000 ms.
		return now - (long) (hours * HOUR);
	}

	private static String entry(String id, String title, String date, String point, String elev) {
		return "<entry><id>" + id + "</id><title>" + title + "</title><updated>" + date + "</updated>"
				+ "<link rel=\"related\" href=\"http://example.org/feed\"/>"
				+ "<link rel=\"alternate\" type=\"text/html\" href=\"http://example.org/" + id + "\"/>"
				+ "<georss:point>" + point + "</georss:point><georss:elev>" + elev + "</georss:elev></entry>";
	}

	static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black RGB PNG of the given size; the tests check only presence or dimensions.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Runs the main looper until the condition holds; background work runs on its own threads. */
	static void await(BooleanSupplier condition) {
		// Fails after 20 seconds; each round idles the looper first so posted results land before
		// the condition is read, then sleeps 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
