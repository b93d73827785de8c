package de.meldalio.simpleactivation.sdk;

import static de.meldalio.android.smartphonehilfe.AppFlow.idle;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.simpleactivation.sdk.repository.model.Category;
import de.meldalio.simpleactivation.sdk.ui.cancel.CancelFragment;
import de.meldalio.simpleactivation.sdk.ui.transfer.SendDataActivity;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the transfer jobs rest on: cancelling mid-transfer, the selection's size and time
 * estimate, connect timeout and retry.
 */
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

    @Test(timeout = 120000)
    public void theEstimateIsTheSelectedSizeInMegabytesAndHalfOfItInSeconds() throws Exception {
        // two photos whose sizes the media store gives as 512 MB and 1024.5 MB
        PhoneProvider media = PhoneProvider.register(MediaStore.AUTHORITY);
        for (long size : new long[] {512L << 20, (1024L << 20) + (512 << 10)}) {
            File photo = tmp.newFile();
            media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PhoneProvider.row("_data", photo.getPath(),
                    "mime_type", "image/jpeg", "_size", size, "bucket_display_name", "Camera"));
        }
        TransferFlow.ReceivingPhone receiver = new TransferFlow.ReceivingPhone(tmp.newFolder(), 42L);
        try {
            SendDataActivity send = TransferFlow.connectAsSender();
            AppFlow.waitFor("the categories", () -> send.findViewById(R.id.sendData).isEnabled());

            // 1536.5 MB count as 1536 MB, shown as 1 GB; 768 seconds as 12 minutes
            assertEquals("1 GB / 12 Minuten", estimate(send));
            ((CheckBox) TransferFlow.categoryRow(send, Category.Companion.getIMAGES())
                    .findViewById(R.id.categoryCheckBox)).performClick();
            idle(0);
            assertEquals("0 MB / 0 Minuten", estimate(send));
        } finally {
            receiver.close();
        }
    }

    private static String estimate(SendDataActivity send) {
        return text(send, R.id.estimatedSize) + " " + text(send, R.id.estimatedSizeUnit) + " / "
                + text(send, R.id.estimatedTime) + " " + text(send, R.id.estimatedTimeUnit);
    }

    private static String text(SendDataActivity send, int id) {
        return ((TextView) send.findViewById(id)).getText().toString();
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
