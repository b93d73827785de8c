package de.meldalio.simpleactivation.sdk;

import static de.meldalio.android.smartphonehilfe.AppFlow.app;
import static de.meldalio.android.smartphonehilfe.AppFlow.idle;
import static de.meldalio.android.smartphonehilfe.AppFlow.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity;
import de.meldalio.simpleactivation.sdk.business.AndroidPermissionChecker;
import de.meldalio.simpleactivation.sdk.business.RxEventBus;
import de.meldalio.simpleactivation.sdk.business.backup.DefaultBackupRepository;
import de.meldalio.simpleactivation.sdk.repository.backup.ZipBackupScanner;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.repository.model.BackupInfo;
import de.meldalio.simpleactivation.sdk.repository.model.BackupMode;
import de.meldalio.simpleactivation.sdk.repository.model.Category;
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo;
import de.meldalio.simpleactivation.sdk.repository.model.EventBackupError;
import de.meldalio.simpleactivation.sdk.repository.model.EventDataCleared;
import de.meldalio.simpleactivation.sdk.repository.model.InfoData;
import de.meldalio.simpleactivation.sdk.repository.model.Item;
import de.meldalio.simpleactivation.sdk.repository.model.ItemInfo;
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection;
import de.meldalio.simpleactivation.sdk.ui.backup.BackupActivity;
import de.meldalio.simpleactivation.sdk.ui.backup.ChooseBackupModeFragment;
import de.meldalio.simpleactivation.sdk.ui.entrypoint.EntryPointActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rx.Subscription;

/**
 * From the home screen's data-transfer tile to the backup home; a smartphone backup of two
 * pictures is zipped into SA_Backups/SA_Backup_<timestamp>.zip by the backup service, started
 * through the SDK's backup controller (the backup home offers desktop backups only, so the test
 * chooses the smartphone mode); the backup list offers it and the restore service restores the
 * picture from it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupFlowTest {

    @After
    public void tearDown() {
        TransferFlow.reset();
    }

    @Test
    public void pictureIsZippedIntoABackupAndRestoredFromIt() throws Exception {
        BackupActivity home = openBackupHome();
        AppSettings settings = home.preferences;
        DefaultBackupRepository backups = new DefaultBackupRepository(app(), settings);

        byte[] bytes = "picture bytes".getBytes(StandardCharsets.US_ASCII);
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/pic.jpg");
        File second = new File(picture.getParentFile(), "pic2.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), bytes);
        Files.write(second.toPath(), bytes);
        // two selected pictures: the first one takes the progress to 50 % and posts its notification
        InfoData selection = new InfoData(Collections.singletonList(new CategoryInfo(Category.Companion.getIMAGES(),
                java.util.Arrays.asList(selected(1, picture), selected(2, second)))));

        // create: init (the protocol starts), then the selection is confirmed and the backup runs
        BackupMode.Companion.setBackupMode(BackupMode.CREATE_SMART_PHONE, settings);
        settings.setInfoData(selection);
        backups.run();
        TransferFlow.runServices();
        Thread.sleep(500); // the init command starts the protocol on a thread of its own
        backups.resume();
        TransferFlow.runServices();
        File folder = new File(Environment.getExternalStorageDirectory(), "SA_Backups");
        waitFor("backup archive", () -> backupArchive(folder) != null && isComplete(backupArchive(folder)));
        File archive = backupArchive(folder);
        assertTrue(archive.getName(), archive.getName().matches("SA_Backup_\\d{8}_\\d{6}\\.zip"));
        List<String> entries = new ArrayList<>();
        for (Object header : new ZipFile(archive).getFileHeaders()) {
            entries.add(((FileHeader) header).getFileName());
        }
        assertEquals(entries.toString(), 3, entries.size());
        assertTrue(entries.toString(), entries.contains("infoData"));
        assertTrue(entries.toString(), entries.contains("Images/DCIM/pic.jpg"));
        assertTrue(entries.toString(), entries.contains("Images/DCIM/pic2.jpg"));
        assertNotNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1006));

        // a corrupt archive in SA_Backups picked for a restore reports its error, and the clean-up
        // that the error starts leaves the finished backup alone
        File corrupt = new File(folder, "SA_Backup_20240101_120000.zip");
        Files.write(corrupt.toPath(), "not a zip".getBytes(StandardCharsets.US_ASCII));
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        Subscription subscription = new RxEventBus().getEvents().subscribe(events::add);
        BackupMode.Companion.setBackupMode(BackupMode.RESTORE_SMART_PHONE, settings);
        backups.run();
        TransferFlow.runServices();
        backups.restore(Uri.fromFile(corrupt));
        waitFor("data cleared", () -> {
            TransferFlow.runServices(); // the restore service, then the clean-up that its error starts
            return events.stream().anyMatch(EventDataCleared.class::isInstance);
        });
        subscription.unsubscribe();
        assertTrue(events.toString(), events.stream().anyMatch(EventBackupError.class::isInstance));
        assertTrue(archive.exists());

        // restore on a phone without the picture and without a selection, from the backup that
        // the backup list (read from the media store) offers
        assertTrue(picture.delete());
        assertTrue(second.delete());
        settings.setInfoData(new InfoData(Collections.emptyList()));
        Robolectric.buildContentProvider(MediaFiles.class).create("media").get().files.add(archive);
        List<BackupInfo> listed = new ZipBackupScanner(app()).listBackupInfos();
        assertEquals(1, listed.size());
        assertEquals(archive.getName(), listed.get(0).getName());
        backups.run();
        TransferFlow.runServices();
        backups.restore(listed.get(0).getUri());
        TransferFlow.runServices();
        waitFor("backup validated", () -> !settings.getInfoData().getCategoriesInfo().isEmpty());
        assertEquals(Category.Companion.getIMAGES(), settings.getInfoData().getCategoriesInfo().get(0).getCategory());
        backups.resume();
        TransferFlow.runServices();
        waitFor("pictures restored", () -> picture.length() == bytes.length && second.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(picture.toPath()));
        assertArrayEquals(bytes, Files.readAllBytes(second.toPath()));
    }

    private static ItemSelection selected(int id, File picture) {
        return new ItemSelection(new ItemInfo(new Item(id, picture.getName(), 0, "/DCIM/" + picture.getName(),
                picture.getAbsolutePath(), "", -1, ""), picture.length()), true, false, null);
    }

    /** The media store's files table, listing the files the test puts into it. */
    public static class MediaFiles extends ContentProvider {
        final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE});
            for (File file : files) {
                cursor.addRow(new Object[] {file.getAbsolutePath(), "application/zip", file.length()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Tile, entry screen (storage permissions granted), backup button: the backup home. */
    static BackupActivity openBackupHome() {
        DiagnosticsActivity home = AppFlow.startHome();
        idle(1100);
        home.findViewById(de.meldalio.android.smartphonehilfe.R.id.lin_transfer).performClick();
        idle(0);
        EntryPointActivity entry = TransferFlow.start(EntryPointActivity.class);
        TransferFlow.grantRequested(entry);
        shadowOf(app()).grantPermissions(
                AndroidPermissionChecker.Companion.getPermissionMinSdks().keySet().toArray(new String[0]));

        entry.findViewById(R.id.backupButton).performClick();
        idle(0);
        BackupActivity backupHome = TransferFlow.start(BackupActivity.class);
        assertTrue(backupHome.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof ChooseBackupModeFragment);
        return backupHome;
    }

    private static File backupArchive(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.startsWith("SA_Backup_") && name.endsWith(".zip"));
        return files == null || files.length == 0 ? null : files[0];
    }

    private static boolean isComplete(File archive) {
        try {
            return new ZipFile(archive).isValidZipFile();
        } catch (Exception e) {
            return false;
        }
    }
}
