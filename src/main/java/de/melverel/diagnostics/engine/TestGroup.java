/*
 * Holds one group of tests together with the group's display data: identity, order, and resource
 * ids for animation, icons and strings. initialize reads these from XML attributes, and
 * setParameters sets them directly. Tests are appended in order and read back by index or through
 * a read-only iterator. String getters resolve their resource ids through the Diagnostics context
 * at call time.
 */
package de.melverel.diagnostics.engine;

import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.SerializableObject;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.xml.sax.Attributes;

/**
 * Represents a group of Tests
 * 
 */
public final class TestGroup extends SerializableObject implements Iterable<Test> {

	private static final long serialVersionUID = 6819140971460905756L;

	/**
	 * Walks the live tests list by index and is not fail-fast; tests appended during iteration are
	 * also visited. Removal throws UnsupportedOperationException.
	 */
	private class TestIterator implements Iterator<Test> {

        private int curTestIndex;

        public boolean hasNext() {
            return curTestIndex < tests.size();
        }

        public Test next() {
            if (curTestIndex >= tests.size())
                throw new NoSuchElementException();
            // Post-increment returns the current test and advances, so the first call yields index
            // 0.
            return tests.get(curTestIndex++);
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Insertion order is both the iteration order and the index order used by getTestByIndex.
     */
    List<Test> tests = new ArrayList<Test>();

    int nIdaId;
    int nIndexInFlow;

    String sName;
    int nOrder;
    int nProgressAnimationResId;
    int nIconResId;
    int nIconInvertedResId;
    int nTitleResId;
    int nFixSuggestionResId;
    int nTipResId;
    int nDescriptionResId;
    int nTitleWhileRunningResId;
    boolean bRedirectsToSupportIfProblem;
    int nMessageIfAllOkResId;
    
    /**
     * Set and read only through the accessors; nothing in this class changes it on its own.
     */
    boolean bIsSelectedToRun;

    /**
     * ida_id and order go through Integer.valueOf, so non-numeric values throw
     * NumberFormatException. Boolean.valueOf yields true only for "true" ignoring case.
     * message_if_all_ok is the only attribute read as optional.
     */
    public void initialize(Attributes patts) {
        this.nIdaId = Integer.valueOf(XMLUtils.getAttribute(patts, "ida_id", "test_group"));
        this.sName = XMLUtils.getAttribute(patts, "name", "test_group");
        this.nOrder = Integer.valueOf(XMLUtils.getAttribute(patts, "order", "test_group"));
        this.nProgressAnimationResId = XMLUtils.getResIdOfAttribute(patts, "anim_progress", "test_group", "drawable");
        this.nIconResId = XMLUtils.getResIdOfAttribute(patts, "icon", "test_group", "drawable");
        this.nIconInvertedResId = XMLUtils.getResIdOfAttribute(patts, "icon_inverted", "test_group", "drawable");
        this.nTitleResId = XMLUtils.getResIdOfAttribute(patts, "title", "test_group", "string");
        this.nTitleWhileRunningResId = XMLUtils.getResIdOfAttribute(patts, "title_while_running", "test_group", "string");
        this.nFixSuggestionResId = XMLUtils.getResIdOfAttribute(patts, "fixes_suggestion", "test_group", "string");
        this.nTipResId = XMLUtils.getResIdOfAttribute(patts, "tip", "test_group", "string");
        this.nDescriptionResId = XMLUtils.getResIdOfAttribute(patts, "description", "test_group", "string");
        this.bRedirectsToSupportIfProblem = Boolean.valueOf(XMLUtils.getAttribute(patts, "redirects_to_support_if_problem", "TestGroup"));
        this.nMessageIfAllOkResId = XMLUtils.getOptionalResIdOfAttribute(patts, "message_if_all_ok", "string");

    }
	
	/**
	 * Sets the same fields as initialize without XML; the tests list is left untouched.
	 */
	public void setParameters(int a_ida_id,
							  String a_name, 
							  int a_order, 
							  int a_animId, 
							  int a_img_id, 
							  int a_img_iInvertedId, 
							  int a_title_id, 
							  int a_title_while_running_id, 
							  int a_fixes_suggestion_id, 
							  int a_tip_id, 
							  int a_description_id, 
							  boolean a_redirects_to_support_if_problem, 
							  int a_message_if_ok_id) {

        nIdaId = a_ida_id;
        sName = a_name;
        nOrder = a_order;
        nProgressAnimationResId = a_animId;
        nIconResId = a_img_id;
        nIconInvertedResId = a_img_iInvertedId;
        nTitleResId = a_title_id;
        nTitleWhileRunningResId = a_title_while_running_id;
        nFixSuggestionResId = a_fixes_suggestion_id;
        nTipResId = a_tip_id;
        nDescriptionResId = a_description_id;
        bRedirectsToSupportIfProblem = a_redirects_to_support_if_problem;
        nMessageIfAllOkResId = a_message_if_ok_id;
	}

	/**
	 * No duplicate check: adding the same test twice makes it appear twice in iteration and in
	 * getNumTests.
	 */
	public void addDynamicTestToGroup(Test test){
		tests.add(test);
	}
	
    /**
     * Only a negative order is rejected.
     */
    public void verify() throws ConfigurationException {
        if (nOrder < 0) throw new ConfigurationException("order in TestGroup must be >= 0");
    }

    public int getNumTests() {
        return tests.size();
    }

    public Test getTestByIndex(int nIndex) {
        // An index past the end returns null; a negative index still throws
        // IndexOutOfBoundsException from the list.
        if (nIndex >= tests.size()) return null;
        return tests.get(nIndex);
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

    public String getTitleWhileRunning() {
        return Diagnostics.get().ctx.getString(nTitleWhileRunningResId);
    }
    
    public int getIconResId() {
        return nIconResId;
    }
    
    public int getInvertedIconResId() {
        return nIconInvertedResId;
    }    

    public boolean isSelectedToRun() {
        return bIsSelectedToRun;
    }

    public void setSelectedToRun(boolean bSelectedToRun) {
        this.bIsSelectedToRun = bSelectedToRun;
    }

    public int getMessageIfAllOkResId() {
        return nMessageIfAllOkResId;
    }

    public Iterator<Test> iterator() {
        // Each call returns a fresh iterator starting at index 0.
        return new TestIterator();
    }

	@Override
	protected void initializeTransientFields() {
	}


}
