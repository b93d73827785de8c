package de.meldalio.simpleactivation.sdk;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.meldalio.simpleactivation.sdk.business.transfer.TransferControllerImpl;
import de.meldalio.simpleactivation.sdk.business.transfer.service.ReceiveDataService;
import de.meldalio.simpleactivation.sdk.network.StorageManagerImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import timber.log.Timber;

/**
 * SimpleActivation.init builds the graph; a service created the way Android creates it injects
 * itself from the graph and gets the graph's scoped objects. (ReceiveDataService: the services
 * whose graph reaches WallpaperManager cannot be created on SDK 35 with Robolectric 4.18.1, whose
 * ShadowWallpaperManager names an API 36 class.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleActivationGraphTest {

    @After
    public void tearDown() {
        Timber.uprootAll();
    }

    @Test
    public void initBuildsTheGraphThatServicesInjectFrom() {
        SimpleActivation.init(RuntimeEnvironment.getApplication());

        ReceiveDataService service = Robolectric.buildService(ReceiveDataService.class).create().get();
        ReceiveDataService another = Robolectric.buildService(ReceiveDataService.class).create().get();

        assertTrue(service.readProtocol instanceof TransferControllerImpl);
        assertTrue(service.storageManager instanceof StorageManagerImpl);
        // scoped: every service of the graph gets the same protocol and storage
        assertSame(service.readProtocol, another.readProtocol);
        assertSame(service.storageManager, another.storageManager);
        assertSame(service.notificationBuilder, another.notificationBuilder);
    }
}
