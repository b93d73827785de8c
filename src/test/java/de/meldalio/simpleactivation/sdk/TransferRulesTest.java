package de.meldalio.simpleactivation.sdk;

import static de.meldalio.android.smartphonehilfe.AppFlow.idle;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.provider.CallLog;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.simpleactivation.sdk.ui.cancel.CancelFragment;
import de.meldalio.simpleactivation.sdk.ui.transfer.SendDataActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the transfer jobs rest on: cancelling mid-transfer, connect timeout and retry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pPeers.class)
public class TransferRulesTest {

    @After
    public void tearDown() {
        TransferFlow.reset();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 120000)
    public void cancellingTheTransferStopsBothSidesAndShowsTheCancelScreen() throws Exception {
        PhoneProvider calls = PhoneProvider.register(CallLog.AUTHORITY, "_id", "date", "number");
        ContentValues call = new ContentValues();
        call.put("date", 1_700_000_000_000L);
        call.put("number", "+4930123");
        calls.insert(CallLog.Calls.CONTENT_URI, call);
        TransferFlow.ReceivingPhone receiver = new TransferFlow.ReceivingPhone(tmp.newFolder(), 42L);
        try {
            SendDataActivity send = TransferFlow.connectAsSender();
            AppFlow.waitFor("the categories", () -> send.findViewById(R.id.sendData).isEnabled());
            send.findViewById(R.id.sendData).performClick();
            idle(0);
            // on the progress screen, before the data goes
            send.findViewById(R.id.cancelButton).performClick();
            idle(0);
            TransferFlow.runServices();

            receiver.calls.await("onFinished");
            assertFalse(receiver.calls.has("onSuspended"));
            AppFlow.waitFor("the cancel screen", () ->
                    send.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CancelFragment);
        } finally {
            receiver.close();
        }
    }

    @Test
    public void noPeerWithinTenSecondsRestartsTheDiscovery() {
        TransferFlow.chooseRole(TransferFlow.openSetup(), R.id.sendButton);
        TransferFlow.thisDeviceAvailable();
        int started = ShadowWifiP2pPeers.discoveries;

        // no peer within ten seconds: the connector gives up and starts a new discovery
        idle(10_000);
        int retried = ShadowWifiP2pPeers.discoveries;
        assertTrue(retried > started);
        // and again: retries have no limit
        TransferFlow.thisDeviceAvailable();
        idle(10_000);
        assertTrue(ShadowWifiP2pPeers.discoveries > retried);
    }
}
