package de.meldalio.simpleactivation.sdk;

import static de.meldalio.android.smartphonehilfe.AppFlow.app;
import static de.meldalio.android.smartphonehilfe.AppFlow.idle;
import static de.meldalio.android.smartphonehilfe.AppFlow.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import de.meldalio.android.smartphonehilfe.AppFlow;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity;
import de.meldalio.simpleactivation.sdk.ui.connect.EstablishConnectionActivity;
import de.meldalio.simpleactivation.sdk.ui.entrypoint.EntryPointActivity;
import de.meldalio.simpleactivation.sdk.ui.setup.SetupCommunicationFlowActivity;
import de.meldalio.simpleactivation.sdk.ui.setup.SwitchOldDeviceActivity;
import de.meldalio.simpleactivation.sdk.ui.transfer.SendDataActivity;
import de.meldalio.simpleactivation.sdk.ui.welcome.WelcomeActivity;

import android.app.Application;
import android.content.Context;

import de.meldalio.simpleactivation.sdk.business.BackupListener;
import de.meldalio.simpleactivation.sdk.business.RxEventBus;
import de.meldalio.simpleactivation.sdk.repository.model.EventAppFinished;
import de.meldalio.simpleactivation.sdk.business.account.MediaPlayerManager;
import de.meldalio.simpleactivation.sdk.business.account.TaskManager;
import de.meldalio.simpleactivation.sdk.business.transfer.TransferProtocol;
import de.meldalio.simpleactivation.sdk.di.BusinessModule2;
import de.meldalio.simpleactivation.sdk.di.RepositoryModule;
import de.meldalio.simpleactivation.sdk.network.FileCleanerImpl;
import de.meldalio.simpleactivation.sdk.network.FileRepository;
import de.meldalio.simpleactivation.sdk.network.StorageManagerImpl;
import de.meldalio.simpleactivation.sdk.repository.backup.DefaultSizeProvider;
import de.meldalio.simpleactivation.sdk.repository.calllog.MediaScanner;
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings;
import de.meldalio.simpleactivation.sdk.repository.local.PersisterFacade;
import de.meldalio.simpleactivation.sdk.repository.local.SharedPreferencesStorage;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.meldalio.simpleactivation.sdk.repository.model.Category;
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo;
import de.meldalio.simpleactivation.sdk.ui.transfer.selection.CategoryAdapter;

import java.io.File;
import java.util.List;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Steps through the transfer SDK's screens as a user does, from the home screen's tile, and plays
 * the phone's part: the Wi-Fi Direct broadcasts and the services the screens start.
 */
final class TransferFlow {

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private TransferFlow() {
    }

    /** From the home screen's tile through the entry point and welcome screens to the set-up. */
    static SetupCommunicationFlowActivity openSetup() {
        DiagnosticsActivity home = AppFlow.startHome();
        idle(1100);
        home.findViewById(de.meldalio.android.smartphonehilfe.R.id.lin_transfer).performClick();
        idle(0);
        EntryPointActivity entry = start(EntryPointActivity.class);
        grantRequested(entry);
        entry.findViewById(R.id.transferButton).performClick();
        idle(0);
        WelcomeActivity welcome = start(WelcomeActivity.class);
        welcome.findViewById(R.id.nextButton).performClick();
        idle(0);
        return start(SetupCommunicationFlowActivity.class);
    }

    /** Chooses send or receive, grants what it asks for and goes past the old-device hint. */
    static EstablishConnectionActivity chooseRole(SetupCommunicationFlowActivity setup, int button) {
        setup.findViewById(button).performClick();
        idle(0);
        grantRequested(setup);
        SwitchOldDeviceActivity hint = start(SwitchOldDeviceActivity.class);
        hint.findViewById(R.id.nextButton).performClick();
        idle(0);
        return start(EstablishConnectionActivity.class);
    }

    /**
     * From the tile to the send screen: sends, finds the receiving phone alone in reach and
     * connects to it (the receiving side must be hosting on 127.0.0.1).
     */
    static SendDataActivity connectAsSender() throws Exception {
        chooseRole(openSetup(), R.id.sendButton);
        thisDeviceAvailable();
        peersFound(ShadowWifiP2pPeers.phone("new phone", "02:00:00:00:00:03"));
        groupFormed(false);
        runServices();
        return awaitStart(SendDataActivity.class);
    }

    /**
     * On the data selection, taps the category's row and returns the selection screen it opens;
     * the data selection must be shown.
     */
    static Fragment openCategory(SendDataActivity send, Category category) {
        categoryRow(send, category).performClick();
        idle(0);
        return send.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The category's row on the data selection, scrolled into view. */
    static View categoryRow(SendDataActivity send, Category category) {
        RecyclerView list = send.findViewById(R.id.list);
        List<CategoryInfo> rows = ((CategoryAdapter) list.getAdapter()).getCategories();
        int position = 0;
        while (!rows.get(position).getCategory().equals(category)) position++;
        list.scrollToPosition(position);
        idle(0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Grants the permissions the screen asked for last, as the user does in the system dialog. */
    static ShadowActivity.PermissionsRequest grantRequested(Activity screen) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle(0);
        return request;
    }

    /** Builds the screen the app started last, which must be of the given class. */
    static <T extends Activity> T start(Class<T> screen) {
        Intent next = nextStarted();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        idle(0);
        return activity;
    }

    /** Waits for the app, working on its own threads, to start a screen of the class; builds it. */
    static <T extends Activity> T awaitStart(Class<T> screen) {
        Intent[] next = new Intent[1];
        // (Robolectric also records the permission requests as started screens)
        AppFlow.waitFor(screen.getSimpleName(), () -> (next[0] = nextStarted()) != null && next[0].getComponent() != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next[0]).setup().get();
        idle(0);
        return activity;
    }

    /** This phone's Wi-Fi Direct is ready; the SDK starts looking for peers. */
    static void thisDeviceAvailable() {
        WifiP2pDevice self = ShadowWifiP2pPeers.phone("this phone", "02:00:00:00:00:01");
        app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));
        idle(0);
    }

    /** The phones in reach change to these. */
    static void peersFound(WifiP2pDevice... phones) {
        ShadowWifiP2pPeers.peers.clear();
        ShadowWifiP2pPeers.peers.addAll(java.util.Arrays.asList(phones));
        app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idle(0);
    }

    /** The Wi-Fi Direct group is formed; the other phone is reached on 127.0.0.1. */
    static void groupFormed(boolean groupOwner) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = groupOwner;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network));
        idle(0);
    }

    /** Runs the services the app started, as Android does: one instance per class. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController controller = services.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The service instance Android runs for this class, or null. */
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : type.cast(controller.get());
    }

    /**
     * The other phone's receiving side, in this JVM: TransferControllerImpl as BusinessModule2
     * builds it, with its own settings and storage root, hosting on 127.0.0.1:1155 as the group
     * owner does and then reporting its free space (what ReceiveDataService does).
     */
    static final class ReceivingPhone {
        final Calls calls = new Calls();
        /** The items this phone got, in the order they came. */
        final List<Object> received = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        final AppSettings settings;
        final PersisterFacade persister;
        final TransferProtocol protocol;
        final Thread host;

        ReceivingPhone(File root, long freeSpaceMb) {
            Application app = app();
            settings = new SharedPreferencesStorage(app.getSharedPreferences("receiving.phone", Context.MODE_PRIVATE));
            FileRepository storage = rootedStorage(root);
            RepositoryModule repositories = new RepositoryModule();
            persister = receivedItems(repositories.provideDataPersister(storage,
                    repositories.provideContactPersister(storage), repositories.provideCalendarPersister(storage),
                    repositories.provideCalendarEventPersister(storage), repositories.provideCallLogPersister(storage),
                    repositories.provideSmsPersister(storage), repositories.provideSettingsPersister(storage)));
            BackupListener listener = calls.of(BackupListener.class);
            protocol = new BusinessModule2().provideTransferService(listener, storage, settings, persister,
                    new DefaultSizeProvider(), new TaskManager(), new MediaPlayerManager(app),
                    new FileCleanerImpl(storage, new MediaScanner(app), listener));
            host = new Thread(() -> {
                protocol.initiate(null);
                protocol.sendFreeSpace(freeSpaceMb);
            });
            host.start();
        }

        /**
         * The persister, but the items it is handed are kept in received: the cache the persister
         * classes keep per process is shared with the sending phone in this JVM, which clears it
         * when it is done, so this phone neither caches nor stores them.
         */
        private PersisterFacade receivedItems(PersisterFacade real) {
            return (PersisterFacade) Proxy.newProxyInstance(PersisterFacade.class.getClassLoader(),
                    new Class<?>[] {PersisterFacade.class}, (proxy, method, args) -> {
                        String name = method.getName();
                        if (name.startsWith("add") && !name.equals("addInfoData")) {
                            received.add(args[0]);
                            return null;
                        }
                        if (name.startsWith("persist") || name.equals("restoreAll")) return null;
                        return method.invoke(real, args);
                    });
        }

        void close() throws InterruptedException {
            protocol.close();
            host.join(5000);
        }

        /**
         * The phone's storage, below root instead of the external storage and cache folder this
         * phone uses.
         */
        private static FileRepository rootedStorage(File root) {
            FileRepository real = new StorageManagerImpl(app());
            File cache = new File(root, ".cache");
            cache.mkdirs();
            return (FileRepository) Proxy.newProxyInstance(FileRepository.class.getClassLoader(),
                    new Class<?>[] {FileRepository.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getRootDirectory":
                                return root;
                            case "getCategoryDirectory":
                            case "getDirectoryFor":
                            case "getPagePath":
                                // the phone's own cache folder, named as the real one names it
                                return new File(cache, ((File) method.invoke(real, args)).getName());
                            case "clearCache":
                                for (File file : cache.listFiles()) file.delete();
                                return null;
                            case "getFileInDirectory":
                                File folder = new File(root, (String) args[1]);
                                folder.mkdirs();
                                return new File(folder, (String) args[0]);
                            default:
                                return method.invoke(real, args);
                        }
                    });
        }
    }

    /**
     * Destroys the services (which closes their sockets) and forgets the peers. The bus replays
     * its last finish, cancel or error event to every new subscriber for the life of the process;
     * the tests share one, so a last event that screens only log takes its place.
     */
    static void reset() {
        new RxEventBus().postEvent(new EventAppFinished());
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        ShadowWifiP2pPeers.clear();
        AppFlow.reset();
    }
}
