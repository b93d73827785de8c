package de.meldalio.simpleactivation.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.net.Uri;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.account.MediaPlayerManager;
import de.meldalio.simpleactivation.sdk.business.account.TaskManager;
import de.meldalio.simpleactivation.sdk.business.backup.CreateBackupProtocol;
import de.meldalio.simpleactivation.sdk.business.backup.RestoreBackupProtocol;
import de.meldalio.simpleactivation.sdk.di.AppModule;
import de.meldalio.simpleactivation.sdk.di.RepositoryModule;
import de.meldalio.simpleactivation.sdk.di.ServicesModule;
import de.meldalio.simpleactivation.sdk.network.FileCleanerImpl;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.backup.DefaultSizeProvider;
import de.meldalio.simpleactivation.sdk.repository.calllog.MediaScanner;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade;
import de.meldalio.simpleactivation.sdk.repository.model.Call;
import de.meldalio.simpleactivation.sdk.repository.model.Category;
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo;
import de.meldalio.simpleactivation.sdk.repository.model.Contact;
import de.meldalio.simpleactivation.sdk.repository.model.InfoData;
import de.meldalio.simpleactivation.sdk.repository.model.Item;
import de.meldalio.simpleactivation.sdk.repository.model.ItemInfo;
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection;
import de.meldalio.simpleactivation.sdk.repository.model.Sms;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A smartphone backup: BackupWriter zips the info data and the contacts category in the order the
 * backup service drives it, BackupRestoreProtocolImpl opens the archive, validates it by its info
 * data and extracts the contacts details back into the cache, where the persister reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackupZipTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Calls calls = new Calls();
    private FileRepository storage;
    private AppSettings settings;
    private PersisterFacade persister;
    private CreateBackupProtocol writer;
    private RestoreBackupProtocol reader;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppModule appModule = new AppModule(app);
        storage = appModule.provideStorageManager(app);
        settings = appModule.providePreferences(app);
        RepositoryModule repositories = new RepositoryModule();
        persister = repositories.provideDataPersister(storage,
                repositories.provideContactPersister(storage), repositories.provideCalendarPersister(storage),
                repositories.provideCalendarEventPersister(storage), repositories.provideCallLogPersister(storage),
                repositories.provideSmsPersister(storage), repositories.provideSettingsPersister(storage));
        BackupListener listener = calls.of(BackupListener.class);
        ServicesModule services = new ServicesModule();
        writer = services.provideCreateBackupProtocol(app, new TaskManager(), new MediaPlayerManager(app), storage,
                listener, new DefaultSizeProvider(), persister, new FileCleanerImpl(storage, new MediaScanner(app), listener),
                services.provideBackupEncrypter(settings), new MediaScanner(app));
        reader = services.provideRestoreBackupProtocol(app, new TaskManager(), new MediaPlayerManager(app), listener,
                storage, settings, services.provideBackupDecrypter(settings));
    }

    @Test
    public void contactsAndInfoDataSurviveTheZipRoundTrip() throws Exception {
        CategoryInfo contacts = new CategoryInfo(Category.Companion.getCONTACTS(),
                Collections.singletonList(new ItemSelection(new ItemInfo(new Item(7, "Ada", 0), 300L), null)));

        writer.start();
        writer.open("SA_Backup_20240102_030405.zip");
        persister.addInfoData(new InfoData(Collections.singletonList(contacts)));
        writer.backupInfoFile(storage.getCategoryDirectory(Category.Companion.getINFO_DATA()));
        writer.backupContact(new Contact(7L, "lookup-7", false), null);
        persister.persistAll();
        writer.backupFileEntry(Category.Companion.getCONTACTS(), storage.getCategoryDirectory(Category.Companion.getCONTACTS()), "");
        writer.confirmBackup();
        writer.close();

        File zip = storage.getFileInDirectory("SA_Backup_20240102_030405.zip", "SA_Backups");
        persister.clearSms(); // the restoring side starts without the cached details
        reader.start();
        reader.openBackup(Uri.fromFile(zip));
        assertArrayEquals(calls.names(), new Object[]{Uri.fromFile(zip), true}, calls.args("onRestoreFinished"));
        CategoryInfo restored = settings.getInfoData().getCategoriesInfo().get(0);
        assertEquals(Category.Companion.getCONTACTS(), restored.getCategory());

        reader.extractCategoryDetails(restored);
        List<Contact> restoredContacts = persister.getContacts();
        assertEquals(1, restoredContacts.size());
        assertEquals("lookup-7", restoredContacts.get(0).getLookupKey());
    }

    @Test
    public void callLogAndSmsSurviveTheZipRoundTrip() throws Exception {
        CategoryInfo callLog = new CategoryInfo(Category.Companion.getCALL_LOG(), Collections.emptyList());
        CategoryInfo sms = new CategoryInfo(Category.Companion.getSMS(), Collections.emptyList());

        // in the order CreateBackupService drives it: records, the category's persist, its folder
        writer.start();
        writer.open("SA_Backup_20240102_030405.zip");
        persister.addInfoData(new InfoData(Arrays.asList(callLog, sms)));
        writer.backupInfoFile(storage.getCategoryDirectory(Category.Companion.getINFO_DATA()));
        writer.backupCall(new Call(3L, "Ada", null, 0, 1000L, 60L, 1, 0, "+49301234", 1));
        persister.persistCallLog();
        writer.backupFileEntry(Category.Companion.getCALL_LOG(), storage.getCategoryDirectory(Category.Companion.getCALL_LOG()), "");
        writer.backupSms(new Sms(5L, "+49301234", "Hallo", 2000L, 1900L, null, 0, null, 1, 1, null, 1, null, null, null, null, null, null));
        persister.persistContacts(); // the SMS history's persist (DefaultDataPersister)
        writer.backupFileEntry(Category.Companion.getSMS(), storage.getCategoryDirectory(Category.Companion.getSMS()), "");
        writer.confirmBackup();
        writer.close();

        // the restoring side starts without the cached details
        storage.getCategoryDirectory(Category.Companion.getCALL_LOG()).delete();
        storage.getCategoryDirectory(Category.Companion.getSMS()).delete();
        reader.start();
        reader.openBackup(Uri.fromFile(storage.getFileInDirectory("SA_Backup_20240102_030405.zip", "SA_Backups")));
        reader.extractCategoryDetails(callLog);
        reader.extractCategoryDetails(sms);

        assertEquals("+49301234", persister.getCallLog().get(0).getNumber());
        assertEquals(60L, persister.getCallLog().get(0).getDuration());
        assertEquals("Hallo", persister.getSms().get(0).getBody());
    }

    @Test
    public void archiveWhoseInfoDataListsNoCategoryIsInvalid() throws Exception {
        writer.start();
        writer.open("SA_Backup_20240102_030405.zip");
        persister.addInfoData(new InfoData(Collections.emptyList()));
        writer.backupInfoFile(storage.getCategoryDirectory(Category.Companion.getINFO_DATA()));
        writer.confirmBackup();
        writer.close();

        Uri zip = Uri.fromFile(storage.getFileInDirectory("SA_Backup_20240102_030405.zip", "SA_Backups"));
        reader.openBackup(zip);
        assertArrayEquals(calls.names(), new Object[]{zip, false}, calls.args("onRestoreFinished"));
    }

    @Test
    public void mediaExtractsBelowTheStorageRootAndEntriesLeavingItAreSkipped() throws Exception {
        byte[] picture = "picture".getBytes(StandardCharsets.US_ASCII);
        File pictureFile = tmp.newFile("pic.jpg");
        Files.write(pictureFile.toPath(), picture);
        File escapingFile = tmp.newFile("escape.jpg");
        CategoryInfo images = new CategoryInfo(Category.Companion.getIMAGES(), Arrays.asList(
                new ItemSelection(new ItemInfo(new Item(1, "pic", 0, "/DCIM/pic.jpg", "", "", -1, ""), 7L), null),
                new ItemSelection(new ItemInfo(new Item(2, "escape", 0, "/../../escape.jpg", "", "", -1, ""), 0L), null)));

        writer.start();
        writer.open("SA_Backup_20240102_030405.zip");
        persister.addInfoData(new InfoData(Collections.singletonList(images)));
        writer.backupInfoFile(storage.getCategoryDirectory(Category.Companion.getINFO_DATA()));
        writer.backupFileEntry(Category.Companion.getIMAGES(), pictureFile, "/DCIM");
        writer.backupFileEntry(Category.Companion.getIMAGES(), escapingFile, "/../..");
        writer.confirmBackup();
        writer.close();

        reader.start();
        reader.openBackup(Uri.fromFile(storage.getFileInDirectory("SA_Backup_20240102_030405.zip", "SA_Backups")));
        reader.extractCategoryData(images);

        File root = storage.getRootDirectory();
        assertArrayEquals(picture, Files.readAllBytes(new File(root, "DCIM/pic.jpg").toPath()));
        assertFalse(new File(root, "../../escape.jpg").exists());
    }
}
