/*
 * Builds a list of app-security features from nested configuration elements, turns their resource
 * names into Android string texts, and publishes the list to the diagnostics model. initialize
 * empties the list, and each matching nested element then appends one populated APIFeatureInfo.
 * run checks every entry, hands the list to DiagnosticsModel and finishes with a fixed positive
 * result, so parsing must be complete before run is called.
 */
package de.meldalio.android.smartphonehilfe.tests.security;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.melverel.diagnostics.engine.APIFeatureInfo;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class SecurityAppsTestProcedure extends TestProcedure {

	private static final long serialVersionUID = -2595312878000641684L;

	/**
	 * The only state shared between parsing and run; initialize clears it so a repeated
	 * configuration pass starts empty.
	 */
	private List<APIFeatureInfo> featuresToCheck = new ArrayList<APIFeatureInfo>();

	@Override
	public void initialize(Attributes attrs) {

		featuresToCheck.clear();
		
	}

	@Override
	public void onNestedXMLElementStarted(String name, Attributes attrs) {

		// Any other nested tag name aborts configuration with a ConfigurationException instead of
		// being skipped.
		if (name.equals("security_feature_apps")) {

			APIFeatureInfo grid = new APIFeatureInfo(attrs,
					"security_feature_apps");

			// values[0..2] hold the info texts, values[3] the title
			int index = 3;
			String infoText;
			String info = "";
			String infoOn = "";
            String infoOff = "";
			// Slots 9 and 8 name the toggle and status methods and are stored as they are, without
			// resource lookup.
			String userMethod = grid.values[9];
			String sysMethod = grid.values[8];

			// index covers the title and link slots: slot 3 is read here, then slots 4 and 5 give
			// the two link texts.
			String warnID = grid.values[index++];
			int identifier = App.get().getResources()
					.getIdentifier(warnID, "string", App.get().getPackageName());
			// The title name must match a string resource: getIdentifier yields 0 for an unknown
			// name, and getString(0) throws Resources.NotFoundException.
			String warn = App.get().getResources().getString(identifier);

			infoText = grid.values[0];
			identifier = App.get().getResources()
					.getIdentifier(infoText, "string", App.get().getPackageName());
            // Picks the text mode: if slot 0 names a resource, slots 0 and 1 become the on and off
            // texts and info stays empty; otherwise slot 2 becomes the single info text and infoOn
            // and infoOff stay empty.
            if (identifier==0){
                // no infoOn / infoOff found!
                infoText = grid.values[2];
                identifier = App.get().getResources()
                        .getIdentifier(infoText, "string", App.get().getPackageName());
                info = App.get().getResources().getString(identifier);
            } else {
                // working information infoOn must be existing
                infoOn = App.get().getResources().getString(identifier);
                infoText = grid.values[1];
                identifier = App.get().getResources()
                        .getIdentifier(infoText, "string", App.get().getPackageName());
                infoOff = App.get().getResources().getString(identifier);
            }






			// Link Text
			String linkText = grid.values[index++];
			// An empty name leaves the link empty, and a name with no matching resource is
			// replaced by an empty string, so the feature only receives resolved text.
			if (linkText.length() > 0) {
				identifier = App
						.get()
						.getResources()
						.getIdentifier(linkText, "string",
								App.get().getPackageName());
				if (identifier != 0 && shouldAddMarketingLinks()) {
					linkText = App.get().getResources().getString(identifier);
				} else {
					linkText = "";
				}
			}

			String linkOffText = grid.values[index++];
			if (linkOffText.length() > 0) {
				identifier = App
						.get()
						.getResources()
						.getIdentifier(linkOffText, "string",
								App.get().getPackageName());
				if (identifier != 0 && shouldAddMarketingLinks()) {
					linkOffText = App.get().getResources().getString(identifier);
				} else {
					linkOffText = "";
				}
			}

			grid.setInfoTitle(warn);
			grid.setInfo(info);
			grid.setInfoOn(infoOn);
			grid.setInfoOff(infoOff);
			grid.setLinkText(linkText);
			grid.setLinkOffText(linkOffText);
			grid.setStatusMethod(sysMethod);
			grid.setToggleMethod(userMethod);

			featuresToCheck.add(grid);

		} else {
			throw new ConfigurationException("invalid nested tag '" + name + "' in APN test configuration!");
		}
	}

	@Override
	public void run() {

		for (APIFeatureInfo feature : featuresToCheck){
			feature.checkFeatureForSecurity(feature);
		}
		
		DiagnosticsModel.get().setAPIFeaturesList(featuresToCheck);

		// Completion is reported as successful, whatever the checks found.
		completeTest(true);
		
	}

	@Override
	public void abort() {
		
	}

	private void completeTest(boolean ok){
		
		TestResult result = new TestResult();
		if (ok){
			result.readableResult = App.get().getString(R.string.MOBILE_ENABLED_IN_SETTINGS);
			result.comment = App.get().getString(R.string.MOBILE_ENABLED_IN_SETTINGS_LONG);
		}

		
		// test comes from TestProcedure; with ok false the result would keep TestResult's default
		// fields, but the only caller passes true.
		test.onCompleted(result);
		
	}
	
	@Override
	public void verify() throws ConfigurationException {

	}

	@Override
	protected void initializeTransientFields() {

	}

	@Override
	public void onNestedXMLElementEnded(String name) {

	}

	@Override
	protected boolean isConfigurationObligatory() {
		return true;
	}

	/**
	 * Always true, so a link text is kept exactly when its resource name resolves.
	 */
	private boolean shouldAddMarketingLinks() {
        return true;
	}


}
