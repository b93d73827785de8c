/*
 * Reports the name of the mobile carrier as a test result. With no SIM detected the test is marked
 * impossible; otherwise a name from SIMUtils is taken and, on API 22 and above, replaced by the
 * carrier name of an active subscription found through SubscriptionManager. A null or empty name
 * also makes the result impossible, while a non-empty one goes through the test GUI or straight to
 * onCompleted, depending on Diagnostics.bShowGUIInTests.
 */
package de.melverel.diagnostics.tests.network;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.TestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.utils.network.SIMUtils;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class NetworkOperatorTestProcedure extends TestProcedure {

    private static final long serialVersionUID = 1596852649765201841L;

    @Override
    @SuppressWarnings("deprecation")
    public void run() {
        final TestResult tr = new TestResult();

        if (!SIMUtils.isSimDetected(Diagnostics.get().ctx)){
        	test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.MOBILE_NETWORK_SERVICE_NOTREG));
        } else {

            // The SIMUtils name is kept only below API 22 or when neither subscription below
            // yields a carrier name.
            String name = SIMUtils.getOperatorName(Diagnostics.get().ctx);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subscriptionManager = (SubscriptionManager)Diagnostics.get().ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                // Slots are asked by index 0 and 1; either call returns null when that slot has no
                // active subscription.
                SubscriptionInfo info = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
                SubscriptionInfo info2 = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);
                // On API 24 and above the default data subscription wins over slot 0, e.g. an id
                // of 3 makes info the subscription with id 3 wherever it sits; a negative id keeps
                // the slot 0 info, and a null lookup clears info so the slot 1 fallback can apply.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    int id = SubscriptionManager.getDefaultDataSubscriptionId();
                    System.out.println("@@@@@@@@@@@@@ active id: "+id);
                    if(id >= 0) {
                        info = subscriptionManager.getActiveSubscriptionInfo(id);
                    }
                }
                if(info != null) {
                    name = (String) info.getCarrierName();
                }
                // Used only as a fallback, so on a dual-SIM phone an active slot 1 carrier name is
                // taken when neither slot 0 nor the default data subscription gave one.
                if(info == null && info2 != null) {
                    name = (String) info2.getCarrierName();
                }
            }
            // Null and empty names are treated alike, ending the test with the unknown network
            // type text.
            if (name == null || name.isEmpty()){
                test.onResultImpossible(Diagnostics.get().ctx.getString(R.string.REPORT_NETWORK_TYPE_UNKNOWN));
            } else {
                // Data and comment carry the same carrier name.
                tr.data = String.valueOf(name);
                tr.comment = name;
                
                if (Diagnostics.bShowGUIInTests)
                    processTestGUI(tr);
                else
                    test.onCompleted(tr);
            }
        }
    }

    @Override
    protected void onNestedXMLElementStarted(String qName, Attributes attrs) {
    }

    @Override
    protected void onNestedXMLElementEnded(String localName) {    }
    
    @Override
    public void abort() {    }
    
    @Override
    public void initialize(Attributes attrs) {
        
    }

    @Override
    protected void verify() throws ConfigurationException {
        
    }

    @Override
    protected boolean isConfigurationObligatory() {
        // Configuration is optional, so initialize and verify accept any attributes and the
        // procedure runs without XML settings.
        return false;
    }

    @Override
    protected void initializeTransientFields() {
    }
}
