/*
 * Checks the notice parsers, the NoticeInfo version and due rules, both feed parsers and the
 * GetEarthquakeInfo cache, using in-memory strings or feed files written through Feeds. NOTICES
 * lists the android client after iphone, so a parser must pick the version by client name and not
 * by position. describe flattens each EarthquakeInfo into one line of magnitude, place, epoch
 * millis, latitude, longitude, elev and link, so a single string comparison checks every parsed
 * field.
 */
package com.lorrenia.joy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notice parsers and rules, the feed cache and the feed parsers. */
@RunWith(RobolectricTestRunner.class)
public class FeedAndNoticeTest {
	private static final String NOTICES = "<version-notice><clients>"
			+ "<client><name>iphone</name><version>2_0_0</version></client>"
			+ "<client><name>android</name><version>1_7_0</version></client></clients><notices>"
			+ "<notice><id>7</id><time>2026-01-01 00:00:00</time><mobile-client>android</mobile-client>"
			+ "<title>标题</title><context>正文</context><timeout>2099-01-01 00:00:00</timeout></notice>"
			+ "</notices></version-notice>";
	private Context context;

	@Before
	public void setUp() throws Exception {
		Feeds.reset();
		context = RuntimeEnvironment.getApplication();
	}

	private static InputStream stream(String text) {
		// UTF-8 matches the encoding the feeds declare and carries the Chinese text intact.
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	private static List<String> describe(List<EarthquakeInfo> infoList) {
		List<String> lines = new ArrayList<String>();
		for (EarthquakeInfo info : infoList)
			lines.add(info.magnitude + " " + info.place + " "
					+ info.date.getTime() + " " + info.location.getLatitude() + " " + info.location.getLongitude()
					+ " " + info.elev + " " + info.link);
		return lines;
	}

	@Test
	public void bothNoticeParsersGiveTheNoticesWithTheAndroidVersion() {
		// The same input goes through both parsers, and both must agree on every field.
		for (List<NoticeInfo> notices : List.of(new AndroidSaxNoticeHandler().parse(stream(NOTICES)),
				new DomNoticeHandler().parse(stream(NOTICES)))) {
			assertEquals(1, notices.size());
			NoticeInfo notice = notices.get(0);
			assertEquals("1_7_0", notice.getVersion());
			assertEquals("标题", notice.getTitle());
			assertEquals("正文", notice.getContext());
			assertEquals("android", notice.getClient());
		}
		// A malformed file gives the notices completed before the fault, or none from the DOM parser.
		assertEquals(0, new AndroidSaxNoticeHandler().parse(stream("<version-notice><notices><notice>")).size());
		assertEquals(0, new DomNoticeHandler().parse(stream("<version-notice><notices><notice>")).size());
	}

	@Test
	public void noticeVersionRuleAgainstTheCurrentVersion() {
		// The current version 1_6_0 is expected as 10600; 1_7_0 counts as newer, while the equal
		// 1_6_0 and the two-part 1_6 do not.
		assertEquals(10600, EarthquakeWatcher.getVersion());
		assertTrue(new NoticeInfo("1_7_0", null, null, null, null, null).hasNewVersion());
		assertFalse(new NoticeInfo("1_6_0", null, null, null, null, null).hasNewVersion());
		assertFalse(new NoticeInfo("1_6", null, null, null, null, null).hasNewVersion());
	}

	@Test
	public void noticeIsDueByClientAndTimeout() {
		// A null client with a null timeout is due, the client match ignores case, another client
		// or a passed timeout is not due, and an unparsable timeout still counts as due.
		assertTrue(new NoticeInfo(null, null, null, "t", "c", null).hasNewNotice());
		assertTrue(new NoticeInfo(null, null, "Android", "t", "c", "2099-01-01 00:00:00").hasNewNotice());
		assertFalse(new NoticeInfo(null, null, "iphone", "t", "c", null).hasNewNotice());
		assertFalse(new NoticeInfo(null, null, "android", "t", "c", "2000-01-01 00:00:00").hasNewNotice());
		assertTrue(new NoticeInfo(null, null, "android", "t", "c", "someday").hasNewNotice());
	}

	@Test
	public void usgsEntriesParseWithGmtDatesAndEveryField() {
		// In the second entry every field is unreadable, which exercises each fallback.
		String feed = Feeds.feed(Feeds.usgs("c0001", "M 5.2, Sichuan, China", 1, "31.25 102.5", "-17000"),
				"<entry><id>urn:x:c2</id><title>M x.y</title><updated>bad</updated>"
						+ "<georss:point>none</georss:point><georss:elev>deep</georss:elev></entry>");

		// Read in GMT whatever the device's zone.
		TimeZone zone = TimeZone.getDefault();
		// A default zone other than GMT shows that the Z time is read as GMT, and the fallback
		// millis are computed in the same zone so they match what the parser produces.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		List<EarthquakeInfo> quakes;
		long fallbackDate;
		try {
			quakes = new AndroidSaxEarthquakeHandler(0).parse(stream(feed));
			fallbackDate = java.sql.Timestamp.valueOf("1986-09-09 09:09:09").getTime();
		} finally {
			// Restoring the zone in finally keeps later tests on the machine's own zone.
			TimeZone.setDefault(zone);
		}

		// The link is the alternate link's href, and the elev string -17000 comes back as a
		// double.
		assertEquals("5.2 Sichuan, China " + Feeds.ago(1) + " 31.25 102.5 -17000.0 http://example.org/urn:earthquake-usgs-gov:us:c0001",
				describe(quakes).get(0));
		assertEquals("c0001", quakes.get(0).getId());
		assertEquals(0, quakes.get(0).getSourceFrom());
		// The fallbacks: magnitude 3.0, place 北京, the fixed date, Beijing's point and elev 0.
		assertEquals("3.0 北京 " + fallbackDate + " 39.907445 116.408329 0.0 null", describe(quakes).get(1));
	}

	@Test
	public void cencEntriesParseWithLocalDatesAndAFaultKeepsTheEntriesBeforeIt() {
		String feed = Feeds.feed(Feeds.cenc("a", "M 3.5, 四川汶川", 2, "31.0 103.4"));
		// Replacing the closing tag leaves a truncated second entry, so parsing fails in the
		// middle of it.
		String broken = feed.replace("</feed>", "<entry><id>b</id><title>M 4.1, 云南");

		List<EarthquakeInfo> quakes = new AndroidSaxEarthquakeHandler(1).parse(stream(broken));

		assertEquals(1, quakes.size());
		// CENC times are written in the local zone and read back to the same instant.
		assertEquals(Feeds.ago(2), quakes.get(0).date.getTime());
		assertEquals(1, quakes.get(0).getSourceFrom());
	}

	@Test
	public void saxHandlerReadsTheFeedWithTheSettingsDatePattern() throws Exception {
		Robolectric.buildActivity(EarthquakeWatcher.class).create();
		String usgs = Feeds.feed(Feeds.usgs("c0001", "M 5.2, Sichuan, China", 1, "31.25 102.5", "-17000"));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("data_source", "0").commit();
		SAXContentHandler handler = SAXContentHandler.getInstance();

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness gives the handler the georss elements with their namespace and local
		// name.
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(stream(usgs), handler);

		// With data_source 0, the SAX handler must yield the same lines as
		// AndroidSaxEarthquakeHandler(0).
		assertEquals(describe(new AndroidSaxEarthquakeHandler(0).parse(stream(usgs))), describe(handler.infoList));
		// Read as a CENC date, the USGS time falls back to the fixed date.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("data_source", "1").commit();
		factory.newSAXParser().parse(stream(usgs), handler);
		// getYear counts from 1900, so this checks that the fallback date was used.
		assertEquals(1986, 1900 + handler.infoList.get(0).date.getYear());
	}

	@Test
	public void feedCacheKeepsOneListPerFeedUntilRefreshedNewestFirst() throws Exception {
		// Both URLs come from the feedItems resource array; only index 1 is written, so index 0
		// can't be fetched.
		String sevenDay = context.getResources().getStringArray(R.array.feedItems)[1];
		String oneDay = context.getResources().getStringArray(R.array.feedItems)[0];
		Feeds.put(sevenDay, Feeds.feed(Feeds.usgs("old", "M 3.0, Nevada", 5, "38.0 -117.0", "-5000"),
				Feeds.usgs("new", "M 4.0, Alaska", 1, "61.0 -150.0", "-5000")));
		GetEarthquakeInfo feeds = GetEarthquakeInfo.getInstance();

		List<EarthquakeInfo> first = feeds.getInfoList(sevenDay, 0, context);
		assertEquals("Alaska", first.get(0).place);
		assertEquals(2, first.size());
		Feeds.put(sevenDay, Feeds.feed(Feeds.usgs("only", "M 5.0, Chile", 1, "-33.0 -70.0", "-5000")));
		// A second getInfoList returns the same cached list object although the file changed, and
		// only refreshInfoList reads the new file.
		assertSame(first, feeds.getInfoList(sevenDay, 0, context));
		assertEquals("Chile", feeds.refreshInfoList(sevenDay, 0, context).get(0).place);
		assertEquals(sevenDay, feeds.getLastFeed());

		// A feed that can't be fetched gives an empty list.
		assertEquals(0, feeds.getInfoList(oneDay, 0, context).size());
	}
}
