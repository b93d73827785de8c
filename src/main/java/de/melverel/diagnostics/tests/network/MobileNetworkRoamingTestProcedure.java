/*
 * Reports whether the phone is on a roaming network as a boolean result, together with a home or
 * roaming text. No configuration is needed, so the XML and verification hooks are empty, and run
 * finishes the test before it returns.
 */
package de.melverel.diagnostics.tests.network;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.network.SIMUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class MobileNetworkRoamingTestProcedure extends TestProcedure {

    private static final long serialVersionUID = -2030187853093132939L;


    @Override
    public void initialize(Attributes currentAttributes) {

    }

    @Override
    protected void verify() throws ConfigurationException {

    }

    @Override
    protected boolean isConfigurationObligatory() {
        return false;
    }

    @Override
    public void run() {

        // In airplane mode the test is marked skipped rather than reporting a roaming state.
        if (NetworkUtils.isAirplaneModeOn()) {
            test.onSkipped();
            return;
        }

        boolean isRoaming = SIMUtils.isNetworkRoaming();

        TestResult result = new TestResult();
        // data holds the boolean itself, and the comment picks the roaming or home string from the
        // same value.
        result.data = isRoaming;
        result.comment = isRoaming ?  Diagnostics.get().ctx.getString(R.string.MOBILE_INROAMINGNETWORK) :  Diagnostics.get().ctx.getString(R.string.MOBILE_HOMENETWORK);

        if (Diagnostics.bShowGUIInTests)
            processTestGUI(result);
        else
            test.onCompleted(result);

    }

    /**
     * Nothing to cancel, since run completes the test before returning.
     */
    @Override
    public void abort() {

    }

    @Override
    protected void onNestedXMLElementStarted(String nestedElementName, Attributes attributes) {
    }

    @Override
    protected void onNestedXMLElementEnded(String nestedElementContent) {

    }

    @Override
    protected void initializeTransientFields() {

    }
}
