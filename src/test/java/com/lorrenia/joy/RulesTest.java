/*
 * Checks the app's pure rules under Robolectric, which supplies android.location.Location:
 * great-circle distance, the pin chosen from age and magnitude, which location fix to keep, quake
 * image links and the comparators. Quake records sit a given age before the live clock, while
 * location fixes use a fixed clock.
 */
package com.lorrenia.joy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Distance, pins, better location, image links and the comparators. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private static final long HOUR = 3600 * 1000L;

	/**
	 * All records share the code c1, from which every link below is built, and the age is
	 * subtracted from the clock at call time.
	 */
	private static EarthquakeInfo quake(int source, double magnitude, long age) {
		return new EarthquakeInfo(source, "c1", System.currentTimeMillis() - age, 0, 0, "p" + magnitude, magnitude, 0, null);
	}

	private static Location fix(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void distanceIsTheGreatCircleInKmToOneDecimal() {
		assertEquals(0.0, UtilityTool.GetDistance(39.9, 116.4, 39.9, 116.4), 0);
		// One degree of latitude must give 111.3 km and half the equator 20037.5 km; the zero
		// delta demands the result be rounded to exactly one decimal.
		assertEquals(111.3, UtilityTool.GetDistance(0, 0, 1, 0), 0);
		assertEquals(20037.5, UtilityTool.GetDistance(0, 0, 0, 180), 0);
	}

	@Test
	public void pinColourTellsTheAgeAndItsSizeTheMagnitude() {
		long now = System.currentTimeMillis();
		// Size follows the whole part of the magnitude (10.5 gives m10, 5.9 gives m5) and colour
		// follows the age: red at one hour, orange at 25 hours, yellow at 8 days. Below magnitude
		// 1 the plain circles are used.
		assertEquals(R.drawable.m1_red, UtilityTool.getDrawableID(now - HOUR, 1.0));
		assertEquals(R.drawable.m10_red, UtilityTool.getDrawableID(now - HOUR, 10.5));
		assertEquals(R.drawable.m5_orange, UtilityTool.getDrawableID(now - 25 * HOUR, 5.9));
		assertEquals(R.drawable.m6_yellow, UtilityTool.getDrawableID(now - 8 * 24 * HOUR, 6.0));
		assertEquals(R.drawable.circles, UtilityTool.getDrawableID(now - HOUR, 0.9));
	}

	@Test
	public void betterLocationByAgeThenAccuracyAndProvider() {
		long now = 1000000;
		assertTrue(UtilityTool.isBetterLocation(fix("gps", now, 50), null));
		// A fix 31 seconds newer wins despite worse accuracy; one 31 seconds older loses despite
		// better accuracy.
		assertTrue(UtilityTool.isBetterLocation(fix("gps", now + 31000, 500), fix("gps", now, 10)));
		assertFalse(UtilityTool.isBetterLocation(fix("gps", now - 31000, 1), fix("gps", now, 10)));
		// Inside that window, more accuracy wins even from an older network fix. A newer, less
		// accurate fix wins only from the same provider and when not too much worse: 100 against
		// 10 passes, 300 fails.
		assertTrue(UtilityTool.isBetterLocation(fix("network", now - 1000, 5), fix("gps", now, 10)));
		assertTrue(UtilityTool.isBetterLocation(fix("gps", now + 1000, 100), fix("gps", now, 10)));
		assertFalse(UtilityTool.isBetterLocation(fix("network", now + 1000, 100), fix("gps", now, 10)));
		assertFalse(UtilityTool.isBetterLocation(fix("gps", now + 1000, 300), fix("gps", now, 10)));
	}

	@Test
	public void imageLinksOnlyForRecentStrongUsgsQuakes() {
		EarthquakeInfo recent = quake(0, 5.0, HOUR);
		assertEquals(EarthquakeInfo.USGSSHAKEMAPHEADER + "c1/download/intensity.jpg", recent.getShakemapLink());
		assertEquals("http://neic.usgs.gov/neis/bulletin/neic_c1_s.jpg", recent.getHistoricmapOneLink());
		assertEquals("http://neic.usgs.gov/neis/bulletin/neic_c1_tt.gif", recent.getPWaveImageLink());
		assertEquals(EarthquakeInfo.USGSPOPULATIONEXPOSUREHEADER + "c1/exposure.png",
				recent.getPopulationExposuremapLink());

		// Links stay null for source 1, for magnitude 4.9 or for an age of 8 days.
		assertNull(quake(1, 6.0, HOUR).getShakemapLink());
		assertNull(quake(0, 4.9, HOUR).getHistoricmapTwoLink());
		assertNull(quake(0, 6.0, 8 * 24 * HOUR).getDensityImageLink());
	}

	@Test
	public void comparatorsOrderByTimeAndMagnitudeBothWays() {
		EarthquakeInfo newSmall = quake(0, 2.0, HOUR);
		EarthquakeInfo oldLarge = quake(0, 6.0, 9 * HOUR);
		EarthquakeInfo middle = quake(0, 4.0, 5 * HOUR);
		List<EarthquakeInfo> quakes = new ArrayList<EarthquakeInfo>(Arrays.asList(middle, newSmall, oldLarge));

		// TimeComparator puts the newest first and TimeDescendingComparator the oldest first;
		// MagnitudeComparator puts the largest first.
		Collections.sort(quakes, new EarthquakeInfo.TimeComparator());
		assertEquals(Arrays.asList(newSmall, middle, oldLarge), quakes);
		Collections.sort(quakes, new EarthquakeInfo.TimeDescendingComparator());
		assertEquals(Arrays.asList(oldLarge, middle, newSmall), quakes);
		Collections.sort(quakes, new EarthquakeInfo.MagnitudeAscendingComparator());
		assertEquals(Arrays.asList(newSmall, middle, oldLarge), quakes);
		Collections.sort(quakes, new EarthquakeInfo.MagnitudeComparator());
		assertEquals(Arrays.asList(oldLarge, middle, newSmall), quakes);
		// Equal magnitudes compare as 0 whatever the source or time.
		assertEquals(0, new EarthquakeInfo.MagnitudeComparator().compare(middle, quake(1, 4.0, 0)));
	}
}
