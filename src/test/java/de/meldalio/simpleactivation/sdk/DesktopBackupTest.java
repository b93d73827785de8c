package de.meldalio.simpleactivation.sdk;

import static de.meldalio.android.smartphonehilfe.AppFlow.app;
import static de.meldalio.android.smartphonehilfe.AppFlow.idle;
import static de.meldalio.android.smartphonehilfe.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.CallLog;

import de.meldalio.simpleactivation.sdk.business.BusEvent;
import de.meldalio.simpleactivation.sdk.business.backup.service.RestoreDesktopBackupService;
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupError;
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupFileReceived;
import de.meldalio.simpleactivation.sdk.ui.backup.BackupActivity;
import de.meldalio.simpleactivation.sdk.ui.backup.CreateBackupActivity;
import de.meldalio.simpleactivation.sdk.ui.finish.BackupFinishFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Subscription;

/**
 * Desktop backup: the backup home's create button leads to the selection; with the desktop
 * program's marker file in SA_Backups, the USB_STATE broadcast starts the desktop backup, which
 * hands each part (PART_, then END_ with the info data) to the desktop program (the test) and
 * waits until it has collected it. Desktop restore: the backup home's restore button starts the
 * desktop restore, which polls SA_Backups until the desktop program (the test) has dropped its
 * END_ part and then its backup file, and then announces that backup file.
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopBackupTest {

    private Subscription subscription;

    @After
    public void tearDown() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        TransferFlow.reset();
    }

    @Test
    public void desktopRestoreWaitsForTheEndFileAndThenForTheDesktopBackup() throws Exception {
        List<EventBackupFileReceived> received = new CopyOnWriteArrayList<>();
        File folder = startDesktopRestore(EventBackupFileReceived.class, received);

        // the desktop program's END_ part arrives: the restore now waits for the backup file
        waitAWhile();
        assertTrue(received.isEmpty());
        assertTrue(new File(folder, "END_SA_Backup_20240102_030405.zip").createNewFile());
        waitAWhile();
        assertTrue(received.isEmpty());

        File desktopBackup = new File(folder, "DESKTOP_SA_Backup_20240102_030405.zip");
        assertTrue(desktopBackup.createNewFile());
        waitFor("desktop backup announced", () -> !received.isEmpty());
        assertEquals(desktopBackup.getName(), received.get(0).getFileName());
        assertEquals("03:04", received.get(0).getTime());
    }

    @Test
    public void aDesktopBackupWhoseNameHoldsNoDateEndsTheDesktopRestoreWithAnError() throws Exception {
        List<EventBackupError> errors = new CopyOnWriteArrayList<>();
        File folder = startDesktopRestore(EventBackupError.class, errors);

        assertTrue(new File(folder, "END_SA_Backup_20240102_030405.zip").createNewFile());
        assertTrue(new File(folder, "DESKTOP_SA_Backup.zip").createNewFile());
        waitFor("the restore's error", () -> !errors.isEmpty());
    }

    @Test
    public void usbConnectionStartsTheDesktopBackupWhichWaitsForTheDesktopToCollectEachPart() throws Exception {
        PhoneProvider calls = PhoneProvider.register(CallLog.AUTHORITY, "_id", "name", "numberlabel",
                "numbertype", "date", "duration", "is_read", "new", "number", "type");
        calls.insert(CallLog.Calls.CONTENT_URI, call("Ada", "+4930123"));
        // a second call: the first one takes the progress above 0 % and posts its notification
        calls.insert(CallLog.Calls.CONTENT_URI, call("Bob", "+4940456"));
        BackupActivity home = BackupFlowTest.openBackupHome();
        TransferFlow.runServices(); // the entry screen's scan of the backup folder
        home.findViewById(R.id.createBackupButton).performClick();
        idle(0);
        CreateBackupActivity create = TransferFlow.start(CreateBackupActivity.class);
        TransferFlow.runServices();
        waitFor("the categories", () -> create.findViewById(R.id.sendData).isEnabled());
        File folder = new File(Environment.getExternalStorageDirectory(), "SA_Backups");
        folder.mkdirs();
        File desktopMarker = new File(folder, "1b3b9d7f-b78b-4eda-bac5-8f32ced5dd27.sha");
        assertTrue(desktopMarker.createNewFile());

        create.findViewById(R.id.sendData).performClick();
        waitAWhile(500); // the selection subscribes to the USB state on a thread of its own
        app().sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        waitFor("the desktop program seen", () -> !desktopMarker.exists());
        TransferFlow.runServices();

        // the call log in the first part; the backup goes on once the desktop has taken it
        assertEquals(Collections.singletonList("CallLog/callLogDetails"), collect(folder, "PART_1_SA_Backup_"));
        assertEquals(Collections.singletonList("infoData"), collect(folder, "END_SA_Backup_"));
        assertNotNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1006));
        waitFor("the finish screen", () -> create.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof BackupFinishFragment);
    }

    /**
     * Starts the desktop restore with the backup home's restore button; the bus events of the
     * given type go into events. Returns the backup folder that the restore watches.
     */
    private <T extends BusEvent> File startDesktopRestore(Class<T> type, List<T> events) {
        BackupActivity home = BackupFlowTest.openBackupHome();
        home.findViewById(R.id.restoreBackupButton).performClick();
        idle(0);
        TransferFlow.runServices();
        RestoreDesktopBackupService service = TransferFlow.service(RestoreDesktopBackupService.class);
        subscription = service.rxBus.getEvents().subscribe((BusEvent event) -> {
            if (type.isInstance(event)) {
                events.add(type.cast(event));
            }
        });
        return new File(Environment.getExternalStorageDirectory(), "SA_Backups");
    }

    /** Waits for the complete part file of that name, as the desktop program does, and takes it. */
    private static List<String> collect(File folder, String prefix) throws Exception {
        File[] part = new File[1];
        waitFor(prefix, () -> {
            File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix));
            part[0] = files == null || files.length == 0 ? null : files[0];
            try {
                return part[0] != null && new ZipFile(part[0]).isValidZipFile();
            } catch (Exception e) {
                return false;
            }
        });
        List<String> entries = new ArrayList<>();
        for (Object header : new ZipFile(part[0]).getFileHeaders()) {
            entries.add(((FileHeader) header).getFileName());
        }
        assertTrue(part[0].delete());
        return entries;
    }

    private static ContentValues call(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("number", number);
        values.put("date", 1_700_000_000_000L);
        values.put("duration", 60L);
        values.put("type", CallLog.Calls.INCOMING_TYPE);
        values.put("is_read", 1);
        values.put("new", 0);
        values.put("numbertype", 2);
        values.put("numberlabel", "");
        return values;
    }

    private static void waitAWhile(long ms) throws InterruptedException {
        Thread.sleep(ms);
        idle(0);
    }

    /** Longer than one poll of the folder (2.5 s). */
    private static void waitAWhile() throws InterruptedException {
        waitAWhile(3000);
    }
}
