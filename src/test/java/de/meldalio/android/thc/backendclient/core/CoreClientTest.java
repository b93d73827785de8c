package de.meldalio.android.thc.backendclient.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.meldalio.android.thc.backendclient.core.storage.CoreDataRepository;
import de.meldalio.android.thc.server.ThcBackendServer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Registration and the JWT handling of uploads, against the local backend through CoreClient's
 * base-URL constructor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreClientTest {

    private ThcBackendServer backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = new ThcBackendServer("client", "secret").start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void unknownClientDataIsRefused() throws Exception {
        CompletableFuture<Throwable> error = new CompletableFuture<>();
        CoreClient client = new CoreClient(app, "app-id", backend.getBaseUrl(), new CoreClient.RegisterCallback() {
            @Override
            public void onSuccess() {
                error.complete(null);
            }

            @Override
            public void onError(Throwable throwable) {
                error.complete(throwable);
            }
        });

        client.init("client", "wrong");

        assertEquals("empty body for register by clientdata", error.get(5, TimeUnit.SECONDS).getMessage());
        assertEquals("", client.getCachedJwtToken());
    }

    @Test
    public void anUploadWithATokenTheBackendRejectsRegistersAgainAndIsSent() throws Exception {
        String foreignToken;
        try (ThcBackendServer other = new ThcBackendServer("client", "secret")) {
            foreignToken = other.issueToken();
        }
        new CoreDataRepository(app).storeJwtToken(foreignToken);
        CoreClient client = new CoreClient(app, "app-id", backend.getBaseUrl(), null);
        // the stored token has not expired, so init keeps it and registers nothing yet
        client.init("client", "secret");

        boolean sent = client.sendMeasurementData("{\"id\":\"m1\"}").timeout(10, TimeUnit.SECONDS).blockingFirst();

        assertTrue(sent);
        assertEquals("[{\"id\":\"m1\"}]", backend.getMeasurements().toString().replace(" ", ""));
        assertTrue(!client.getCachedJwtToken().equals(foreignToken));
    }
}
