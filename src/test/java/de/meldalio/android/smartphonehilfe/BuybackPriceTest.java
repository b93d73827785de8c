package de.meldalio.android.smartphonehilfe;

import static de.meldalio.android.smartphonehilfe.AppFlow.app;
import static de.meldalio.android.smartphonehilfe.AppFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.fragments.WebviewDialogFragment;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.server.BuybackPriceServer;
import de.meldalio.android.smartphonehilfe.utils.io.TeqCycleRequest;
import de.melverel.diagnostics.utils.io.PreferenceUtils;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The home screen asks the price service what the phone is worth (at most once a week),
 * stores price and link, and the buyback tile shows the price.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BuybackPriceTest.ShadowTacTelephonyManager.class)
public class BuybackPriceTest {

    private static final String TAC = "35123456";

    /** Robolectric's TelephonyManager has no type allocation code; this one has the device's. */
    @Implements(TelephonyManager.class)
    public static class ShadowTacTelephonyManager extends ShadowTelephonyManager {
        @Implementation
        protected String getTypeAllocationCode() {
            return TAC;
        }
    }

    private BuybackPriceServer server;

    @Before
    public void setUp() throws Exception {
        server = new BuybackPriceServer("TEQCYCLE_API_KEY").start();
        App.get().sBuybackPriceApiUrl = server.getBaseUrl();
    }

    @After
    public void tearDown() {
        server.close();
        AppFlow.reset();
    }

    @Test
    public void homeAsksThePriceShowsItOnTheTileAndTheTileOpensTheOffer() {
        server.setPrice(TAC, 120);
        DiagnosticsActivity home = AppFlow.startHome();
        String priceText = app().getString(R.string.HANDYANKAUF_DESC_PRICE).replace("0", "120");
        AppFlow.waitFor("the price on the tile", () -> priceText.equals(tileText(home)));

        List<String> queries = server.getPriceQueries();
        assertEquals(1, queries.size());
        assertTrue(queries.get(0), queries.get(0).startsWith("key=TEQCYCLE_API_KEY&tac=" + TAC + "0000000&memory="));
        assertEquals("120", PreferenceUtils.getPrefs(app(), "prefs_handyankauf_price"));
        String offer = PreferenceUtils.getPrefs(app(), "prefs_handyankauf_link");
        assertTrue(offer, offer.startsWith(server.getBaseUrl() + "offer?tac=" + TAC + "0000000&memory="));

        home.findViewById(R.id.lin_handyankauf).performClick();
        idle(0);
        assertEquals(app().getString(R.string.HANDYANKAUF_DIALOG_DESC), AppFlow.dialogText());
        AppFlow.tapDialogButton(DialogAction.POSITIVE);
        assertEquals(offer, lastWebDialogUrl(home));
    }

    @Test
    public void noPriceForTheDeviceKeepsTheTileAndLeadsToTheGeneralPageAndTheNextAskIsAWeekLater() throws Exception {
        DiagnosticsActivity home = AppFlow.startHome();
        AppFlow.waitFor("the answer", () -> App.get().sBuybackWebUrl.equals(PreferenceUtils.getPrefs(app(), "prefs_handyankauf_link")));
        assertEquals("0", PreferenceUtils.getPrefs(app(), "prefs_handyankauf_price"));
        assertEquals(app().getString(R.string.HANDYANKAUF_DESC), tileText(home));
        // the next start reads the stored price: still no price on the tile
        assertEquals(app().getString(R.string.HANDYANKAUF_DESC), tileText(AppFlow.startHome()));

        // within the week it does not ask again
        new TeqCycleRequest().checkPrice();
        Thread.sleep(300);
        assertEquals(1, server.getPriceQueries().size());
        // a week after the last request it does
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        PreferenceUtils.writeToPrefs(app(), TeqCycleRequest.PREV_TEQCYCLE_REQUEST_KEY, "" + eightDaysAgo);
        new TeqCycleRequest().checkPrice();
        AppFlow.waitFor("the second request", () -> server.getPriceQueries().size() == 2);
    }

    @Test
    public void aRefusedRequestStoresNothing() throws Exception {
        server.close();
        server = new BuybackPriceServer("ANOTHER_KEY").start();
        server.setPrice(TAC, 120);
        App.get().sBuybackPriceApiUrl = server.getBaseUrl();

        DiagnosticsActivity home = AppFlow.startHome();
        AppFlow.waitFor("the request", () -> server.getPriceQueries().size() == 1);
        Thread.sleep(300);
        idle(0);
        assertEquals("", PreferenceUtils.getPrefs(app(), "prefs_handyankauf_price"));
        assertEquals("", PreferenceUtils.getPrefs(app(), "prefs_handyankauf_link"));
        assertEquals(app().getString(R.string.HANDYANKAUF_DESC), tileText(home));
    }

    private static String tileText(DiagnosticsActivity home) {
        return ((TextView) home.findViewById(R.id.txtGridHandyAnkaufDesc)).getText().toString();
    }

    private static String lastWebDialogUrl(DiagnosticsActivity home) {
        String url = null;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WebviewDialogFragment) {
                url = fragment.getArguments().getString("args_url");
            }
        }
        return url;
    }
}
