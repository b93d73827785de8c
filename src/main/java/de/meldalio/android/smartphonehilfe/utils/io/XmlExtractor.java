/*
 * Parses an XML feed of app recommendations into RecommendedAppItem objects and sorts them by
 * whether each package is installed. fillListsOfRecApps reads the whole stream into a string, then
 * walks the pull-parser events and passes each one to a helper. The helpers share curXmlTag and
 * curRecommendedApp as parse state: a start tag opens a new item or sets the current tag, text
 * fills the matching item field, and an end tag resets the tag and, for item, finishes the object.
 * Finished items go to recAppsInstalled or recAppsNotYet, which are never cleared, so repeated
 * calls append.
 */
package de.meldalio.android.smartphonehilfe.utils.io;

import android.app.Activity;

import de.meldalio.android.smartphonehilfe.gui.RecommendedAppItem;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;
import de.melverel.diagnostics.utils.io.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Retrieves data of recommended Android Apps from an XML source.
 */
public class XmlExtractor {


    //fields
    private Activity gui;
    /**
     * Namespace-aware parser created once per extractor and reused by each fillListsOfRecApps call
     * through setInput.
     */
    private XmlPullParser xpp;
    /**
     * Item currently being filled; null until the first item start tag, and it keeps pointing at
     * the last item after that item closes.
     */
    private RecommendedAppItem curRecommendedApp;
    /**
     * Name of the most recent open tag; rss is not in the field list, so text seen while it is set
     * is ignored.
     */
    private String curXmlTag = "rss";
    private ArrayList<RecommendedAppItem> recAppsInstalled = new ArrayList<RecommendedAppItem>();
    private ArrayList<RecommendedAppItem> recAppsNotYet = new ArrayList<RecommendedAppItem>();
    private String TAG = "XmlExtractor";


	// Constructor
    public XmlExtractor(Activity curGui) throws XmlPullParserException {
        // save gui
        gui = curGui;
        // init xpp
        XmlPullParserFactory xPPF = XmlPullParserFactory.newInstance();
        xPPF.setNamespaceAware(true);
        xpp = xPPF.newPullParser();
    }


	// Main method
	/**
	 * Retrieves data of recommended Android Apps from a given XML file, 
	 * creates a {@link RecommendedAppItem} for each app recommendation entry, 
	 * checks installation state and finally fills two ArrayLists.    <br />
	 * 
	 * @param iSource Is the InputStream of the xml file
	 * @throws XmlPullParserException
	 * @throws IOException
	 */public void fillListsOfRecApps(InputStream iSource) throws XmlPullParserException, IOException {

		 // get string from inputstream
		 String sXml = getXmlFromRaw(iSource);
		 
		 // parse
		 xpp.setInput(new StringReader(sXml));
		 // After setInput the first event is START_DOCUMENT; the loop dispatches each event before
		 // advancing, so END_DOCUMENT itself is never passed to nextParsingStep.
		 int eventType = xpp.getEventType();
		 while (eventType != XmlPullParser.END_DOCUMENT) {
			nextParsingStep(xpp, eventType);
			eventType = xpp.next();
		 }
		 Logger.verb(TAG, "End document");    		
	}
 
	
	// Helper methods
    private void nextParsingStep(XmlPullParser xppFil, int type) {
    	if(type == XmlPullParser.START_DOCUMENT) {
			Logger.verb(TAG, "Start document");
		} else if(type == XmlPullParser.START_TAG) {
			startItemOrAddAttribute(xppFil);
		} else if(type == XmlPullParser.TEXT) {	
			// Text before the first item has no target object, so it is skipped.
			if(curRecommendedApp != null)
			initRecAppItemField(xppFil);
		} else if(type == XmlPullParser.END_TAG) {
			endItemOrAttribute(xppFil);
		}		
	}
    
    private void initRecAppItemField(XmlPullParser xppFil) {
    	// only init tags that are fields of the item
    	if(!isFieldOfRecAppItem(curXmlTag)) return;
    	// declare new value
        String value = xppFil.getText(); 
    	Logger.verb(TAG, "initializing " + curXmlTag +" with " + value);    	
    	
    	// save value in RecommendedAppItem field
    	if(curXmlTag.equalsIgnoreCase("title")) {    	
				curRecommendedApp.sAppTitle = value;    		    			
		}else if(curXmlTag.equalsIgnoreCase("description")) {
				curRecommendedApp.sAppDescription = value;    		    			
		}else if(curXmlTag.equalsIgnoreCase("link")) {
				curRecommendedApp.sLinkGooglePlay = value;    		    			
		}else if(curXmlTag.equalsIgnoreCase("marketplaceId")) {
				curRecommendedApp.sPackageName = value;    		    			
		}else if(curXmlTag.equalsIgnoreCase("longDescription")) {
				curRecommendedApp.sAppDescriptionLong = value;    		    			
		} else {
			// Reached for listed tags that have no assignment, e.g. thumbnail, whose value comes
			// from its url attribute instead.
			Logger.error(TAG, "Tag in list but not assigned: " + curXmlTag);
		}
	}
    
    private void startItemOrAddAttribute(XmlPullParser xppFil) {
    	// declare tag name: start or end
        curXmlTag = xppFil.getName();
        // if any new item is started:
		if(curXmlTag.equalsIgnoreCase("item")) {   
 		    Logger.verb(TAG, "Starting new xml-item, creating RecommendedAppItem()");
 		    // Each item start replaces the current object, so later text and attributes go to the
 		    // newest item.
 		    curRecommendedApp = new RecommendedAppItem(gui);
 		    return;
		}
    	int attrCount = xppFil.getAttributeCount();
        if(attrCount<=0) return;
    	// For thumbnail, the value of a url attribute, matched case-insensitively, becomes the
    	// icon URL; with several url attributes the last one wins.
    	if(curXmlTag.equalsIgnoreCase("thumbnail")) {        	
        	for(int ii = 0; ii < attrCount; ii++) {
        		if(!xppFil.getAttributeName(ii).equalsIgnoreCase("url")) continue;        		
        		curRecommendedApp.sAppIconUrl =  xppFil.getAttributeValue(ii);
        	}
        }
	};
	
	private void endItemOrAttribute(XmlPullParser xppFil) {
    	// reset tag name, so text after a closing tag is ignored
        curXmlTag = "rss";
        // if any item end reached:
		if(!xppFil.getName().equalsIgnoreCase("item")) return;
	    // Closing an item finalises the current object and files it into one list, once per
	    // closing item tag.
	    curRecommendedApp.initClickListener();        	
	    curRecommendedApp.printFields();
	    checkIfAppInstalled(curRecommendedApp);    	
	};
	
	/**
	 * Case-insensitive membership test against the tag names treated as item fields.
	 */
	private boolean isFieldOfRecAppItem(String fieldName) {
		final String[] fieldList = new String[] {"title", "description", "link", "thumbnail", "marketplaceId", "longDescription"};
		for(int ii = 0; ii < fieldList.length; ii++) {
			if(fieldList[ii].equalsIgnoreCase(fieldName))
				return true;
			else
				continue;
		}		
		return false;		
	}
	
	/**
	 * Returns the live list rather than a copy, so callers see later additions.
	 */
	public ArrayList<RecommendedAppItem>  getRecAppsInstalled() {
		return recAppsInstalled;		
	}   
	
	public ArrayList<RecommendedAppItem>  getRecAppsNotYet() {
		return recAppsNotYet;		
	}   
		
	private void checkIfAppInstalled(RecommendedAppItem rai) {
		String packName = rai.sPackageName;
        // OSUtils treats any exception from the package lookup as not installed, so a missing or
        // unknown package name lands in recAppsNotYet.
        if(OSUtils.isApplicationInstalled(packName)) {        	
        	recAppsInstalled.add(rai);
        	Logger.verb(TAG, "added installed app: " + packName);
        } else {
        	recAppsNotYet.add(rai);
        	Logger.verb(TAG, "added app NotYet: " + packName);
        }			
	}

	private String getXmlFromRaw(InputStream iSource) {
		ByteArrayOutputStream aOutputStreamOfRawFile = new ByteArrayOutputStream();
		try {
			// Reads one byte at a time until -1; toString then decodes with the platform default
			// charset.
			int b = iSource.read();
			while(b != -1)
			{
			    aOutputStreamOfRawFile.write(b);
			    b = iSource.read();
			}
			return aOutputStreamOfRawFile.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				aOutputStreamOfRawFile.close();
				// Both streams are closed here even on success, so the caller's input stream
				// cannot be read again afterwards.
				iSource.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only after an IOException, which hands the parser an empty string.
		return "";
	}



}
