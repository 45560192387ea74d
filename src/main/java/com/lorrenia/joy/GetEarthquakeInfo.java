/*
 * Fetches earthquake lists from a feed URL, caches one list per feed, and gives USGS entries
 * Chinese place names. getInfoList and refreshInfoList pick a cache slot by matching the feed
 * string against the R.array.feedItems resource. On a cache miss or a refresh they call getInfo.
 * getInfo retries executeHttpGet, which hands the response stream to AndroidSaxEarthquakeHandler.
 * For the USGS source it then translates place names in batches, and for every source it sorts the
 * result by time. The caches and the last feed are static fields, so every caller of getInstance
 * shares them.
 */
package com.lorrenia.joy;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.api.translate.Language;
import com.google.api.translate.Translate;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GetEarthquakeInfo{
	/**
	 * Created lazily by getInstance; all state lives in static fields, so the single instance
	 * carries nothing of its own.
	 */
	private static GetEarthquakeInfo instance=null;
	/**
	 * One cached list per feed slot; null means the slot has not been fetched yet.
	 */
	private static ArrayList<EarthquakeInfo> m2_5_1List;
	private static ArrayList<EarthquakeInfo> m2_5_7List;
	private static ArrayList<EarthquakeInfo> m5_7List;
	private static ArrayList<EarthquakeInfo> cencList;
	/**
	 * Feed string from the latest getInfoList or refreshInfoList call, returned by getLastFeed.
	 */
	private static String lastFeed;
	/**
	 * Holds the connection most recently opened by executeHttpGet.
	 */
	private static HttpURLConnection httpConnection;
	private GetEarthquakeInfo(){
	}
	public static GetEarthquakeInfo getInstance(){
		if(instance==null)
			instance=new GetEarthquakeInfo();
		return instance;
	}
	public String getLastFeed(){
		return lastFeed;
	}
	/**
	 * Feeds matching feedItems entries 0, 1 and 2 use the three magnitude caches; any other string
	 * uses cencList. Fetching happens only when the slot is null, so an empty list from a failed
	 * fetch stays cached until refreshInfoList is called.
	 */
	public ArrayList<EarthquakeInfo> getInfoList(String _feed,int _sourceFrom,Context context){
		ArrayList<EarthquakeInfo>list;
		lastFeed = _feed;
		if(_feed.equals(context.getResources().getStringArray(R.array.feedItems)[0])){
			if(m2_5_1List==null)
				m2_5_1List = getInfo(_feed,_sourceFrom,context);
			list = m2_5_1List;
		}else if(_feed.equals(context.getResources().getStringArray(R.array.feedItems)[1])){
			if(m2_5_7List==null)
				m2_5_7List = getInfo(_feed,_sourceFrom,context);
			list = m2_5_7List;
		}else if(_feed.equals(context.getResources().getStringArray(R.array.feedItems)[2])){
			if(m5_7List==null)
				m5_7List = getInfo(_feed,_sourceFrom,context);
			list = m5_7List;
		}else{
			if(cencList==null)
				cencList= getInfo(_feed,_sourceFrom,context);
			list = cencList;
		}
		
		return list;
	}
	/**
	 * Same feed-to-slot mapping as getInfoList, but it always fetches and overwrites the cached
	 * list.
	 */
	public ArrayList<EarthquakeInfo> refreshInfoList(String _feed,int _sourceFrom,Context context){
		ArrayList<EarthquakeInfo>list;
		lastFeed = _feed;
		if(_feed.equals(context.getResources().getStringArray(R.array.feedItems)[0])){
			m2_5_1List = getInfo(_feed,_sourceFrom,context);
			list = m2_5_1List;
		}else if(_feed.equals(context.getResources().getStringArray(R.array.feedItems)[1])){
			m2_5_7List = getInfo(_feed,_sourceFrom,context);
			list = m2_5_7List;
		}else if(_feed.equals(context.getResources().getStringArray(R.array.feedItems)[2])){
			m5_7List = getInfo(_feed,_sourceFrom,context);
			list = m5_7List;
		}else{
			cencList= getInfo(_feed,_sourceFrom,context);
			list = cencList;
		}
		
		return list;
	}
	/**
	 * Returns the parsed list only for an HTTP 200 response; any other status returns the empty
	 * list created here.
	 */
	private static ArrayList<EarthquakeInfo> executeHttpGet(String _feed,int _sourceFrom){
		URL url = null;
		int response;
		ArrayList<EarthquakeInfo>infoList = 
		new ArrayList<EarthquakeInfo>();
		
		try {
			
			url = new URL(_feed);
			
		} catch (MalformedURLException e) {

			e.printStackTrace();
		}
		URLConnection connection = null;
		try {
			connection = url.openConnection();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		httpConnection =(HttpURLConnection) connection;
		
			try {
				response = httpConnection.getResponseCode();
			} catch (IOException e) {
				e.printStackTrace();
				// Setting zero on an I/O failure keeps the HTTP_OK branch from running, so the
				// empty list is returned.
				response =0;
				}
			if(response==HttpURLConnection.HTTP_OK){
				InputStream responseInputStream=null;
				try {
					responseInputStream = httpConnection.getInputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The handler is built with the source id, so the same method parses both USGS and
				// CENC feeds.
				AndroidSaxEarthquakeHandler androidSaxHandler=new AndroidSaxEarthquakeHandler(_sourceFrom);
				infoList = androidSaxHandler.parse(responseInputStream);
				Log.v("Http", "Http is ok");
			}
			
			
			return infoList;
	}
	private static ArrayList<EarthquakeInfo> getInfo(String _feed,int sourceFrom,Context context){//for retry
		ArrayList<EarthquakeInfo> infoList = null;
		int retryCount = 3;
		// When EarthquakeWatcher.forwardRunFlag is set, only one attempt is made instead of three.
		if(EarthquakeWatcher.forwardRunFlag)
			retryCount = 1;
		int numCount=0;	
		//retry the request until it yields data; give up after the last attempt
		while(numCount<retryCount){
			numCount++;
			infoList = executeHttpGet(_feed,sourceFrom);
			
			// A null or empty list counts as a failed attempt; more attempts follow while numCount
			// is below retryCount.
			if(infoList==null||infoList.size()==0){
				if(numCount<retryCount){
					Log.v("Num_HttpFailed", String.valueOf(numCount));
					continue;
				}
				Log.v("HttpFailed", "Could not succeed Http connect");
				// After the last failed attempt the result is returned as-is, skipping translation
				// and sorting.
				return infoList;
			}
			else{
				Log.v("Http", "Http success");
				break;
			}
		}
		
	
		Log.v("DataSource_SAXHandler", String.valueOf(sourceFrom));
		// Only USGS entries have their place strings translated from English to Simplified
		// Chinese.
		if(sourceFrom==GlobalHeader.USGSEARTHQUAKE){
			//For Chinese Translation
			Translate.setHttpReferrer("localhost");
			int infoSize = infoList.size();
			int tranLength = 100;//Translate number
			// Places go out in batches of 100. For example, 250 entries give 2 full groups
			// covering indices 0 to 199, and a remainder of 50 covering indices 200 to 249.
			int groups = infoSize/tranLength;//Number of groups
			int remain = infoSize%tranLength;//Number of remain
			String[]oldPlace = new String[tranLength];
			String[]oldPlaceRemain = new String[remain];
			int i,j;
			for(i=0;i<groups;i++){
				for(j=0;j<tranLength;j++){
					oldPlace[j] = infoList.get(i*tranLength+j).place;
					Log.v("place", String.valueOf(j)+oldPlace[j]);
				}
				try {
					// If the call throws, oldPlace still holds the English strings just copied in,
					// so those places are written back unchanged.
					oldPlace = Translate.execute(oldPlace, Language.ENGLISH, Language.CHINESE_SIMPLIFIED);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				for(j=0;j<tranLength;j++){
					infoList.get(i*tranLength+j).place = oldPlace[j];
				}
			}
			// The final partial batch starts right after the last full group, at index groups*100.
			for(i=0;i<remain;i++){
				oldPlaceRemain[i] = infoList.get(groups*tranLength+i).place;
				Log.v("place", String.valueOf(i)+oldPlaceRemain[i]);
			}
			try {
				oldPlaceRemain = Translate.execute(oldPlaceRemain, Language.ENGLISH, Language.CHINESE_SIMPLIFIED);
			} catch (Exception e) {
				e.printStackTrace();
			}
			for(i=0;i<remain;i++){
				infoList.get(groups*tranLength+i).place = oldPlaceRemain[i];
			}
		}
		// Sorted by EarthquakeInfo.TimeComparator; callers receive lists in that order.
		Collections.sort(infoList, new EarthquakeInfo.TimeComparator());
		return infoList;
		
	}
	/**
	 * DOM alternative to the SAX handler. Each "entry" element needs title, updated, georss:point
	 * and georss:elev children. The parser builds one EarthquakeInfo per entry and returns an
	 * empty list when there are no entries.
	 */
	private static ArrayList<EarthquakeInfo> XMLDomParser(InputStream responseInputStream){
		ArrayList<EarthquakeInfo>list;
		list=new ArrayList<EarthquakeInfo>();
		DocumentBuilderFactory  df = DocumentBuilderFactory.newInstance();
		//refuse DOCTYPE declarations so external entities are never resolved
		try {
			df.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		df.setExpandEntityReferences(false);
		DocumentBuilder db = null;
		try {
			db = df.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		Document doc = null;
		try {
			doc = db.parse(responseInputStream);
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Element docEle = doc.getDocumentElement();
		NodeList nList = docEle.getElementsByTagName("entry");
		if(nList!=null&&nList.getLength()>0){
			for(int i=0;i<nList.getLength();i++){
				Element entry = (Element)nList.item(i);
				Element title = (Element)entry.getElementsByTagName("title").item(0);
				Element when = (Element)entry.getElementsByTagName("updated").item(0);
				Element gpoint = (Element)entry.getElementsByTagName("georss:point").item(0);
				Element gelev = (Element)entry.getElementsByTagName("georss:elev").item(0);
				String details = title.getFirstChild().getNodeValue();
				String point = gpoint.getFirstChild().getNodeValue();
				String elevS = gelev.getFirstChild().getNodeValue();
				String date = when.getFirstChild().getNodeValue();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss'Z'");
				// Fallback date kept when the updated text does not match the format.
				Date qdate = new GregorianCalendar(0, 0, 0).getTime();
				try {
					qdate = sdf.parse(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// georss:point holds "latitude longitude" separated by a space.
				String[] latLongitude = point.split(" ");
				Location location=new Location("dummyGPS");
				location.setLatitude(Double.parseDouble(latLongitude[0]));
				location.setLongitude(Double.parseDouble(latLongitude[1]));
				
				// The magnitude is the second space-separated token of the title, minus its last
				// character. For a title "M 4.5, Place", the token "4.5," becomes 4.5.
				String magnitudeString = details.split(" ")[1];
				int end = magnitudeString.length()-1;
				double magnitude = Double.parseDouble(magnitudeString.substring(0,end));
				// The place is the trimmed text between the first and second commas of the title,
				// giving "Place" in the example above.
				String place = details.split(",")[1].trim();
				
				double evel=Double.parseDouble(elevS);
				EarthquakeInfo info = new EarthquakeInfo(qdate,place,location,magnitude,evel);
				list.add(info);
			}
			return list;
		}
		else{
			return list;
		}
	}
}
