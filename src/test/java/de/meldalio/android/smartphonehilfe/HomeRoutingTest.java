package de.meldalio.android.smartphonehilfe;

import static de.meldalio.android.smartphonehilfe.AppFlow.app;
import static de.meldalio.android.smartphonehilfe.AppFlow.idle;
import static de.meldalio.android.smartphonehilfe.AppFlow.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.fragments.WebviewDialogFragment;
import de.meldalio.android.smartphonehilfe.fragments.WebviewFragment;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home tiles and the navigation drawer open what the code names; web pages need a
 * network.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeRoutingTest {

    @After
    public void tearDown() {
        AppFlow.reset();
    }

    @Test
    public void tilesAndDrawerItemsOpenTheirScreensAndPages() {
        App app = App.get();
        DiagnosticsActivity home = AppFlow.startHome();

        assertEquals("screen DiagnosticsFragmentActivity", route(home, () -> tap(home, R.id.lin_diag)));
        assertEquals("page " + app.sHandyHilfeWebUrl, route(home, () -> tap(home, R.id.lin_handyhilfe)));
        home.onBackPressed();
        // no buyback price known yet: the general buyback page
        assertEquals("dialog " + app.sBuybackWebUrl, route(home, () -> tap(home, R.id.lin_handyankauf)));
        assertEquals("dialog " + app.sHandyRepairWebUrl, route(home, () -> tap(home, R.id.lin_handyreparatur)));
        assertEquals("dialog " + app.sTelekomHelpsWebUrl, route(home, () -> tap(home, R.id.lin_community)));
        // from API 28 the community tile takes the data transfer tile's place; the latter still
        // leads into the transfer SDK
        assertEquals(View.GONE, home.findViewById(R.id.lin_transfer).getVisibility());
        assertEquals("screen EntryPointActivity", route(home, () -> tap(home, R.id.lin_transfer)));
        assertEquals("fragment TestSecurityGroupsFragment", route(home, () -> tap(home, R.id.lin_datasecurity)));
        home.getSupportFragmentManager().popBackStackImmediate();

        assertEquals("page " + app.sShopFinderUrl, route(home, () -> AppFlow.tapDrawerItem(home, R.id.nav_item_shop_finder)));
        home.onBackPressed();
        assertEquals("screen TelekomRecommendedAppsActivity", route(home, () -> AppFlow.tapDrawerItem(home, R.id.nav_item_recommendations)));
        assertEquals("dialog " + app.sTelekomHelpsWebUrl, route(home, () -> AppFlow.tapDrawerItem(home, R.id.nav_item_help_community)));
        assertEquals("view " + app.sRateAppPlayStoreLink, route(home, () -> AppFlow.tapDrawerItem(home, R.id.nav_item_rate_app)));
        assertEquals("dialog " + app.sFeedbackWebUrl, route(home, () -> AppFlow.tapDrawerItem(home, R.id.nav_item_feedback)));
        assertEquals("dialog " + app.sImprintWebUrl, route(home, () -> AppFlow.tapDrawerItem(home, R.id.nav_item_imprint)));
        assertEquals("screen WebViewActivity", route(home, () -> AppFlow.tapDrawerItem(home, R.id.nav_item_privacy)));
        assertEquals("screen ContactActivity", route(home, () -> AppFlow.tapDrawerItem(home, R.id.nav_item_about)));
        assertEquals("screen DiagnosticsActivity", route(home, () -> AppFlow.tapDrawerItem(home, R.id.nav_item_start)));
        assertTrue(home.isFinishing());
    }

    @Test
    public void offlineAPageTileShowsTheOfflineNoticeInstead() {
        DiagnosticsActivity home = AppFlow.startHome();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertEquals("fragment GenericDialogFragment", route(home, () -> tap(home, R.id.lin_handyreparatur)));
        assertEquals(app().getString(R.string.INFO_POPUP_NETWORK_DESC), AppFlow.dialogText());
    }

    private static void tap(DiagnosticsActivity home, int tileId) {
        home.findViewById(tileId).performClick();
        idle(0);
    }

    /**
     * What the action opened: "screen <activity>", "view <uri>" (an outside app), "page <url>"
     * (WebviewFragment), "dialog <url>" (WebviewDialogFragment) or "fragment <class>".
     */
    private static String route(DiagnosticsActivity home, Runnable action) {
        List<Fragment> before = home.getSupportFragmentManager().getFragments();
        action.run();
        Intent started = nextStarted();
        if (started != null) {
            return started.getComponent() != null
                    ? "screen " + started.getComponent().getShortClassName().replaceAll(".*\\.", "")
                    : "view " + started.getDataString();
        }
        List<Fragment> after = home.getSupportFragmentManager().getFragments();
        for (Fragment fragment : after) {
            if (!before.contains(fragment)) {
                if (fragment instanceof WebviewFragment) {
                    return "page " + fragment.getArguments().getString("args_url");
                }
                if (fragment instanceof WebviewDialogFragment) {
                    return "dialog " + fragment.getArguments().getString("args_url");
                }
                return "fragment " + fragment.getClass().getSimpleName();
            }
        }
        return "nothing";
    }
}
