/*
 * Builds the issue model from an XML tree of issues, issue_group and issue elements, checking each
 * tag's parent on the openedTags stack. Each issue_group is created, added to
 * diagnostics.issueGroups and kept as parsedIssueGroup. Each issue is attached to it, and any
 * other tag is handed to the currently open Issue. Both references are cleared when their elements
 * close.
 */
package de.melverel.diagnostics.engine;

import de.melverel.diagnostics.utils.xml.StateAwareSAXHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IssuesConfigurationParser extends StateAwareSAXHandler {

	IssueGroup parsedIssueGroup = null; 
	Issue parsedIssue = null;
	
	DiagnosticsModel diagnostics;
	
	IssuesConfigurationParser(DiagnosticsModel diagnostics) {
		this.diagnostics = diagnostics;
	}
	
	@Override
	protected void onXMLElementStarted(String uri, Attributes attrs) throws SAXException {
		
		if (uri.equals("issues")) {

			// An empty stack means the tag is the document root, so issues is accepted only there.
			if (!openedTags.isEmpty()) {
				throw new SAXException("Unexpected 'issues' tag!");
			}
		} else if (uri.equals("issue_group")) {
			
			if (!openedTags.peek().equals("issues")) {
				throw new SAXException("Unexpected 'issue_group' tag! All 'issue_group' tags must be inside 'issues'");
			}
			
			IssueGroup issueGroup = new IssueGroup();
			
			issueGroup.initialize(attrs);
			
			diagnostics.issueGroups.add(issueGroup);
			
			parsedIssueGroup = issueGroup;
		} else if (uri.equals("issue")) {
			
			if (!openedTags.peek().equals("issue_group")) {
				throw new SAXException("Unexpected 'issue' tag! All 'issue' tags must be inside 'issue_group'!");
			}
			
			parsedIssue = new Issue();
			
			try {
				parsedIssue.initialize(attrs, parsedIssueGroup);
			} catch (Exception e) {
				
				e.printStackTrace();
				
				throw new SAXException(e);
			} 
			
			// The issue is added only after initialize succeeded, since a failure rethrows above.
			parsedIssueGroup.issues.add(parsedIssue);
		} else {
			
			if (!openedTags.peek().equals("issue")) {
				throw new SAXException("Nested tags are only expected inside 'issue' tag!");
			}
			
			parsedIssue.onNestedXMLElementStarted(uri, attrs);
		}
	}

	@Override
	protected void onXMLElementEnded(String uri) throws SAXException {
	
		if (uri.equals("issue_group")) {
			parsedIssueGroup = null;
		} else if (uri.equals("issue")) {
			parsedIssue = null;
		}
	}

}
