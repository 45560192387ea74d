/*
 * Builds a list of EarthquakeInfo records from an Atom/GeoRSS earthquake feed read by a SAX
 * parser. startDocument resets the list and picks a date format from the "data_source" preference.
 * startElement opens a record per entry and clears the text buffer for the fields it reads,
 * characters accumulates text, and endElement converts that text into fields of the current record
 * and appends the record when its entry closes. All parse state lives in fields of the one shared
 * instance, so parses must not overlap. The static helpers turn title, date, point and elevation
 * text into values, falling back to fixed values when input is malformed.
 */
package com.lorrenia.joy;

import android.location.Location;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXContentHandler extends DefaultHandler {
	String kEntryElementName = "entry";
	String kLinkElementName = "link";
	String kTitleElementName = "title";
	String kUpdatedElementName = "updated";
	String kGeoRSSPointElementName = "point";
	String kGeoRSSElevElementName = "elev";
	
	ArrayList<EarthquakeInfo> infoList;
	String currentData = new String();
	/**
	 * Collects element text across characters calls, which may split one text node into several
	 * chunks; it is cleared only when a wanted field opens.
	 */
	StringBuffer currentDataBuffer = new StringBuffer();
	/**
	 * True between an entry's start and end tags, so feed-level title, updated and link elements
	 * are not applied to any record.
	 */
	Boolean startEntryElementFlag = false; 
	
	SimpleDateFormat sdf;
	
	private static SAXContentHandler instance = null;

	EarthquakeInfo info; 
	int dataSource;
   
    private SAXContentHandler(){
    } 
   
    /**
     * Creates the instance lazily on first call and returns that same object afterwards.
     */
    public static SAXContentHandler getInstance(){
        if(instance == null){
            instance=new SAXContentHandler();
        }   
        return instance;
    }
   @Override
   public void startDocument() throws SAXException{//SAX解析XML文档开始时调用的事件
	   infoList = new ArrayList<EarthquakeInfo>();
	   // Preference defaults to "1"; a non-numeric value makes parseInt throw and aborts the
	   // parse.
	   String dataSourceString = EarthquakeWatcher.getGlobalPreferences().getString("data_source", "1");
	   Log.v("DataSource_SAXHandler",dataSourceString);
	   dataSource = Integer.parseInt(dataSourceString);
	   if(dataSource == GlobalHeader.USGSEARTHQUAKE){
		   Log.v("SAXHandler","USGS data source");
		   // USGS stamps end in a literal Z and are read as GMT, e.g. "2011-03-11T05:46:23Z"; the
		   // other formats use the device's default time zone.
		   sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		   sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	   }else if(dataSource == GlobalHeader.CEICEARTHQUAKE){
		   Log.v("SAXHandler","CENC data source");
		   sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	   }else{
		   Log.v("SAXHandler","Wrong data sorce");
		   sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	   }
	   
   }
   
   @Override
   public void endDocument() throws SAXException{//SAX解析XML文档结束时调用的事件
	   Log.v("SAX","End");
   }

   @Override
   public void startElement(String uri,String localName,String qName ,Attributes attributes) throws SAXException{//当parser遇到元素开始时调用的事件
		if(localName.equalsIgnoreCase(kEntryElementName)){
			info = new EarthquakeInfo();
			startEntryElementFlag = true;
		}
		else if(localName.equalsIgnoreCase(kLinkElementName))// link
		{ 
			if(startEntryElementFlag)
			{
				String relAttribute = attributes.getValue("rel");
				if(relAttribute != null)
				{
					// Only the "alternate" link of the entry is kept
					if(relAttribute.equalsIgnoreCase("alternate"))
					{
						String webLink = attributes.getValue("href");
						info.link = webLink;
					}
				}
			}
		}
		else if(localName.equals(kUpdatedElementName)||//date
				localName.equalsIgnoreCase(kTitleElementName)||//title
				localName.equalsIgnoreCase(kGeoRSSPointElementName)||//point
				localName.equalsIgnoreCase(kGeoRSSElevElementName))//height
		{
			// Clearing here drops whitespace and text gathered between elements so only this
			// element's content is converted.
			currentDataBuffer.setLength(0);
		}
   }
   @Override
   public void characters(char[] ch,int start,int length) throws SAXException{//调用元素内容时调用的事件
	   currentDataBuffer.append(ch, start, length);
   }
   @Override
   public void endElement(String uri,String localName,String qName) throws SAXException{//当parser遇到元素结束时调用的事件
	   // Buffer is read on every end tag; for elements not handled below the value is simply
	   // ignored.
	   currentData = currentDataBuffer.toString();
	   if(localName.equalsIgnoreCase(kEntryElementName))
		{
			infoList.add(info);
			startEntryElementFlag = false;
		}
		else if(localName.equalsIgnoreCase(kTitleElementName))
		{	
			if(startEntryElementFlag )//check the <entry> element has started
			{
				setMagnitudeAndPlace(info, currentData);
			}
		}
		else if(localName.equalsIgnoreCase(kUpdatedElementName))
		{	
			if(startEntryElementFlag)
			{
				info.date = parseDate(sdf, currentData);
			}
		}
		else if(localName.equalsIgnoreCase(kGeoRSSPointElementName))// <georss:point>31.2472 102.0806</georss:point>
		{ 
			// Point and elevation are written to the current record without checking the entry
			// flag.
			info.location = parsePoint(currentData);
		}
		else if(localName.equalsIgnoreCase(kGeoRSSElevElementName))// <georss:elev>-17000</georss:elev>
		{ 
			info.elev = parseElev(currentData);
		}
   }

   /**
    * The title rules, shared with AndroidSaxEarthquakeHandler: magnitude and place.
    */
   static void setMagnitudeAndPlace(EarthquakeInfo info, String currentData){
	// Expects at least two space-separated tokens: "M 5.8, Sichuan, China" gives token "5.8,"
	// which loses its last character to become 5.8, and the text after the first comma, trimmed,
	// gives place "Sichuan, China".
	String strParts[] = currentData.split(" ");//spilit by " "

	double magnitude;
	String magnitudeString = strParts[1];
	int length = magnitudeString.length();
	magnitudeString = magnitudeString.substring(0, length -1);//delete the last letter
	try{
		magnitude = Double.parseDouble(magnitudeString);
	}catch(Exception ex){
		ex.printStackTrace();
		magnitude = 3.0;
	}
	info.magnitude = magnitude;
	
	String place;
	try{
		place = currentData.split(",", 2)[1].trim();//1 means the second part
	}catch(Exception ex){
		ex.printStackTrace();
		place = "北京";
	}
	info.place = place;
   }

   static Date parseDate(SimpleDateFormat sdf, String currentData){
	// Returned unchanged only if both the feed parse and the fixed fallback parse fail.
	Date qdate = new GregorianCalendar(0,0,0).getTime(); 
	try {
		qdate = sdf.parse(currentData);
	} catch (ParseException e) {
		e.printStackTrace();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			qdate = format.parse("1986-09-09 09:09:09");
		} catch (ParseException e1) {
			e1.printStackTrace();
		} 
	} 
	return qdate;
   }

   static Location parsePoint(String currentData){
	// Fields are split on single spaces, latitude first: "31.2472 102.0806" gives latitude 31.2472
	// and longitude 102.0806.
	Location location = new Location("dummyGPS");  
	double latitude;
	double longitude;
	try{
		String strParts[] = currentData.split(" ");//strparts[0] = latitude; strparts[1] = longitude
		latitude = Double.parseDouble(strParts[0]);
		longitude = Double.parseDouble(strParts[1]);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		
	}catch(Exception ex){
		ex.printStackTrace();
		latitude = 39.907445;
		longitude = 116.408329;
		location.setLatitude(latitude);
		location.setLongitude(longitude);
	}
	return location;
   }

   static double parseElev(String currentData){
	double height;
	try{
		// "-17000" parses to -17000.0; empty or non-numeric text yields 0.
		height = Double.parseDouble(currentData);
	}catch(Exception ex){
		ex.printStackTrace();
		height = 0;
	}
	return height;
   }
}
