/*
 * Builds a list of security feature entries from nested security_feature elements and, when the
 * test runs, checks each one and publishes the results. initialize clears the static
 * featuresToCheck list. Each nested element then adds one APIFeatureInfo, filled with texts looked
 * up from string resource names given in its values. The NFC entry is left out on devices without
 * an NFC adapter. run passes every stored entry through checkFeatureForSecurity, stores the
 * resulting list in DiagnosticsModel and hands it to test.onCompleted as additionalData.
 */
package de.melverel.diagnostics.tests.security;

import android.content.Context;
import android.nfc.NfcManager;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.APIFeatureInfo;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class SecurityItemTestProcedure extends TestProcedure {
	private static final long serialVersionUID = -25953128780006414L;
	/**
	 * The list is static, so it is shared by all instances and survives between runs until
	 * initialize clears it again.
	 */
	private static List<APIFeatureInfo> featuresToCheck = new ArrayList<APIFeatureInfo>();
	
    @Override
    protected boolean isConfigurationObligatory() {
        return true;
    }
	
    @Override
    public void onNestedXMLElementStarted(String tag, Attributes atts) {
	    	try {
		    	if (tag.equals("security_feature")) {
					String infoText = "";
					String onText = "";
					String offText = "";
		
	    			APIFeatureInfo asi = new APIFeatureInfo(atts, "security_feature");
	    			// By position, values holds resource names for the on, off and single info
	    			// texts (0 to 2), the title (3) and the two link texts (4 and 5), and method
	    			// names for status (8) and toggle (9).
	    			String toggleMethod = asi.values[9];
	    			String statusMethod = asi.values[8];
	    			
	    			//must be set before setGroup()
	    			String strTitle = asi.values[3];
	    			int resTitle = Diagnostics.get().ctx.getResources().getIdentifier(strTitle, "string", Diagnostics.get().ctx.getPackageName());
	    			// getIdentifier returns 0 for an unknown name, and getString(0) then throws.
	    			// The catch below prints that exception, and the feature is not added.
	    			String strInfoTitle = Diagnostics.get().ctx.getResources().getString(resTitle);
	    			asi.setGroupText(strTitle);
	    			
	    			String strInfoOn = asi.values[0];
	    			int resInfoOn = Diagnostics.get().ctx.getResources().getIdentifier(strInfoOn, "string", Diagnostics.get().ctx.getPackageName());
	    			
					// Without an "on" text the entry gets one info text from values[2]; otherwise
					// it gets a separate on and off text pair.
					if (resInfoOn == 0) {
		    			String strInfo = asi.values[2];
		    			int resInfo = Diagnostics.get().ctx.getResources().getIdentifier(strInfo, "string", Diagnostics.get().ctx.getPackageName());
						infoText = Diagnostics.get().ctx.getResources().getString(resInfo);
					} else {
						onText = Diagnostics.get().ctx.getResources().getString(resInfoOn);
		    			String strInfoOff = asi.values[1];
		    			int resInfoOff = Diagnostics.get().ctx.getResources().getIdentifier(strInfoOff, "string", Diagnostics.get().ctx.getPackageName());
		    			offText = Diagnostics.get().ctx.getResources().getString(resInfoOff);
					}
	    			
					String linkText = "";
	    			String strLink = asi.values[4];
	    			// Link names are optional: an empty name or an unknown resource leaves the
	    			// link text empty instead of throwing.
	    			if(strLink.length() > 0) {
		    			int resLink = Diagnostics.get().ctx.getResources().getIdentifier(strLink, "string", Diagnostics.get().ctx.getPackageName());
		    			if(resLink != 0) {
		    				linkText = Diagnostics.get().ctx.getResources().getString(resLink);
		    			}
	    			}
					String linkOffText = "";
	    			String strLinkOff = asi.values[5];
	    			if(strLinkOff.length() > 0) {
		    			int resLinkOff = Diagnostics.get().ctx.getResources().getIdentifier(strLinkOff, "string", Diagnostics.get().ctx.getPackageName());
		    			if(resLinkOff != 0) {
		    				linkOffText = Diagnostics.get().ctx.getResources().getString(resLinkOff);
		    			}
	    			}
	    			
	    			asi.setInfoTitle(strInfoTitle);
	    			asi.setInfo(infoText);
	    			asi.setInfoOn(onText);
	    			asi.setInfoOff(offText);
	    			asi.setLinkText(linkText);
	    			asi.setLinkOffText(linkOffText);
	    			asi.setStatusMethod(statusMethod);
	    			asi.setToggleMethod(toggleMethod);
	    			
	    			/*
	    			 * We want hide the NFC Apifeatureinfo if there is no NFC support
	    			 */
	    			if (strInfoTitle != null && !( strInfoTitle.equals(
	    					Diagnostics.get().ctx.getString(
	    							R.string.TEST_SECURITY_COMMUNICATION_INFO_NFC_TITLE)
	    					) && hasNoNFCSupport(Diagnostics.get().ctx) ))
					featuresToCheck.add(asi);
				}
				else {
					// This exception is caught by the catch block right below and only printed, so
					// an unknown tag is skipped and configuration goes on.
					throw new ConfigurationException("invalid nested tag '" + tag + "' in Security test configuration!");
				}
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
    }

    private boolean hasNoNFCSupport(Context context) {
	    // NfcManager.getDefaultAdapter returns null when the device has no NFC hardware.
	    return ((NfcManager)
		    context.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter() == null;
    }

    @Override
    public void onNestedXMLElementEnded(String tag) {
    	
    }
    
	@Override
	public void initialize(Attributes atts) {
		//no attributes
		featuresToCheck.clear();
	}
	
	@Override
	public void verify() throws ConfigurationException {
	}
	
	@Override
	protected void initializeTransientFields() {
	}
	
	public void run() {
		List<APIFeatureInfo> featureList = new ArrayList<APIFeatureInfo>();

		for(APIFeatureInfo asi : featuresToCheck) {
		    // Each entry is checked in configuration order, and the list built from the returned
		    // items keeps that order.
		    APIFeatureInfo item = asi.checkFeatureForSecurity(asi);
		    featureList.add(item);
		}
		// The same list object is stored in the model and returned as the result's additionalData.
		DiagnosticsModel.get().setAPIFeaturesList(featureList);
		TestResult result = new TestResult();
        result.additionalData = featureList;
        test.onCompleted(result);
	}
	
	@Override
	public void abort() {
	}


}
