/*
 * Holds a test's ordered list of ResultEvaluationFilter objects and picks the first one whose
 * isMatching accepts a TestResult.
 */
package de.melverel.diagnostics.engine;

import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.SerializableObject;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class ResultEvaluator extends SerializableObject {

	private static final long serialVersionUID = -5059348362493255155L;

	final List<ResultEvaluationFilter> filters = new ArrayList<ResultEvaluationFilter>();
	
	/**
	 * The attributes are not read. Filters are added later through addFilter.
	 */
	public ResultEvaluator(Attributes attrs) {
		
	}
	
	/**
	 * Filters are tried in insertion order, so when rules overlap the earlier one wins. Null means
	 * none matched, and an exception from isMatching propagates.
	 */
	public ResultEvaluationFilter getMatchingFilter(TestResult result) {
		
		for (ResultEvaluationFilter filter : filters) {
			if (filter.isMatching(result)) {
				return filter;
			}
		}

		return null;
	}
	
	void verify() throws ConfigurationException {
		
		if (filters.isEmpty()) {
			throw new ConfigurationException("List of filters can't be empty!");
		}
	}
	
	public void addFilter(ResultEvaluationFilter filter) {
		
		filters.add(filter);
	}
	@Override
	protected void initializeTransientFields() {
		
	}
}
