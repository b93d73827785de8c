/*
 * Holds one issue read from the configuration: its order, id, name, title and description resource
 * ids, the tests relevant to it and a paused flag. Issues sort by their order value. Title and
 * description are resolved from resources through the Diagnostics context on each call.
 */
package de.melverel.diagnostics.engine;

import de.melverel.diagnostics.utils.math.MathUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.SerializableObject;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class Issue extends SerializableObject implements Comparable<Issue>
{
	private static final long serialVersionUID = 282829444094308954L;

	IssueGroup issueGroup;
	int nOrder;
	int nIdaId;

	int nIndexInFlow;
	String sName;
	int nTitleResId;
	int nDescriptionResId;
	final List<Test> tests = new ArrayList<Test>();
	
	boolean bIsPaused = false;
	
	public void initialize(Attributes atts, IssueGroup issueGroup)
	{
		this.issueGroup = issueGroup;
		// Integer.valueOf throws NumberFormatException when order or issue_id is not a number,
		// which ends initialization.
		nOrder = Integer.valueOf(XMLUtils.getAttribute(atts, "order", "issue"));
		nIdaId = Integer.valueOf(XMLUtils.getAttribute(atts, "issue_id", "issue"));
		sName = XMLUtils.getAttribute(atts, "name", "issue");
		nTitleResId = XMLUtils.getResIdOfAttribute(atts, "title", "issue", "string");
		nDescriptionResId = XMLUtils.getResIdOfAttribute(atts,"description","test_group","string");
	}
	
	public void verify() throws ConfigurationException
	{
	  // verify checks only that order is not negative.
	  if(nOrder < 0) throw new ConfigurationException("order in Test must be >= 0");
	}

	public void pause()
	{
		bIsPaused = true;
	}
	
	public void resume()
	{
		bIsPaused = false;
	}
	
	public int getIdaId()
	{
		return nIdaId;
	}
	
	public String getName()
	{
		return sName;
	}
	
	public int getIndexInFlow()
	{
		return nIndexInFlow;
	}
	
	public String getDescription()
	{
		return Diagnostics.get().ctx.getString(nDescriptionResId);
	}

	public List<Test> getRelevantTests()
	{
		return tests;
	}

	public String getTitle()
	{
		return Diagnostics.get().ctx.getString(nTitleResId);
	}

	public IssueGroup getIssueGroup()
	{
		return issueGroup;
	}
	
	public final void start()
	{
		
	}

	public final void abort()
	{
		
	}

	@Override
	public int compareTo(Issue another)
	{
		// Ascending by order: an issue with order 1 sorts before one with order 3.
		return MathUtils.compareInt(nOrder, another.nOrder);
	}
	
	/**
	 * Each relevant_test child names a test, which is looked up in the model and appended in
	 * document order.
	 */
	protected void onNestedXMLElementStarted(String name, Attributes atts)
	{
		if( name.equals("relevant_test") )
		{
			String s = XMLUtils.getAttribute(atts, "name", "Issue");
			Test t = DiagnosticsModel.get().getTestByName(s);
			tests.add(t);
		}
	}

	@Override
	protected void initializeTransientFields()
	{
	}
}
