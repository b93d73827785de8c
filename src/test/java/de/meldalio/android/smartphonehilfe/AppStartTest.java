package de.meldalio.android.smartphonehilfe;

import static de.meldalio.android.smartphonehilfe.AppFlow.app;
import static de.meldalio.android.smartphonehilfe.AppFlow.idle;
import static de.meldalio.android.smartphonehilfe.AppFlow.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.tealium.library.Tealium;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.gui.IntroNewsActivity;
import de.meldalio.android.smartphonehilfe.gui.StartScreenActivity;
import de.meldalio.simpleactivation.sdk.SdkApplication;
import de.melverel.diagnostics.utils.io.PreferenceUtils;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts (App.onCreate), the splash opens the intro on the first run and the home
 * screen after it; airplane mode holds the start until it is switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        AppFlow.reset();
    }

    @Test
    public void appStartsAndTheSplashOpensTheIntroOnTheFirstRunAndHomeAfterIt() {
        App app = App.get();
        assertSame(app(), app);
        assertEquals("3.4 DE", app.sVersionName);
        assertEquals(app.getString(R.string.VERSION) + " 3.4 DE", app.sAppVersionOrBuildDate);
        assertNotNull(app.fontCommon);
        assertNotNull(app.fontHeader);
        // first launch: tracking is on and stored so
        assertTrue(Tealium.isActivated());
        assertEquals("true", PreferenceUtils.getPrefs(app, App.TRACKING_PREFS));
        assertNotNull(SdkApplication.AppInitializer.get());
        // the transfer SDK's tracking events reach the tracking library
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("SA_TRACK_EVENT")
                .putExtra("SA_TRACK_ID", "sa.welcome").putExtra("SA_TRACK_IS_VIEW", true));
        idle(0);
        Tealium.TrackedEvent sdkEvent = lastEvent();
        assertEquals("view", sdkEvent.eventType);
        assertEquals("sa.welcome", sdkEvent.data.get("page_content_id"));
        assertEquals(app.getPackageName(), sdkEvent.data.get("app_package_id"));

        StartScreenActivity splash = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        assertNotNull(splash.findViewById(R.id.txt_app_title));
        assertEquals(app.getString(R.string.TEALIUM_TRACK_SPLASH), lastEvent().data.get("page_content_id"));
        idle(app.switchToStartScreenAfterMs - 100);
        assertNull(nextStarted());
        idle(100);
        assertTrue(splash.isFinishing());
        Intent intro = nextStarted();
        assertEquals(IntroNewsActivity.class.getName(), intro.getComponent().getClassName());

        Robolectric.buildActivity(IntroNewsActivity.class, intro).setup().get()
                .findViewById(R.id.img_tutorial_close).performClick();
        assertEquals(DiagnosticsActivity.class.getName(), nextStarted().getComponent().getClassName());

        // the next start goes to the home screen
        Robolectric.buildActivity(StartScreenActivity.class).setup();
        idle(app.switchToStartScreenAfterMs);
        assertEquals(DiagnosticsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void airplaneModeHoldsTheStartUntilItIsSwitchedOffInTheSettings() throws Exception {
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // the device's settings app has the airplane-mode screen
        ComponentName settingsScreen = new ComponentName("com.android.settings", "com.android.settings.AirplaneModeSettings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        PackageManager pm = app().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(settingsScreen);
        shadowOf(pm).addIntentFilterForActivity(settingsScreen, filter);

        StartScreenActivity splash = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        assertEquals(app().getString(R.string.ERROR_AIRPLANE_MODE_ACTIVE), AppFlow.dialogText());
        idle(App.get().switchToStartScreenAfterMs);
        assertNull(nextStarted());
        assertFalse(splash.isFinishing());

        AppFlow.tapDialogButton(DialogAction.POSITIVE);
        Intent toSettings = nextStarted();
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, toSettings.getAction());
        // the user switches airplane mode off there and comes back
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        shadowOf(splash).receiveResult(toSettings, Activity.RESULT_CANCELED, null);
        idle(App.get().switchToStartScreenAfterMs);
        assertEquals(IntroNewsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static Tealium.TrackedEvent lastEvent() {
        List<Tealium.TrackedEvent> events = Tealium.getTrackedEvents();
        return events.get(events.size() - 1);
    }
}
