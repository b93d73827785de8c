/*
 * Reads a results_evaluation XML document into the evaluators of tests already in the
 * DiagnosticsModel. A test element finds its Test by name and initializes its result evaluator.
 * Each filter element inside it creates a ResultEvaluationFilter that is added to that evaluator,
 * and item elements inside a filter add list values to it. Closing tags run the checks: a filter's
 * verify when the filter closes, the evaluator's verify when the test closes.
 */
package de.melverel.diagnostics.engine;

import android.widget.Toast;

import de.melverel.diagnostics.utils.xml.StateAwareSAXHandler;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ResultsEvaluationConfigurationParser extends StateAwareSAXHandler {

	Test parsedTest = null;
	ResultEvaluationFilter parsedFilter = null;
	DiagnosticsModel diagnostics;
	
	private boolean skipCurrentTest = false;
	
	ResultsEvaluationConfigurationParser(DiagnosticsModel diagnostics) {
		
		this.diagnostics = diagnostics;
	}
	
	@Override
	protected void onXMLElementStarted(String uri, Attributes attrs) throws SAXException {
		
		if (uri.equals("results_evaluation")) {

			if (!openedTags.isEmpty()) {
				throw new SAXException("Unexpected 'results_evaluation' tag!");
			}
		} else if (uri.equals("test")) {
			
			if (!openedTags.peek().equals("results_evaluation")) {
				throw new SAXException("Unexpected 'test' tag! All 'test' tags must be inside 'results_evaluation'");
			}

			String name = XMLUtils.getAttribute(attrs, "name", uri);
			
			parsedTest = diagnostics.getTestByName(name);
			
			if (parsedTest == null) {
				// Unknown test names abort with a RuntimeException rather than a SAXException.
				throw new RuntimeException("Test " + name + " has configured results evaluator but is not present in flow!");
			} else {
				try {
					parsedTest.initializeResultEvaluator(attrs);
				} catch (Exception e) {
					
					Toast.makeText(Diagnostics.get().ctx, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
					
					e.printStackTrace();
					
					throw new SAXException(e);
				} 
			}
		} else if (uri.equals("filter")) {
			// A filter seen with no open test is ignored here, but its closing tag then fails in
			// onXMLElementEnded unless skipCurrentTest is set.
			if (parsedTest != null && !skipCurrentTest) {
				if (!openedTags.peek().equals("test")) {
					throw new SAXException("Unexpected 'filter' tag! All 'filter' tags must be inside 'test'!");
				}
				parsedFilter = new ResultEvaluationFilter();
				
				parsedFilter.initalize(attrs);
				
				parsedTest.resultEvaluator.addFilter(parsedFilter);
			}
			
		} else if (uri.equals("item")) {
			if (parsedTest != null && !skipCurrentTest) {
				if (!openedTags.peek().equals("filter")) {
					throw new SAXException("Unexpected 'item' tag! All 'item' tags must be inside 'filter'!");
				}
				// getValue returns null when the item has no value attribute, and that null is
				// added to the list as is.
				String value = attrs.getValue("value");
				
				parsedFilter.addListItem(value);
			}
		} else {
			// Unknown tags are rejected unless the current test is skipped.
			if (parsedTest != null || !skipCurrentTest) {
				throw new SAXException("Unexpected tag '" + uri + "'!");
			}
		}
	}

	@Override
	protected void onXMLElementEnded(String uri) throws SAXException {
		if (uri.equals("results_evaluation")) {
			
		} else if (uri.equals("test") && parsedTest != null && !skipCurrentTest) {
			
			// Fails if the test element had no filter children.
			parsedTest.resultEvaluator.verify();
			
			parsedTest = null;
		} else if (uri.equals("filter") && parsedTest != null && !skipCurrentTest) {
			parsedFilter.verify();
			
			parsedFilter = null;
		} else if (parsedTest != null || !skipCurrentTest) {
			
			if (parsedTest == null) {
				throw new SAXException("Unexpected closing tag in results_evaluation '" + uri + "' outside 'test' tag!");
			}
		}
	}

}
