package de.meldalio.simpleactivation.sdk;

import static de.meldalio.android.smartphonehilfe.AppFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.Telephony;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.account.MediaPlayerManager;
import de.meldalio.simpleactivation.sdk.business.account.TaskManager;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter;
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils;
import de.meldalio.simpleactivation.sdk.di.BusinessModule2;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.backup.DefaultSizeProvider;
import de.meldalio.simpleactivation.sdk.repository.local.SharedPreferencesStorage;
import de.meldalio.simpleactivation.sdk.repository.model.Call;
import de.meldalio.simpleactivation.sdk.repository.model.Category;
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo;
import de.meldalio.simpleactivation.sdk.repository.model.InfoData;
import de.meldalio.simpleactivation.sdk.repository.model.Item;
import de.meldalio.simpleactivation.sdk.repository.model.ItemInfo;
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection;
import de.meldalio.simpleactivation.sdk.repository.model.Sms;
import de.meldalio.simpleactivation.sdk.ui.finish.ReceiveFinishFragment;
import de.meldalio.simpleactivation.sdk.ui.finish.SendFinishFragment;
import de.meldalio.simpleactivation.sdk.ui.finish.TransferOverviewFragment;
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveDataActivity;
import de.meldalio.simpleactivation.sdk.ui.receive.SaveReceivedContentFragment;
import de.meldalio.simpleactivation.sdk.ui.transfer.SendDataActivity;
import de.meldalio.simpleactivation.sdk.ui.transfer.TransferFragment;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

/**
 * J18 and J19: the sender chooses data from the phone's providers and sends it over the code's
 * TCP protocol to the receiving side in this JVM on 127.0.0.1; the receiver gets data from a
 * sending side in this JVM and restores it into the phone's providers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pPeers.class)
public class SendReceiveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        TransferFlow.reset();
    }

    @Test(timeout = 120000)
    public void senderChoosesTheCallLogAndSendsItToTheReceiver() throws Exception {
        PhoneProvider calls = PhoneProvider.register(CallLog.AUTHORITY, "_id", "name", "numberlabel",
                "numbertype", "date", "duration", "is_read", "new", "number", "type");
        calls.insert(CallLog.Calls.CONTENT_URI, call("Ada", "+4930123", 1_700_000_000_000L));
        calls.insert(CallLog.Calls.CONTENT_URI, call("Bob", "+4930456", 1_700_000_100_000L));
        TransferFlow.ReceivingPhone receiver = new TransferFlow.ReceivingPhone(tmp.newFolder(), 42L);
        try {
            SendDataActivity send = TransferFlow.connectAsSender();

            AppFlow.waitFor("the categories", () -> send.findViewById(R.id.sendData).isEnabled());
            // the receiver's free space, as it reported it over the connection
            assertEquals("42", ((TextView) send.findViewById(R.id.estimatedAvailableSpace)).getText().toString());
            send.findViewById(R.id.sendData).performClick();
            idle(0);
            assertTrue(send.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TransferFragment);
            TransferFlow.runServices();

            receiver.calls.await("onSuspended");
            // the receiver got the info data and both calls (their store, a cache the persister
            // classes keep per process, serves both phones here, so it is not read back)
            assertEquals(Category.Companion.getCALL_LOG(),
                    receiver.settings.getInfoData().getCategoriesInfo().get(0).getCategory());
            long callsArrived = receiver.calls.made.stream().filter(call -> call[0].equals("onCategoryProgress")
                    && ((Object[]) call[1])[1].equals(Category.Companion.getCALL_LOG())).count();
            assertEquals(2, callsArrived);
            AppFlow.waitFor("the finish screen", () ->
                    send.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SendFinishFragment);
        } finally {
            receiver.close();
        }
    }

    @Test(timeout = 120000)
    public void receiverGetsCallLogAndSmsAndRestoresThemIntoThePhone() throws Exception {
        PhoneProvider calls = PhoneProvider.register(CallLog.AUTHORITY, "_id", "name", "numberlabel",
                "numbertype", "date", "duration", "is_read", "new", "number", "type");
        PhoneProvider messages = PhoneProvider.register("sms", "_id", "address", "body", "date");
        // the phone's own messaging app is the default SMS app
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        TransferFlow.chooseRole(TransferFlow.openSetup(), R.id.receiveButton);
        TransferFlow.thisDeviceAvailable();
        TransferFlow.peersFound(ShadowWifiP2pPeers.phone("old phone", "02:00:00:00:00:02"));
        TransferFlow.groupFormed(true);
        TransferFlow.runServices();

        // the old phone, in this JVM: WriteProtocol as BusinessModule2 builds it
        Calls senderCalls = new Calls();
        Application app = RuntimeEnvironment.getApplication();
        TransferWriter sender = new BusinessModule2().provideChunkService(senderCalls.of(BackupListener.class),
                Calls.rootedAt(FileRepository.class, tmp.newFolder()), new DefaultSizeProvider(),
                new TaskManager(), new MediaPlayerManager(app),
                new SharedPreferencesStorage(app.getSharedPreferences("sending.phone", Context.MODE_PRIVATE)));
        try {
            sender.initiate("127.0.0.1");
            ReceiveDataActivity receive = TransferFlow.awaitStart(ReceiveDataActivity.class);
            Call call = new Call(5L, "Ada", "", 2, 1_700_000_000_000L, 60L, 1, 0, "+4930123", CallLog.Calls.INCOMING_TYPE);
            Sms sms = new Sms(9L, "+4930123", "see you", 1_700_000_000_000L, 1_700_000_000_000L, 0, 0, 0, 1, 1,
                    null, Telephony.Sms.MESSAGE_TYPE_INBOX, 0, 0, null, -1, 1L, 1);
            InfoData infoData = new InfoData(Arrays.asList(
                    new CategoryInfo(Category.Companion.getCALL_LOG(),
                            Collections.singletonList(new ItemSelection(new ItemInfo(new Item(5, "Ada", 0), 300L), null))),
                    new CategoryInfo(Category.Companion.getSMS(),
                            Collections.singletonList(new ItemSelection(new ItemInfo(new Item(9, "see you", 0), 300L), null)))));
            sender.writeTransferInfo(Category.Companion.getINFO_DATA(), BackupUtils.INSTANCE.toJsonBytes(infoData));
            sender.writeCall(call);
            sender.writeSms(sms);
            sender.markDone();

            AppFlow.waitFor("the saving screen", () -> fragment(receive) instanceof SaveReceivedContentFragment);
            // SMS can only be written by the default SMS app: the phone asks the user to make
            // this app the default one
            Intent askDefault = startedForResult(receive, Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            assertEquals(receive.getPackageName(), askDefault.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(receive.getPackageName());
            shadowOf(receive).receiveResult(askDefault, Activity.RESULT_OK, null);
            idle(0);
            TransferFlow.runServices();
            AppFlow.waitFor("the finish screen", () -> {
                TransferFlow.runServices();
                return fragment(receive) instanceof ReceiveFinishFragment;
            });
            assertEquals(1, calls.rows.size());
            assertEquals("+4930123", calls.rows.get(0).getAsString("number"));
            assertEquals(1, messages.rows.size());
            assertEquals("see you", messages.rows.get(0).getAsString("body"));
            receive.findViewById(R.id.overviewButton).performClick();
            idle(0);
            // on to the overview, the default SMS app goes back to the phone's messaging app
            Intent giveBack = startedForResult(receive, Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            assertEquals("com.android.messaging", giveBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
            ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
            shadowOf(receive).receiveResult(giveBack, Activity.RESULT_OK, null);
            idle(0);
            assertTrue(fragment(receive) instanceof TransferOverviewFragment);
        } finally {
            sender.close();
        }
    }

    /** Waits for the app to start a screen for a result with this action. */
    private static Intent startedForResult(Activity screen, String action) {
        Intent[] found = new Intent[1];
        AppFlow.waitFor(action, () -> {
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(screen).getNextStartedActivityForResult()) != null) {
                if (action.equals(started.intent.getAction())) found[0] = started.intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Object fragment(ReceiveDataActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static ContentValues call(String name, String number, long date) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("number", number);
        values.put("date", date);
        values.put("duration", 60L);
        values.put("type", CallLog.Calls.INCOMING_TYPE);
        values.put("is_read", 1);
        values.put("new", 0);
        values.put("numbertype", 2);
        values.put("numberlabel", "");
        return values;
    }
}
