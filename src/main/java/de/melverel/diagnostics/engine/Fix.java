/*
 * Links one configured fix to a FixProcedure loaded by class name from its XML attributes, and
 * passes run, pause, resume and abort calls to that procedure. Before each run it gives the
 * procedure a reference back to this fix. The procedure reports through onFixProcedureCompleted,
 * which stores the result code, builds the localized result message and notifies the progress
 * listener.
 */
package de.melverel.diagnostics.engine;

import android.app.Activity;
import android.view.ViewGroup;

import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Subclass of {@link Solution} which repairs the detected issues within a {@link Test}.
 * Uses instance of logic class {@link FixProcedure} to perform issue resolution.
 *
 */
public final class Fix extends Solution {

    private static final long serialVersionUID = -5782721214287743500L;

    /******************** XML stuff ********************/
    FixProcedure procedure;
    private int nMessageFailResId;
    private int nMessageSuccessResId;
    private int nMessageSkippedResId;

    public Integer nTestIdaId;

    /**
     * Reads the fix element's attributes: name, test_ida_id, progress_measurable, the three
     * message ids and procedure are required, while description is optional. nIdaId and nTestIdaId
     * both take the test_ida_id value.
     */
    void initialize(Attributes attributes) throws ConfigurationException {
        sName = XMLUtils.getAttribute(attributes, "name", "fix");
        nDescriptionResId = XMLUtils.getOptionalResIdOfAttribute(attributes, "description", "string");
        nIdaId = Integer.valueOf(XMLUtils.getAttribute(attributes, "test_ida_id", "fix"));
        bIsProgressMeasurable = Boolean.valueOf(XMLUtils.getAttribute(attributes, "progress_measurable", "fix"));

        nTestIdaId = Integer.valueOf(XMLUtils.getAttribute(attributes, "test_ida_id", "fix"));
        nMessageFailResId = XMLUtils.getResIdOfAttribute(attributes, "message_fail", "fix", "string");
        nMessageSuccessResId = XMLUtils.getResIdOfAttribute(attributes, "message_success", "fix", "string");
        nMessageSkippedResId = XMLUtils.getResIdOfAttribute(attributes, "message_skipped", "fix", "string");

        // A leading dot means the class is in de.melverel.diagnostics.fixes; for example ".Foo"
        // becomes de.melverel.diagnostics.fixes.Foo.
        String sProcedureFQCN = getAbsolutePath(XMLUtils.getAttribute(attributes, "procedure", "fix"));
        Class<FixProcedure> procedureClass;
        // A missing class becomes a RuntimeException. A failure to instantiate or initialize the
        // procedure becomes a ConfigurationException carrying the original message.
        try {
            procedureClass = (Class<FixProcedure>) Class.forName(sProcedureFQCN);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException("Procedure class " + sProcedureFQCN + " not found!");
        }
        try {
            this.procedure = procedureClass.newInstance();
            procedure.initialize(attributes);
        } catch (Exception ex) {
            throw new ConfigurationException(ex.getMessage());
        }
    }

    private String getAbsolutePath(String sProcedure) {
        if (sProcedure.startsWith(".")) {
            return "de.melverel.diagnostics.fixes" + sProcedure;
        }
        return sProcedure;
    }

    /**
     * Requires initialize to have created the procedure first.
     */
    void verify() throws ConfigurationException {
        procedure.verify();
    }

    /******************** XML stuff end ********************/

    String getName() {
        return this.sName;
    }

    /**
     * Setting procedure.fix before delegating lets the procedure call onFixProcedureCompleted on
     * this fix.
     */
    @Override
    public final void runSilent() {
        procedure.fix = this;
        procedure.runSilent();
    }

    public final void runSilent(HashMap<String, String> values) {
        procedure.fix = this;
        procedure.runSilent(values);
    }

    @Override
    protected void doStart(Activity ctx, ViewGroup currentFixLayout) {
        procedure.fix = this;
        procedure.run(ctx, currentFixLayout);
    }

    @Override
    public final void abort() {
        procedure.abort();
    }

    public FixProcedure getFixProcedure() {
        return this.procedure;
    }

    public int getIDAID() {
        return this.nIdaId;
    }

    /**
     * Example: nResultAfterFix 1 with message "done" stores 1 on both this fix and rootOfTree, and
     * sets sFixResult to the success string with $DETAILS replaced by "done". A null message
     * substitutes an empty string, and the listener is notified only after the text is set.
     */
    public void onFixProcedureCompleted(int nResultAfterFix, String sFixMessage) {
        sFixMessage = sFixMessage != null ? sFixMessage : "";
        this.rootOfTree.bWasSuccessful = nResultAfterFix;
        this.bWasSuccessful = nResultAfterFix;

        // 2 = skipped, 1 = success, otherwise failure
        sFixResult = (nResultAfterFix == 2 ?
                Diagnostics.get().ctx.getString(nMessageSkippedResId).replace("$DETAILS", sFixMessage) :
                (nResultAfterFix == 1 ?
                        Diagnostics.get().ctx.getString(nMessageSuccessResId).replace("$DETAILS", sFixMessage) :
                        Diagnostics.get().ctx.getString(nMessageFailResId).replace("$DETAILS", sFixMessage)));
        progressListener.onSolutionCompleted(this);
    }

    @Override
    public void pause() {
        procedure.pause();
    }

    @Override
    public void resume() {
        procedure.resume();
    }

    @Override
    protected void initializeTransientFields() {}

    /**
     * OK is what FixProcedure's default runSilent(options) returns.
     */
    public interface Result {
        int OK = 0, ERROR = 1, NUM_OF = 2;
    }
}
