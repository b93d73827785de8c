package de.meldalio.simpleactivation.sdk;

import static de.meldalio.android.smartphonehilfe.AppFlow.idle;
import static de.meldalio.simpleactivation.sdk.TransferFlow.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import de.meldalio.simpleactivation.sdk.business.transfer.service.SendDataService;
import de.meldalio.simpleactivation.sdk.repository.model.DeviceMode;
import de.meldalio.simpleactivation.sdk.repository.model.OperationMode;
import de.meldalio.simpleactivation.sdk.ui.connect.EstablishConnectionActivity;
import de.meldalio.simpleactivation.sdk.ui.setup.SetupCommunicationFlowActivity;
import de.meldalio.simpleactivation.sdk.ui.transfer.SendDataActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the home screen's data-transfer tile into the transfer SDK, through its
 * storage permissions and welcome screen to the set-up; there the choice of sending, its
 * permissions, the old-device hint and the Wi-Fi Direct connection to the receiving phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pPeers.class)
public class TransferFlowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        TransferFlow.reset();
    }

    @Test
    public void tileLeadsThroughEntryPointAndWelcomeToTheSetUp() {
        SetupCommunicationFlowActivity setup = TransferFlow.openSetup();

        assertEquals(OperationMode.TRANSFER, OperationMode.Companion.getOperationMode(setup.getPreferences()));
        assertEquals(DeviceMode.NONE, DeviceMode.Companion.getDeviceMode(setup.getPreferences()));
    }

    @Test(timeout = 120000)
    public void senderPicksTheReceiverAmongThePeersAndConnects() throws Exception {
        TransferFlow.ReceivingPhone receiver = new TransferFlow.ReceivingPhone(tmp.newFolder(), 42L);
        try {
            EstablishConnectionActivity connect = TransferFlow.chooseRole(TransferFlow.openSetup(), R.id.sendButton);
            TransferFlow.thisDeviceAvailable();
            TransferFlow.peersFound(ShadowWifiP2pPeers.phone("old phone", "02:00:00:00:00:02"),
                    ShadowWifiP2pPeers.phone("new phone", "02:00:00:00:00:03"));

            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(2, choice.getListView().getCount());
            choice.getListView().performItemClick(null, 1, 1);
            idle(0);
            TransferFlow.groupFormed(false);
            TransferFlow.runServices();

            receiver.calls.await("onBackupStarted");
            TransferFlow.awaitStart(SendDataActivity.class);
        } finally {
            receiver.close();
        }
    }
}
