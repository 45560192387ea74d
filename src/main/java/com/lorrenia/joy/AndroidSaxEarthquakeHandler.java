/*
 * Builds android.sax listeners for each feed/entry element, runs Xml.parse over the stream and
 * returns the list they fill. Starting an entry creates currentInfo, each child element's listener
 * sets one field on it as that child ends, and ending the entry appends it. Child listeners
 * therefore rely on the enclosing entry's start having run first.
 */
package com.lorrenia.joy;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.xml.sax.Attributes;

/**
 * Parses an Atom feed with GeoRSS points into one EarthquakeInfo per entry, in feed order. Both
 * sources share the entry shape; the source given to the constructor picks the date pattern.
 */
public class AndroidSaxEarthquakeHandler {
	private static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";
	private static final String GEORSS_NAMESPACE = "http://www.georss.org/georss";
	/**
	 * Stamped onto every EarthquakeInfo at entry start, and fixed for the life of the handler.
	 */
	private int sourceFrom;
	private ArrayList<EarthquakeInfo> earthquakeInfoList;
	private EarthquakeInfo currentInfo;
	private SimpleDateFormat sdf;

	public AndroidSaxEarthquakeHandler(int _sourceFrom) {
		this.sourceFrom = _sourceFrom;
		if (sourceFrom == GlobalHeader.USGSEARTHQUAKE) {
			// USGS times end in a literal Z, so the pattern quotes it and the zone is set to GMT
			// by hand.
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		} else {
			// No zone is set here, so these times are read in the device's default time zone.
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	}

	public ArrayList<EarthquakeInfo> parse(InputStream inStream) {
		Log.v("SAXParseEarthquake", "Start");
		// A new list per call, so a handler can parse several streams without mixing their
		// entries.
		earthquakeInfoList = new ArrayList<EarthquakeInfo>();
		RootElement root = new RootElement(ATOM_NAMESPACE, "feed");
		Element entry = root.getChild(ATOM_NAMESPACE, "entry");
		entry.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				currentInfo = new EarthquakeInfo();
				currentInfo.setSourceFrom(sourceFrom);
			}
		});
		entry.setEndElementListener(new EndElementListener() {
			public void end() {
				earthquakeInfoList.add(currentInfo);
			}
		});
		// "urn:earthquake-usgs-gov:us:c0001234" gives the id "c0001234".
		entry.getChild(ATOM_NAMESPACE, "id").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// With no colon, lastIndexOf gives -1, so the substring starts at 0 and the whole
				// body is kept.
				currentInfo.setId(body.substring(body.lastIndexOf(':') + 1));
			}
		});
		entry.getChild(ATOM_NAMESPACE, "title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				SAXContentHandler.setMagnitudeAndPlace(currentInfo, body);
			}
		});
		entry.getChild(ATOM_NAMESPACE, "updated").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentInfo.setDate(SAXContentHandler.parseDate(sdf, body));
			}
		});
		entry.getChild(GEORSS_NAMESPACE, "point").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentInfo.setLocation(SAXContentHandler.parsePoint(body));
			}
		});
		entry.getChild(GEORSS_NAMESPACE, "elev").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentInfo.setElev(SAXContentHandler.parseElev(body));
			}
		});
		entry.getChild(ATOM_NAMESPACE, "link").setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// A link without rel gives null, which equalsIgnoreCase rejects; with several
				// alternate links the last one wins.
				if ("alternate".equalsIgnoreCase(attributes.getValue("rel")))
					currentInfo.setLink(attributes.getValue("href"));
			}
		});
		// Parse errors are only printed, so a malformed stream returns the entries completed
		// before the failure.
		try {
			Xml.parse(inStream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.v("AndroidSAXEarthquake", "End");
		return earthquakeInfoList;
	}
}
