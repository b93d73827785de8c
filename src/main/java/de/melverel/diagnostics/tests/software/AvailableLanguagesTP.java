package de.melverel.diagnostics.tests.software;

import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * This test checks if all needed and required languages
 * for this current smartphone are installed.
 */
public class AvailableLanguagesTP extends TestProcedure{

	/** Version of the object from which it is de/serialized */
	private static final long serialVersionUID = 5247171113061575495L;
	
	/** LogCat-TAG for debugging */
	public final String TAG = "AvailableLanguagesTP";
	
	/** languages required by the configuration */
	public final ArrayList<String> neededLanguages = new ArrayList<String>();
	
	/** available locales on the phone */
	public final ArrayList<String> availableLanguages = new ArrayList<String>();

	@Override
	protected void initializeTransientFields() {
		// not used in this test procedure
	}
	
	/**
	 * Collects distinct language codes, so for example en_US and en_GB both add only "en". The
	 * list is never cleared, so another call only appends languages not yet present.
	 */
	@Override
	public void initialize(Attributes attributes) {
		// saving all locale languages, which are available on the phone
		Locale[] l = Locale.getAvailableLocales();

		for (Locale locale : l) {
			
			String language = locale.getLanguage();
			
			if (! availableLanguages.contains(language))
				availableLanguages.add(language);
		}
	}

	/**
	 * Mandatory, because must define needed languages
	 */
	@Override
	protected boolean isConfigurationObligatory() {
		return true;
	}

	@Override
	protected void onNestedXMLElementStarted(String elementName,
			Attributes elementAttrs) {
		
		if (elementName.equals("locale")) {
			String languageName = XMLUtils.getAttribute(
					elementAttrs, "language", "TestAvailableLanguages");
			
			// lower-case independently of the device locale
			neededLanguages.add(languageName.toLowerCase(Locale.ENGLISH));
		} else 
			Logger.warn(TAG, "unknown nested tag: " + elementName);
	}

	@Override
	protected void onNestedXMLElementEnded(String elementName) {
		//do nothing
	}

	@Override
	protected void verify() throws ConfigurationException {
		if (neededLanguages.size() < 1 )
			throw new ConfigurationException("list of needed languages empty");
	}

	@Override
	public void run() {
		
		TestResult result = new TestResult();

		// data is a boolean: true only if every configured language was found. The comment lists
		// the needed and available languages in either case.
		result.data = checkLanguages();
		result.comment = "needed: " + neededLanguages.toString() + "\n" + 
				 "available: " + availableLanguages.toString();

		if (Diagnostics.bShowGUIInTests)
			processTestGUI(result);
		else
			test.onCompleted(result);
	}

	@Override
	public void abort() {
		// abort without cleanup 
	}
	
	/**
	 * check if every language given in XML-File for this test is installed on the phone
	 * @return true if all needed languages are available on the phone
	 */
	private boolean checkLanguages() {
		// Stops at the first missing language; later ones are not checked or logged.
		for (int i = 0 ; i < neededLanguages.size() ; i++) {
			String neededLocale = neededLanguages.get(i);
			
			if (! isLanguagePresent(neededLocale)) {
				Logger.dbg(TAG, "locale not found: " + neededLocale);
				return false;
			} 
		}
		return true;
	}
	
	private boolean isLanguagePresent(String sLocaleToCompare) {
		for (int i = 0 ; i < availableLanguages.size(); i++){
			// Case-insensitive comparison, so a configured "EN" still matches an available "en".
			if (availableLanguages.get(i).equalsIgnoreCase(sLocaleToCompare)){
				Logger.dbg(TAG, "found locale: " + sLocaleToCompare);
				return true;
			}
		}
		return false;
	}
}
