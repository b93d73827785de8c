/*
 * Applies a tests_config XML document to tests already present in the DiagnosticsModel. Each test
 * element looks up its Test by name and initializes that test's procedure from the element's
 * attributes. Nested elements inside it are forwarded to the procedure's nested start and end
 * handlers. The closing test tag calls the procedure's verify before parsedTest is cleared.
 */
package de.melverel.diagnostics.engine;

import android.widget.Toast;

import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.StateAwareSAXHandler;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ProcedureConfigurationParser extends StateAwareSAXHandler {

	Test parsedTest = null;
	final DiagnosticsModel diagnostics;
	
	private boolean skipCurrentTest = false;
	
	ProcedureConfigurationParser(DiagnosticsModel diagnostics) {
		this.diagnostics = diagnostics;
		
	}
	
	@Override
	protected void onXMLElementStarted(String uri, Attributes attrs) throws SAXException {
		
		if (uri.equals("tests_config")) {

			if (!openedTags.isEmpty()) {
				throw new SAXException("Unexpected 'tests_config' tag!");
			}
		} else if (uri.equals("test")) {
			
			if (!openedTags.peek().equals("tests_config")) {
				throw new SAXException("Unexpected 'test' tag! All 'test' tags must be inside 'tests_config'");
			}
			
			String name = XMLUtils.getAttribute(attrs, "name", uri);
			
			// Only tests known to the model can be configured. An unknown name aborts parsing with
			// a ConfigurationException instead of creating a test.
			parsedTest = diagnostics.getTestByName(name);
			
			if (parsedTest == null) {
				
				throw new ConfigurationException("Test " + name + " has configured procedure but is not present in flow!");
			} else {
				try {
					parsedTest.procedure.initialize(attrs);
					// The procedure is marked configured only after initialize returns without
					// throwing. On failure the error is shown as a toast and parsing stops with a
					// wrapped SAXException.
					parsedTest.procedure.bHasBeenConfigured = true;
				} catch (Exception e) {
					Toast.makeText(Diagnostics.get().ctx, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
					
					e.printStackTrace();
					
					throw new SAXException(e);
				}
			}
		} else {
			
			// A nested tag with no open test is rejected unless skipCurrentTest is set, in which
			// case it is dropped.
			if (parsedTest != null || !skipCurrentTest) {
				if (parsedTest == null) {
					
					throw new SAXException("Unexpected opening tag '" + uri + "' outside 'test' tag!");
				}
				
				parsedTest.procedure.onNestedXMLElementStarted(uri, attrs);
			}
		}
	}

	@Override
	protected void onXMLElementEnded(String uri) throws SAXException {
	
		// Closing tests_config is ignored. Any other closing tag outside an open test fails under
		// the same rule as opening tags.
		if (!uri.equals("tests_config")) {
			if (uri.equals("test") && parsedTest != null && !skipCurrentTest) {
				
				parsedTest.procedure.verify();
				
				parsedTest = null;
				
			} else if (parsedTest != null || !skipCurrentTest) {
				if (parsedTest == null) {
					
					throw new SAXException("Unexpected closing tag in tests_config: '" + uri + "' outside 'test' tag! " + 
											"Check that all tests in tests_config are found in flow.xml too.");
				}
				
				parsedTest.procedure.onNestedXMLElementEnded(uri);
			}
		}
	}

}
