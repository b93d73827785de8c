package de.meldalio.simpleactivation.sdk;

import static de.meldalio.android.smartphonehilfe.AppFlow.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.account.MediaPlayerManager;
import de.meldalio.simpleactivation.sdk.business.account.TaskManager;
import de.meldalio.simpleactivation.sdk.business.restore.service.RestoreDataService;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter;
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils;
import de.meldalio.simpleactivation.sdk.di.BusinessModule2;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.backup.DefaultSizeProvider;
import de.meldalio.simpleactivation.sdk.repository.local.SharedPreferencesStorage;
import de.meldalio.simpleactivation.sdk.repository.model.Account;
import de.meldalio.simpleactivation.sdk.repository.model.Calendar;
import de.meldalio.simpleactivation.sdk.repository.model.CalendarEvent;
import de.meldalio.simpleactivation.sdk.repository.model.Call;
import de.meldalio.simpleactivation.sdk.repository.model.Contact;
import de.meldalio.simpleactivation.sdk.repository.model.Category;
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo;
import de.meldalio.simpleactivation.sdk.repository.model.InfoData;
import de.meldalio.simpleactivation.sdk.repository.model.Item;
import de.meldalio.simpleactivation.sdk.repository.model.ItemInfo;
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection;
import de.meldalio.simpleactivation.sdk.repository.model.Name;
import de.meldalio.simpleactivation.sdk.repository.model.PhoneNumber;
import de.meldalio.simpleactivation.sdk.repository.model.SettingsItem;
import de.meldalio.simpleactivation.sdk.repository.model.Sms;
import de.meldalio.simpleactivation.sdk.ui.finish.OverviewFragment;
import de.meldalio.simpleactivation.sdk.ui.finish.ReceiveFinishFragment;
import de.meldalio.simpleactivation.sdk.ui.finish.SendFinishFragment;
import de.meldalio.simpleactivation.sdk.ui.finish.TransferOverviewFragment;
import de.meldalio.simpleactivation.sdk.ui.receive.ReceiveDataActivity;
import de.meldalio.simpleactivation.sdk.ui.receive.SaveReceivedContentFragment;
import de.meldalio.simpleactivation.sdk.ui.transfer.SendDataActivity;
import de.meldalio.simpleactivation.sdk.ui.transfer.TransferFragment;

import de.meldalio.simpleactivation.sdk.ui.transfer.album.selection.AlbumSelectionFragment;
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.ExpandableSelectionFragment;
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.GroupSelectionFragment;
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.ItemSelectionFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * The sender chooses data from the phone's providers and sends it over the code's
 * TCP protocol to the receiving side in this JVM on 127.0.0.1; the receiver gets data from a
 * sending side in this JVM and restores it into the phone's providers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWifiP2pPeers.class, SendReceiveTest.ShadowPhoneWallpaper.class})
public class SendReceiveTest {

    /**
     * A phone always has a wallpaper (at least its default one); Robolectric has no wallpaper
     * service, so WallpaperManager.getDrawable() gives null.
     */
    @Implements(WallpaperManager.class)
    public static class ShadowPhoneWallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            return new ColorDrawable(Color.BLUE);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        TransferFlow.reset();
    }

    @Test(timeout = 120000)
    public void senderChoosesSeveralKindsAndSendsThemToTheReceiver() throws Exception {
        PhoneProvider calls = PhoneProvider.register(CallLog.AUTHORITY, "_id", "name", "numberlabel",
                "numbertype", "date", "duration", "is_read", "new", "number", "type");
        calls.insert(CallLog.Calls.CONTENT_URI, call("Ada", "+4930123", 1_700_000_000_000L));
        calls.insert(CallLog.Calls.CONTENT_URI, call("Bob", "+4930456", 1_700_000_100_000L));
        PhoneProvider calendars = PhoneProvider.register(CalendarContract.AUTHORITY);
        calendars.insert(CalendarContract.Calendars.CONTENT_URI, PhoneProvider.row("name", "Work",
                "calendar_displayName", "Work", "account_name", "ada@example.org", "account_type", "LOCAL"));
        calendars.insert(CalendarContract.Events.CONTENT_URI, PhoneProvider.row("calendar_id", 1L,
                "title", "Dentist", "dtstart", 1_700_000_000_000L, "eventTimezone", "UTC"));
        PhoneProvider contacts = PhoneProvider.register(ContactsContract.AUTHORITY);
        contacts.insert(ContactsContract.Contacts.CONTENT_URI, PhoneProvider.row("lookup", "ada", "display_name", "Ada Lovelace"));
        contacts.insert(ContactsContract.RawContacts.CONTENT_URI, PhoneProvider.row("contact_id", 1L,
                "account_type", "com.google", "account_name", "ada@example.org"));
        contacts.insert(ContactsContract.Data.CONTENT_URI, PhoneProvider.row("contact_id", 1L,
                "mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                "data1", "Ada Lovelace", "data2", "Ada", "data3", "Lovelace"));
        contacts.insert(ContactsContract.Data.CONTENT_URI, PhoneProvider.row("contact_id", 1L,
                "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "+4930999", "data2", 2));
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/beach.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[3000]);
        PhoneProvider media = PhoneProvider.register(MediaStore.AUTHORITY);
        media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PhoneProvider.row("_data", photo.getPath(), "mime_type", "image/jpeg", "_size", photo.length(),
                        "bucket_display_name", "Camera"));
        // a video, a song, a document and a file that is no document
        File video = phoneFile("DCIM/Camera/party.mp4", 4000);
        media.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PhoneProvider.row("_data", video.getPath(),
                "mime_type", "video/mp4", "_size", video.length(), "bucket_display_name", "Camera", "title", "party"));
        File song = phoneFile("Music/song.mp3", 2000);
        media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PhoneProvider.row("_data", song.getPath(),
                "mime_type", "audio/mpeg", "album", "Hits", "_size", song.length(), "is_music", 1, "is_ringtone", 0,
                "is_notification", 0, "is_alarm", 0, "title_key", "song"));
        File letter = phoneFile("Documents/letter.pdf", 1000);
        media.insert(MediaStore.Files.getContentUri("external"), PhoneProvider.row("_data", letter.getPath(),
                "mime_type", "application/pdf", "_size", letter.length(), "media_type", 0));
        File other = phoneFile("Documents/notes.bin", 100);
        media.insert(MediaStore.Files.getContentUri("external"), PhoneProvider.row("_data", other.getPath(),
                "mime_type", "application/octet-stream", "_size", other.length(), "media_type", 0));
        // the phone's ringtone and alarm sound
        File bell = phoneFile("Ringtones/bell.mp3", 500);
        Uri bellUri = media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PhoneProvider.row("_data", bell.getPath(),
                "mime_type", "audio/mpeg", "album", "Ringtones", "_size", bell.length(), "is_music", 0, "is_ringtone", 1,
                "is_notification", 0, "is_alarm", 1, "title_key", "bell"));
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.RINGTONE, bellUri.toString());
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ALARM_ALERT, bellUri.toString());
        File receiverRoot = tmp.newFolder();
        TransferFlow.ReceivingPhone receiver = new TransferFlow.ReceivingPhone(receiverRoot, 42L);
        try {
            SendDataActivity send = TransferFlow.connectAsSender();

            AppFlow.waitFor("the categories", () -> send.findViewById(R.id.sendData).isEnabled());
            // the receiver's free space, as it reported it over the connection
            assertEquals("42", ((TextView) send.findViewById(R.id.estimatedAvailableSpace)).getText().toString());
            // each kind's own selection screen, and back
            assertTrue(TransferFlow.openCategory(send, Category.Companion.getCONTACTS()) instanceof ExpandableSelectionFragment);
            send.onBackPressed();
            idle(0);
            assertTrue(TransferFlow.openCategory(send, Category.Companion.getCALL_LOG()) instanceof GroupSelectionFragment);
            send.onBackPressed();
            idle(0);
            assertTrue(TransferFlow.openCategory(send, Category.Companion.getCALENDAR()) instanceof ItemSelectionFragment);
            send.onBackPressed();
            idle(0);
            assertTrue(TransferFlow.openCategory(send, Category.Companion.getIMAGES()) instanceof AlbumSelectionFragment);
            send.onBackPressed();
            idle(0);
            AppFlow.waitFor("the categories", () -> send.findViewById(R.id.sendData).isEnabled());
            send.findViewById(R.id.sendData).performClick();
            idle(0);
            assertTrue(send.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TransferFragment);
            TransferFlow.runServices();

            receiver.calls.await("onSuspended");
            // the receiver got the info data with the eight kinds, the contact, the calendar with
            // its event, both calls, the settings, the photo, the video, the song and the document (not the other file)
            List<Category> kinds = receiver.settings.getInfoData().getCategoriesInfo().stream()
                    .map(CategoryInfo::getCategory).collect(Collectors.toList());
            assertTrue(kinds.containsAll(Arrays.asList(Category.Companion.getCALL_LOG(),
                    Category.Companion.getCALENDAR(), Category.Companion.getIMAGES(), Category.Companion.getCONTACTS(),
                    Category.Companion.getVIDEOS(), Category.Companion.getMUSIC(), Category.Companion.getDOCUMENTS(),
                    Category.Companion.getSETTINGS())));
            List<String> items = receiver.received.stream().filter(item -> !(item instanceof SettingsItem)).map(item -> item instanceof Call ? ((Call) item).getNumber()
                    : item instanceof Contact ? ((Contact) item).getName().getDisplayName() + " " + ((Contact) item).getPhoneNumbers().get(0).getNumber()
                    : item instanceof Calendar ? ((Calendar) item).getDisplayName()
                    : item instanceof CalendarEvent ? ((CalendarEvent) item).getTitle() : "?").collect(Collectors.toList());
            assertEquals(Arrays.asList("Ada Lovelace +4930999", "Work", "Dentist", "+4930123", "+4930456"), items);
            // the settings' kinds: the wallpaper, the ringtone and alarm sound (the default ones, 114
            // and 116) and the six volumes
            List<List<Integer>> settings = new ArrayList<>(Arrays.asList(Arrays.asList(0), Arrays.asList(1, 3, 114, 116)));
            settings.addAll(Collections.nCopies(6, Arrays.asList(4)));
            assertEquals(settings, receiver.received.stream().filter(item -> item instanceof SettingsItem)
                    .map(item -> ((SettingsItem) item).getGroups()).collect(Collectors.toList()));
            assertArrayEquals(Files.readAllBytes(photo.toPath()),
                    Files.readAllBytes(new File(receiverRoot, "DCIM/Camera/beach.jpg").toPath()));
            for (String path : Arrays.asList("DCIM/Camera/party.mp4", "Music/song.mp3", "Documents/letter.pdf")) {
                assertArrayEquals(path, Files.readAllBytes(phoneFile(path, 0).toPath()),
                        Files.readAllBytes(new File(receiverRoot, path).toPath()));
            }
            assertTrue(!new File(receiverRoot, "Documents/notes.bin").exists());
            AppFlow.waitFor("the finish screen", () ->
                    send.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SendFinishFragment);
        } finally {
            receiver.close();
        }
    }

    @Test(timeout = 120000)
    public void receiverGetsSeveralKindsRestoresThemAndShowsTheOverview() throws Exception {
        PhoneProvider calls = PhoneProvider.register(CallLog.AUTHORITY, "_id", "name", "numberlabel",
                "numbertype", "date", "duration", "is_read", "new", "number", "type");
        PhoneProvider messages = PhoneProvider.register("sms", "_id", "address", "body", "date");
        PhoneProvider contacts = PhoneProvider.register(ContactsContract.AUTHORITY);
        PhoneProvider calendars = PhoneProvider.register(CalendarContract.AUTHORITY);
        PhoneProvider media = PhoneProvider.register(MediaStore.AUTHORITY);
        // the app may not change the phone's settings until the user lets it
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // the phone's own messaging app is the default SMS app
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        Calls senderCalls = new Calls();
        File senderRoot = tmp.newFolder();
        File apk = new File(senderRoot, "apps/notes.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[500]);
        File bell = new File(senderRoot, "Ringtones/bell.mp3");
        bell.getParentFile().mkdirs();
        Files.write(bell.toPath(), new byte[400]);
        TransferWriter sender = hostForOldPhone(senderCalls, senderRoot);
        try {
            sender.initiate("127.0.0.1");
            ReceiveDataActivity receive = TransferFlow.awaitStart(ReceiveDataActivity.class);
            Call call = new Call(5L, "Ada", "", 2, 1_700_000_000_000L, 60L, 1, 0, "+4930123", CallLog.Calls.INCOMING_TYPE);
            Sms sms = new Sms(9L, "+4930123", "see you", 1_700_000_000_000L, 1_700_000_000_000L, 0, 0, 0, 1, 1,
                    null, Telephony.Sms.MESSAGE_TYPE_INBOX, 0, 0, null, -1, 1L, 1);
            Calendar calendar = new Calendar(3L, "ada@example.org", "LOCAL", "Work", "Work", 0, 700, "ada@example.org",
                    1, "UTC", null, null, null, Collections.emptyList());
            CalendarEvent event = new CalendarEvent(8L, 3L, "ada@example.org", "Dentist", null, null, 0,
                    1_700_000_000_000L, 1_700_003_600_000L, "UTC", null, null, 0, null, null, null, null, null, null,
                    0L, 0, 0, 0, 0, 0, 1, null, null, null, new ArrayList<>(), new ArrayList<>());
            Contact contact = new Contact(4L, "ada", false);
            contact.setName(new Name("Ada Lovelace", "Ada", "Lovelace", null, null, null, null, null, null));
            contact.addPhoneNumber(new PhoneNumber("+4930999", 2, null));
            contact.setAccounts(new ArrayList<>(Collections.singletonList(new Account("com.google", "ada@example.org"))));
            SettingsItem ringtone = new SettingsItem(0L, "bell.mp3",
                    new File(Environment.getExternalStorageDirectory(), "Ringtones/bell.mp3").getPath(), -1, Arrays.asList(1));
            InfoData infoData = new InfoData(Arrays.asList(
                    new CategoryInfo(Category.Companion.getCONTACTS(),
                            Collections.singletonList(new ItemSelection(new ItemInfo(new Item(4, "Ada Lovelace", 0), 300L), null))),
                    new CategoryInfo(Category.Companion.getAPPS(),
                            Collections.singletonList(new ItemSelection(new ItemInfo(new Item(0, "Notes", 0), 500L), null))),
                    new CategoryInfo(Category.Companion.getCALENDAR(),
                            Collections.singletonList(new ItemSelection(new ItemInfo(new Item(0, "Work", 0), 300L),
                                    new CategoryInfo(Category.Companion.getCALENDAR_EVENT(), Collections.singletonList(
                                            new ItemSelection(new ItemInfo(new Item(0, "Dentist", 0), 100L), null)))))),
                    new CategoryInfo(Category.Companion.getCALL_LOG(),
                            Collections.singletonList(new ItemSelection(new ItemInfo(new Item(5, "Ada", 0), 300L), null))),
                    new CategoryInfo(Category.Companion.getSMS(),
                            Collections.singletonList(new ItemSelection(new ItemInfo(new Item(9, "see you", 0), 300L), null))),
                    new CategoryInfo(Category.Companion.getSETTINGS(),
                            Collections.singletonList(new ItemSelection(new ItemInfo(new Item(0, "bell.mp3", 0), 400L), null)))));
            sender.writeTransferInfo(Category.Companion.getINFO_DATA(), BackupUtils.INSTANCE.toJsonBytes(infoData));
            sender.writeFile(Category.Companion.getAPPS(), apk);
            sender.writeContact(4L, contact, null);
            sender.writeCalendar(calendar);
            sender.writeCalendarEvent(event);
            sender.writeCall(call);
            sender.writeSms(sms);
            sender.writeSettingsItem(ringtone, bell);
            sender.markDone();

            AppFlow.waitFor("the saving screen", () -> fragment(receive) instanceof SaveReceivedContentFragment);
            // SMS can only be written by the default SMS app: the phone asks the user to make
            // this app the default one
            Intent askDefault = startedForResult(receive, Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            assertEquals(receive.getPackageName(), askDefault.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(receive.getPackageName());
            shadowOf(receive).receiveResult(askDefault, Activity.RESULT_OK, null);
            idle(0);
            // for the ringtone the phone asks the user to let the app change its settings
            Intent askSettings = startedForResult(receive, Settings.ACTION_MANAGE_WRITE_SETTINGS);
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(receive).receiveResult(askSettings, Activity.RESULT_OK, null);
            idle(0);
            TransferFlow.runServices();
            AppFlow.waitFor("the finish screen", () -> {
                TransferFlow.runServices();
                return fragment(receive) instanceof ReceiveFinishFragment;
            });
            // the call lands in the call log's calls table
            assertEquals(1, calls.rows(CallLog.Calls.CONTENT_URI).size());
            assertEquals("+4930123", calls.rows(CallLog.Calls.CONTENT_URI).get(0).getAsString("number"));
            assertEquals(1, messages.rows.size());
            assertEquals("see you", messages.rows.get(0).getAsString("body"));
            List<ContentValues> rawContacts = contacts.rows(ContactsContract.RawContacts.CONTENT_URI);
            assertEquals(1, rawContacts.size());
            assertEquals("ada@example.org", rawContacts.get(0).getAsString("account_name"));
            List<String> contactData = contacts.rows(ContactsContract.Data.CONTENT_URI).stream()
                    .filter(row -> rawContacts.get(0).getAsLong("_id").equals(row.getAsLong("raw_contact_id")))
                    .map(row -> row.getAsString("data1")).collect(Collectors.toList());
            assertTrue(contactData.containsAll(Arrays.asList("Ada Lovelace", "+4930999")));
            List<ContentValues> restored = calendars.rows(CalendarContract.Calendars.CONTENT_URI);
            assertEquals(1, restored.size());
            assertEquals("Work", restored.get(0).getAsString("calendar_displayName"));
            List<ContentValues> events = calendars.rows(CalendarContract.Events.CONTENT_URI);
            assertEquals(1, events.size());
            assertEquals("Dentist", events.get(0).getAsString("title"));
            // in the calendar as this phone numbered it
            assertEquals(restored.get(0).getAsLong("_id"), events.get(0).getAsLong("calendar_id"));
            // the ringtone is in the media store and is the phone's ringtone
            assertEquals(1, media.rows.size());
            assertEquals(1, (int) media.rows.get(0).getAsInteger("is_ringtone"));
            assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE)
                    .endsWith("/audio/media/" + media.rows.get(0).getAsLong("_id")));
            receive.findViewById(R.id.overviewButton).performClick();
            idle(0);
            // on to the overview, the default SMS app goes back to the phone's messaging app
            Intent giveBack = startedForResult(receive, Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            assertEquals("com.android.messaging", giveBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
            ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
            shadowOf(receive).receiveResult(giveBack, Activity.RESULT_OK, null);
            idle(0);
            // the app is not installed: the user leaves that for later
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle(0);
            assertTrue(fragment(receive) instanceof TransferOverviewFragment);
            // the apps' own overview
            ListView kinds = receive.findViewById(R.id.categoriesList);
            int apps = 0;
            while (!((CategoryInfo) kinds.getItemAtPosition(apps)).getCategory().equals(Category.Companion.getAPPS())) apps++;
            shadowOf(kinds).performItemClick(apps);
            idle(0);
            assertTrue(fragment(receive) instanceof OverviewFragment);
            ListView appList = receive.findViewById(R.id.itemsList);
            assertEquals("Notes", ((ItemSelection) appList.getItemAtPosition(0)).getItemInfo().getItem().getText());
        } finally {
            sender.close();
        }
    }

    @Test(timeout = 120000)
    public void stoppingTheSavingStopsTheRestoreInsteadOfStartingItAgain() throws Exception {
        PhoneProvider.register(ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        TransferWriter sender = hostForOldPhone(new Calls(), tmp.newFolder());
        try {
            sender.initiate("127.0.0.1");
            ReceiveDataActivity receive = TransferFlow.awaitStart(ReceiveDataActivity.class);
            Contact contact = new Contact(4L, "ada", false);
            contact.setName(new Name("Ada Lovelace", "Ada", "Lovelace", null, null, null, null, null, null));
            sender.writeTransferInfo(Category.Companion.getINFO_DATA(), BackupUtils.INSTANCE.toJsonBytes(new InfoData(
                    Collections.singletonList(new CategoryInfo(Category.Companion.getCONTACTS(), Collections.singletonList(
                            new ItemSelection(new ItemInfo(new Item(4, "Ada Lovelace", 0), 300L), null)))))));
            sender.writeContact(4L, contact, null);
            sender.markDone();
            AppFlow.waitFor("the saving screen", () -> fragment(receive) instanceof SaveReceivedContentFragment);
            // the restore starts once the sender's finish reaches the screen, on the bus's thread
            List<String> started = new ArrayList<>();
            AppFlow.waitFor("the restore's start", () -> {
                started.addAll(restoreActions(shadowOf(app)::getNextStartedService));
                return started.contains("action_start_recovery");
            });
            restoreActions(shadowOf(app)::getNextStoppedService);
            // the user stops the saving and confirms it
            receive.onBackPressed();
            idle(0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
            assertFalse(restoreActions(shadowOf(app)::getNextStartedService).contains("action_start_recovery"));
            assertEquals(1, restoreActions(shadowOf(app)::getNextStoppedService).size());
        } finally {
            sender.close();
        }
    }

    /**
     * From the tile to hosting as the receiving phone; returns the old phone's sending side, in
     * this JVM: WriteProtocol as BusinessModule2 builds it, reporting to senderCalls, its files
     * under senderRoot.
     */
    private static TransferWriter hostForOldPhone(Calls senderCalls, File senderRoot) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TransferFlow.chooseRole(TransferFlow.openSetup(), R.id.receiveButton);
        TransferFlow.thisDeviceAvailable();
        TransferFlow.peersFound(ShadowWifiP2pPeers.phone("old phone", "02:00:00:00:00:02"));
        TransferFlow.groupFormed(true);
        TransferFlow.runServices();
        return new BusinessModule2().provideChunkService(senderCalls.of(BackupListener.class),
                Calls.rootedAt(FileRepository.class, senderRoot), new DefaultSizeProvider(),
                new TaskManager(), new MediaPlayerManager(app),
                new SharedPreferencesStorage(app.getSharedPreferences("sending.phone", Context.MODE_PRIVATE)));
    }

    /** The actions of the RestoreDataService intents (started or stopped) since the last look. */
    private static List<String> restoreActions(Supplier<Intent> next) {
        List<String> actions = new ArrayList<>();
        for (Intent intent = next.get(); intent != null; intent = next.get()) {
            if (RestoreDataService.class.getName().equals(intent.getComponent().getClassName())) actions.add(intent.getAction());
        }
        return actions;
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

    /** A file of this size (none: the one there) under the phone's external storage. */
    private static File phoneFile(String path, int size) throws java.io.IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        if (size > 0) Files.write(file.toPath(), new byte[size]);
        return file;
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
