/*
 * Reports the mobile network type as text taken from SIMUtils.getNetworkType, with a localized
 * comment that places a prefix before it. Needs no configuration, and run completes the test
 * before it returns.
 */
package de.melverel.diagnostics.tests.network;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.SIMUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class MobileNetworkTypeTestProcedure extends TestProcedure {

    private static final long serialVersionUID = 1596852492681061841L;


    /**
     * Created once per instance, so each run overwrites and resubmits the same TestResult object.
     */
    TestResult result = new TestResult();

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



        String networkTypeText = SIMUtils.getNetworkType(null);

        // String.valueOf turns a null type text into the string "null", and the comment's
        // concatenation does the same.
        result.data = String.valueOf(networkTypeText);
        result.comment =  Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_TYPE_IS) + " " + networkTypeText;


        if (Diagnostics.bShowGUIInTests)
            processTestGUI(result);
        else
            test.onCompleted(result);


    }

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
