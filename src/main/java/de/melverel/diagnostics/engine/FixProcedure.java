/*
 * Base for the logic behind a fix. Fix creates a subclass reflectively, passes it the XML
 * attributes through initialize and verify, sets the fix field, then calls runSilent or run. run
 * registers the procedure with Diagnostics and keeps the activity and layout.
 * setUpGUIForCustomLayout and resetGUIAfterCustomLayout use these to swap the shared fix GUI for a
 * subclass's own layout and back.
 */
package de.melverel.diagnostics.engine;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import de.melverel.diagnostics.fixes.FixOptionAdapter;
import de.melverel.diagnostics.utils.gui.FontUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.SerializableObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;

public abstract class FixProcedure extends SerializableObject {

    private static final long serialVersionUID = -8375470937566683518L;
    /**
     * These view ids are shared by all procedures; the layout methods look commonGUIID up in the
     * current activity to hide or show the shared GUI.
     */
    public static int titleID, fixesContainerID, btnFixID, btnSkipID, commonGUIID;
    protected Fix fix;
    protected String fixText;
    public abstract int runSilent();

    public int runSilent(HashMap<String, String> options) {
        return Fix.Result.OK;
    }

    protected void run(Activity ctx, ViewGroup currentFixLayout) {
        Diagnostics.get().currentFixProcedure = this;
        currentFixActivity = Diagnostics.get().getCurrentActivity();
        this.currentFixLayout = currentFixLayout;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onAnswerFromListener(long answer, boolean response) {

    }

    void onNestedXMLElementEnded(String elementName) {
    }
    protected abstract void initialize(Attributes attrs) throws ConfigurationException;
    protected void onNestedXMLElementStarted(String elementName, Attributes attrs) { }
    protected abstract void verify() throws ConfigurationException;
    abstract protected void abort();

    @Override
    protected abstract void initializeTransientFields();

    protected void resume() {
    }

    protected void pause() {
    }

    protected abstract List<FixOption> getFixOptions();

    /**
     * These are transient, so a serialized procedure carries no views or adapter. After Java
     * deserialization they are null, options included, because its initializer does not run then;
     * initializeTransientFields must restore what a subclass needs.
     */
    protected transient Activity currentFixActivity;
    protected transient ViewGroup currentFixLayout;
    protected transient ViewGroup fixView;
    protected transient ArrayList<FixOption> options = new ArrayList<>();
    protected transient FixOptionAdapter adapter;

    /**
     * Options are sent to Diagnostics even when no layout was given, so a caller without a GUI
     * still gets them; fix must already be set, as the run paths do.
     */
    protected void setUpGUIForCustomLayout(ViewGroup customLayout) {
        Diagnostics.get().sendFixOptions(fix.getIDAID(), getFixOptions(), fixText);

        if (currentFixLayout == null) { //NPE guard in case of no GUI
            return;
        }
        currentFixLayout.addView(customLayout);
        currentFixLayout.setVisibility(View.VISIBLE);

        if (currentFixActivity.findViewById(FixProcedure.commonGUIID) != null) {
            currentFixActivity.findViewById(FixProcedure.commonGUIID).setVisibility(View.GONE);
        }
        Diagnostics.get().sendStateChange("fix_" + getClass().getSimpleName());

    }

    protected void resetGUIAfterCustomLayout() {
        if (currentFixLayout == null) { //NPE guard in case of no GUI
            return;
        }
        currentFixLayout.setVisibility(View.GONE);
        currentFixLayout.removeAllViews();

        if (currentFixActivity.findViewById(FixProcedure.commonGUIID) != null) {
            currentFixActivity.findViewById(FixProcedure.commonGUIID).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null-safe, unlike getTriggeringTestResult, which expects fix and its triggeringTest to be
     * set.
     */
    protected boolean wasTestResultNotOk() {
        return fix != null && fix.triggeringTest != null && fix.triggeringTest.isResultAsIssue();
    }

    protected TestResult getTriggeringTestResult() {
        return fix.triggeringTest.result;
    }

    protected void onRefresh() {
        if (Diagnostics.get().fontCommon != null && fixView != null) {
            FontUtils.applyFontsToViewHierarchy(fixView);
        }
    }
}
