package de.meldalio.android.thc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import de.meldalio.android.thc.speedtest.THCPingTestCallback;
import de.meldalio.android.thc.speedtest.THCSpeedTest;
import de.meldalio.android.thc.speedtest.THCTransferCallback;
import de.meldalio.android.thc.speedtest.model.ui.THCPingProgress;
import de.meldalio.android.thc.speedtest.model.ui.THCPingTestTHCResult;
import de.meldalio.android.thc.speedtest.model.ui.THCTransferProgress;
import de.meldalio.android.thc.speedtest.model.ui.THCTransferTHCResult;
import de.meldalio.android.thc.storage.repository.SdkDatabase;
import de.meldalio.android.thc.usecase.SDKError;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Preparing the device, waiting on the main looper, the callbacks of a test, and closing the database the SDK keeps.
 */
public final class ThcTestSupport {

    private ThcTestSupport() {
    }

    /**
     * Grants the permissions the SDK checks (and any others given) and lets Wi-Fi scans answer
     * with an empty list, as a device does where Robolectric has none.
     */
    public static void prepareDevice(Application app, String... otherPermissions) {
        List<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE));
        permissions.addAll(Arrays.asList(otherPermissions));
        shadowOf(app).grantPermissions(permissions.toArray(new String[0]));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
    }

    /** Runs the main looper, where the SDK posts its callbacks, until done or the time is up. */
    public static void waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out after " + timeoutMs + " ms");
    }

    /**
     * SdkDatabase keeps its instance in a static field, which outlives the app data of a test:
     * close it so that the next test opens its own database.
     */
    public static void closeDatabase() throws ReflectiveOperationException {
        Field instance = SdkDatabase.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        SdkDatabase database = (SdkDatabase) instance.get(null);
        if (database != null) {
            database.close();
        }
        instance.set(null, null);
    }

    /** Keeps what a ping test reports. */
    static class Ping implements THCPingTestCallback {
        volatile THCPingTestTHCResult result;
        final List<SDKError> errors = new CopyOnWriteArrayList<>();

        @Override
        public void onFinish(THCSpeedTest speedTest, THCPingTestTHCResult result, SDKError error) {
            this.result = result;
        }

        @Override
        public void onProgress(THCSpeedTest speedTest, THCPingProgress progress) {
        }

        @Override
        public void onError(THCSpeedTest speedTest, SDKError error) {
            errors.add(error);
        }

        boolean ended() {
            return result != null || !errors.isEmpty();
        }
    }

    /** Keeps what a transfer test reports. */
    static class Transfer implements THCTransferCallback {
        volatile THCTransferTHCResult result;
        volatile SDKError status;
        final List<SDKError> errors = new CopyOnWriteArrayList<>();

        @Override
        public void onFinish(THCSpeedTest speedTest, THCTransferTHCResult result, SDKError error) {
            this.status = error;
            this.result = result;
        }

        @Override
        public void onProgress(THCSpeedTest speedTest, THCTransferProgress progress) {
        }

        @Override
        public void onError(THCSpeedTest speedTest, SDKError error) {
            errors.add(error);
        }

        boolean ended() {
            return result != null || !errors.isEmpty();
        }
    }
}
