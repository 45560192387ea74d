/*
 * Turns a notice XML stream into a list of NoticeInfo objects with a DOM parser. It first takes
 * the version from the first client element named android, then builds one NoticeInfo per notice
 * element from its time, mobile-client, title, context and timeout children, giving each that
 * version. A SAX or I/O error yields an empty list, and a client or notice missing a needed child
 * is skipped. Each call replaces the shared list and current-notice fields, so one instance should
 * not parse two streams at once.
 */
package com.lorrenia.joy;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is to parse the notice xml messages using Dom parser, set the
 * noticeInfoList and return it
 * 
 */
public class DomNoticeHandler {

	/**
	 * Replaced with a new list at the start of each parse call and returned directly, so a caller
	 * keeps its list while the next call builds a fresh one.
	 */
	ArrayList<NoticeInfo> noticeInfoList;
	/**
	 * Holds the notice most recently built; it is overwritten for each notice element and is not
	 * reset between calls.
	 */
	NoticeInfo currentNotice;

	public ArrayList<NoticeInfo> parse(InputStream inStream) {
		/* initialization */
		noticeInfoList = new ArrayList<NoticeInfo>();

		/*------translate the xml messages into Dom object------------*/
		DocumentBuilderFactory docBFactory = DocumentBuilderFactory
				.newInstance();
		// refuse document type declarations so no external entities are resolved
		try {
			// If the parser does not support this feature, the exception is only printed and
			// parsing goes on without it.
			docBFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		docBFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = docBFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}

		Document doc = null;
		try {
			// Errors here are printed rather than thrown, leaving doc null.
			doc = docBuilder.parse(inStream);
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// A file that can't be parsed gives no notices.
		if (doc == null)
			return noticeInfoList;

		Element docEle = doc.getDocumentElement();
		
		//variables to save notice information temporary
		String version = null;
		String timeStr = null;
		String mobileClientStr = null;
		String titleStr = null;
		String contextStr = null;
		String timeoutStr = null;
		
		//parse the client information
		NodeList nodeList = docEle.getElementsByTagName("client");                      
		if (nodeList != null && nodeList.getLength() > 0) {
			
			for (int i = 0; i < nodeList.getLength(); i++) {
				try {
					Element client = (Element) nodeList.item(i);
					Element nameElement = (Element) client.getElementsByTagName("name").item(0);
					Element versionElement = (Element) client.getElementsByTagName("version").item(0);
					// An element with no child, such as an empty name, makes getFirstChild return
					// null, and the exception that follows is caught below, so that client is
					// skipped.
					String nameElementStr = nameElement.getFirstChild().getNodeValue();
					String versionElementStr = versionElement.getFirstChild().getNodeValue();
					
					Log.v("Name_Version_Notice",nameElementStr+" "+versionElementStr);
					
					//only need the client advertisement of android CLIENT 
					if (nameElementStr.equals("android")) {
					
						// Only the first client named exactly android sets version, and the break
						// ends the search there; if none matches, version stays null and every
						// notice gets null.
						version = versionElementStr;
						break;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
		}
		
		//parse the notice information
		nodeList = docEle.getElementsByTagName("notice");                      
		if (nodeList != null && nodeList.getLength() > 0) {
			
			for (int i = 0; i < nodeList.getLength(); i++) {
				try {
					Element notice = (Element) nodeList.item(i);
					Element timeElement = (Element) notice.getElementsByTagName("time").item(0);
					Element moblieClientElement = (Element) notice.getElementsByTagName("mobile-client").item(0);
					Element titleElement = (Element) notice.getElementsByTagName("title").item(0);
					Element contextElement = (Element) notice.getElementsByTagName("context").item(0);
					Element timeOutElement = (Element) notice.getElementsByTagName("timeout").item(0);
					// All five strings are reassigned before the notice is built, so values from
					// an earlier notice never carry into a later one; an empty or missing child
					// throws and drops just this notice.
					timeStr = timeElement.getFirstChild().getNodeValue();
					mobileClientStr = moblieClientElement.getFirstChild().getNodeValue();
					titleStr = titleElement.getFirstChild().getNodeValue();
					contextStr = contextElement.getFirstChild().getNodeValue();
					timeoutStr = timeOutElement.getFirstChild().getNodeValue();
					
					Log.v("Time_Notice",timeStr);
					Log.v("Client_Notice",mobileClientStr);
					Log.v("Title_Notice",titleStr);
					Log.v("Context_Notice",contextStr);
					Log.v("Timeout_Notice",timeoutStr);
					
					currentNotice = new NoticeInfo(version,
							timeStr,
							mobileClientStr,
							titleStr,
							contextStr,
							timeoutStr);
					//add the notice information to the noticeInfoList
					noticeInfoList.add(currentNotice);
					
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		
		Log.v("Dom","End");
		return noticeInfoList;
	}
	
	
}
