package de.meldalio.simpleactivation.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.account.MediaPlayerManager;
import de.meldalio.simpleactivation.sdk.business.account.TaskManager;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferWriter;
import de.meldalio.simpleactivation.sdk.core.navigation.BackupUtils;
import de.meldalio.simpleactivation.sdk.di.AppModule;
import de.meldalio.simpleactivation.sdk.di.BusinessModule2;
import de.meldalio.simpleactivation.sdk.di.RepositoryModule;
import de.meldalio.simpleactivation.sdk.network.FileCleanerImpl;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.repository.backup.DefaultSizeProvider;
import de.meldalio.simpleactivation.sdk.repository.calllog.MediaScanner;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade;
import de.meldalio.simpleactivation.sdk.repository.model.Category;
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo;
import de.meldalio.simpleactivation.sdk.repository.model.Contact;
import de.meldalio.simpleactivation.sdk.repository.model.InfoData;
import de.meldalio.simpleactivation.sdk.repository.model.Item;
import de.meldalio.simpleactivation.sdk.repository.model.ItemInfo;
import de.meldalio.simpleactivation.sdk.repository.model.ItemSelection;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The phone-to-phone protocol over 127.0.0.1:1155 in one JVM: WriteProtocol sends, the receiving
 * TransferControllerImpl hosts (the group owner side), both built as BusinessModule2 builds them.
 * The sender has its own storage root, the receiver writes below Robolectric's external storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransferProtocolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Calls receiverCalls = new Calls();
    private final Calls senderCalls = new Calls();
    private FileRepository storage;
    private AppSettings settings;
    private PersisterFacade persister;
    private TransferProtocol receiver;
    private TransferWriter sender;
    private Thread host;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppModule appModule = new AppModule(app);
        storage = appModule.provideStorageManager(app);
        settings = appModule.providePreferences(app);
        RepositoryModule repositories = new RepositoryModule();
        persister = repositories.provideDataPersister(storage,
                repositories.provideContactPersister(storage), repositories.provideCalendarPersister(storage),
                repositories.provideCalendarEventPersister(storage), repositories.provideCallLogPersister(storage),
                repositories.provideSmsPersister(storage), repositories.provideSettingsPersister(storage));
        BusinessModule2 module = new BusinessModule2();
        BackupListener receiverListener = receiverCalls.of(BackupListener.class);
        receiver = module.provideTransferService(receiverListener, storage, settings, persister,
                new DefaultSizeProvider(), new TaskManager(), new MediaPlayerManager(app),
                new FileCleanerImpl(storage, new MediaScanner(app), receiverListener));
        sender = module.provideChunkService(senderCalls.of(BackupListener.class),
                Calls.rootedAt(FileRepository.class, tmp.newFolder("sender")), new DefaultSizeProvider(),
                new TaskManager(), new MediaPlayerManager(app), settings);
        // what ReceiveDataService does on the group owner: host, then report the free space
        host = new Thread(() -> {
            receiver.initiate(null);
            receiver.sendFreeSpace(42L);
        });
        host.start();
    }

    @After
    public void tearDown() throws Exception {
        sender.close();
        receiver.close();
        host.join(5000);
    }

    @Test(timeout = 60000)
    public void infoDataContactAndFileArriveAndArePersisted() throws Exception {
        byte[] picture = new byte[20000];
        new Random(1).nextBytes(picture);
        File pictureFile = new File(tmp.getRoot(), "sender/DCIM/Camera/pic.jpg");
        pictureFile.getParentFile().mkdirs();
        Files.write(pictureFile.toPath(), picture);
        InfoData infoData = new InfoData(Collections.singletonList(new CategoryInfo(Category.Companion.getCONTACTS(),
                Collections.singletonList(new ItemSelection(new ItemInfo(new Item(7, "Ada", 0), 300L), null)))));

        sender.initiate("127.0.0.1");
        sender.writeTransferInfo(Category.Companion.getINFO_DATA(), BackupUtils.INSTANCE.toJsonBytes(infoData));
        sender.writeContact(7L, new Contact(7L, "lookup-7", false), null);
        sender.writeFile(Category.Companion.getIMAGES(), pictureFile);
        sender.markDone();

        receiverCalls.await("onSuspended");
        assertTrue(receiverCalls.has("onBackupStarted"));
        assertEquals(42L, senderCalls.await("onBytesTransferred")[0]);
        CategoryInfo received = settings.getInfoData().getCategoriesInfo().get(0);
        assertEquals(Category.Companion.getCONTACTS(), received.getCategory());
        assertEquals(7, received.getItemsInfoSelection().get(0).getItemInfo().getItem().getId());
        assertEquals(1, persister.getContacts().size());
        assertEquals("lookup-7", persister.getContacts().get(0).getLookupKey());
        // the file lands at the same path relative to the receiver's storage root
        File landed = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/pic.jpg");
        assertArrayEquals(picture, Files.readAllBytes(landed.toPath()));
    }

    @Test(timeout = 60000)
    public void peerWithoutInitTokenIsNotServed() throws Exception {
        try (Socket peer = connect()) {
            OutputStream out = peer.getOutputStream();
            out.write("not-a-sender-xyz".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            host.join(20000);
        }
        // initiate has returned without announcing a transfer, so no read loop was started
        assertFalse(host.isAlive());
        assertFalse(receiverCalls.names(), receiverCalls.has("onBackupStarted"));
    }

    @Test(timeout = 60000)
    public void senderInterruptCancelsReceiverWithoutPersisting() throws Exception {
        sender.initiate("127.0.0.1");
        sender.writeContact(7L, new Contact(7L, "lookup-7", false), null);
        sender.interrupt();

        receiverCalls.await("onFinished");
        assertFalse(receiverCalls.has("onSuspended"));
        assertFalse(storage.getCategoryDirectory(Category.Companion.getCONTACTS()).exists());
    }

    private static Socket connect() throws InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try {
                return new Socket("127.0.0.1", 1155);
            } catch (java.io.IOException e) {
                if (attempt == 50) throw new AssertionError(e);
                Thread.sleep(100);
            }
        }
    }
}
