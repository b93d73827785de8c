/*
 * Holds one group of issues read from an issue_group XML element. initialize copies the element's
 * attributes into ids and resource ids, the parser then appends Issue objects to the
 * package-visible issues list, and the getters hand them out. Title and description text are
 * resolved on each call through the shared Diagnostics context rather than stored.
 */
package de.melverel.diagnostics.engine;

import de.melverel.diagnostics.utils.xml.SerializableObject;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;

public class IssueGroup extends SerializableObject {

	private static final long serialVersionUID = 6812227971460905756L;
	/**
	 * IssuesConfigurationParser fills this list after initialize. getIssuesInGroup sorts it in
	 * place, so the positions used by getTestByIndex can differ before and after that call.
	 */
	final List<Issue> issues = new ArrayList<Issue>();
	
	private boolean runTestsAfterSelection = true;
	
	int nIdaId;
	String sName;
	int nTitleResId;
	int nDescriptionResId;
	int nFixSuggestionResId;
	int nIconResId;
	
	int nIndexInFlow; 

	public void initialize(Attributes attrs) {

		// Integer.valueOf throws NumberFormatException when the id is not a decimal integer, which
		// stops initialization before the other fields are set.
		nIdaId = Integer.valueOf(XMLUtils.getAttribute(attrs, "issue_group_id", "issue_group"));
		sName = XMLUtils.getAttribute(attrs, "name", "issue_group");
		// Boolean.valueOf yields false for any text other than "true" in any letter case, so the
		// field's default of true is always replaced here.
		runTestsAfterSelection = Boolean.valueOf(XMLUtils.getAttribute(attrs, "run_tests_after_selection", "issue_group"));
		nIconResId = XMLUtils.getResIdOfAttribute(attrs, "icon", "issue_group", "drawable");
		nTitleResId = XMLUtils.getResIdOfAttribute(attrs, "title", "issue_group", "string");
		nFixSuggestionResId = XMLUtils.getResIdOfAttribute(attrs, "fixes_suggestion", "issue_group", "string");
		nDescriptionResId = XMLUtils.getResIdOfAttribute(attrs, "description", "issue_group", "string");
	}

	@Override
	protected void initializeTransientFields() {
		
	}
	
	public List<Issue> getIssuesInGroup() {
		
		Collections.sort(issues);
		
		return issues;
	}
	
	public int getNumIssues() {
		return issues.size();
	}
	
	public Issue getTestByIndex(int i) {
		
		return issues.get(i);
	}
	
	public int getIdaId() {
		return nIdaId;
	}
	
	public int getIndexInFlow() {
		return nIndexInFlow;
	}
	
	public String getDescription() {
		return Diagnostics.get().ctx.getString(nDescriptionResId);
	}
	
	public String getName() {
		return sName;
	}
	
	public String getTitle() {
		return Diagnostics.get().ctx.getString(nTitleResId);
	}
	
	public int getTitleResId() {
		return nTitleResId;
	}
	
	public int getIconResId() {
		return nIconResId;
	}
	
	public int getFixSuggestionResId() {
		return nFixSuggestionResId;
	}
	
	public boolean shouldRunTestsAfterSelection() {
		return runTestsAfterSelection;
	}
	
}
