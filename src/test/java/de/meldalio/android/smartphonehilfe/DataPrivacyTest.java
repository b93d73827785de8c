package de.meldalio.android.smartphonehilfe;

import static de.meldalio.android.smartphonehilfe.AppFlow.app;
import static de.meldalio.android.smartphonehilfe.AppFlow.idle;
import static de.meldalio.android.smartphonehilfe.AppFlow.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.SwitchCompat;

import com.tealium.library.Tealium;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.gui.DataPrivacyActivity;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.gui.StartScreenActivity;
import de.meldalio.android.smartphonehilfe.gui.WebViewActivity;
import de.melverel.diagnostics.utils.io.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The privacy notice that the home screen shows until it is accepted, and the tracking switch
 * of the privacy page; both store the choice and switch the tracking library.
 */
@RunWith(RobolectricTestRunner.class)
public class DataPrivacyTest {

    @After
    public void tearDown() {
        AppFlow.reset();
    }

    @Test
    public void homeShowsThePrivacyNoticeUntilItIsAccepted() {
        PreferenceUtils.writeToPrefs(app(), "has_read_release_notes", "true");
        Robolectric.buildActivity(StartScreenActivity.class).setup();
        idle(App.get().switchToStartScreenAfterMs);
        DiagnosticsActivity home = Robolectric.buildActivity(DiagnosticsActivity.class, nextStarted()).setup().get();
        assertEquals(null, home.findViewById(R.id.lin_diag));
        Intent notice = nextStarted();
        assertEquals(DataPrivacyActivity.class.getName(), notice.getComponent().getClassName());

        // left without accepting: the notice comes again
        shadowOf(home).receiveResult(notice, Activity.RESULT_CANCELED, null);
        idle(300);
        notice = nextStarted();
        assertEquals(DataPrivacyActivity.class.getName(), notice.getComponent().getClassName());

        DataPrivacyActivity privacy = Robolectric.buildActivity(DataPrivacyActivity.class, notice).setup().get();
        // its link leads to the privacy page, where the user switches tracking off
        AppFlow.tapLink(privacy.findViewById(R.id.privacy_text));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
        page.findViewById(R.id.tglTracking).performClick();
        assertFalse(Tealium.isActivated());
        privacy.findViewById(R.id.accept).performClick();
        assertTrue(privacy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(privacy).getResultCode());
        assertTrue(PreferenceUtils.getBooleanPrefs(app(), "data_privacy_seen"));
        assertEquals("true", PreferenceUtils.getPrefs(app(), App.TRACKING_PREFS));
        assertTrue(Tealium.isActivated());

        shadowOf(home).receiveResult(notice, Activity.RESULT_OK, null);
        idle(300);
        assertNotNull(home.findViewById(R.id.lin_diag));
        Tealium.TrackedEvent homeView = Tealium.getTrackedEvents().get(Tealium.getTrackedEvents().size() - 1);
        assertEquals(app().getString(R.string.TEALIUM_TRACK_HOME_SCREEN), homeView.data.get("page_content_id"));
    }

    @Test
    public void privacyPageSwitchStoresTheChoiceAndSwitchesTracking() {
        DiagnosticsActivity home = AppFlow.startHome();
        AppFlow.tapDrawerItem(home, R.id.nav_item_privacy);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
        assertEquals(App.get().sDataPrivacyUrl, shadowOf((WebView) page.findViewById(R.id.webview_help)).getLastLoadedUrl());
        SwitchCompat tracking = page.findViewById(R.id.tglTracking);
        assertTrue(tracking.isChecked());

        tracking.performClick();
        assertEquals("false", PreferenceUtils.getPrefs(app(), App.TRACKING_PREFS));
        assertFalse(Tealium.isActivated());
        assertEquals(View.VISIBLE, page.findViewById(R.id.txt_tracking_off).getVisibility());
        Tealium.clearTrackedEvents();
        App.get().track("home.diagnostics", false);
        assertTrue(Tealium.getTrackedEvents().isEmpty());

        tracking.performClick();
        assertEquals("true", PreferenceUtils.getPrefs(app(), App.TRACKING_PREFS));
        App.get().track("home.diagnostics", false);
        assertEquals("home.diagnostics", Tealium.getTrackedEvents().get(0).data.get("link_id"));
        assertEquals("link", Tealium.getTrackedEvents().get(0).eventType);
    }
}
