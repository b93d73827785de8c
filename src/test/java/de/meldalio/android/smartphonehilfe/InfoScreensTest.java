package de.meldalio.android.smartphonehilfe;

import static de.meldalio.android.smartphonehilfe.AppFlow.app;
import static de.meldalio.android.smartphonehilfe.AppFlow.idle;
import static de.meldalio.android.smartphonehilfe.AppFlow.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.sun.net.httpserver.HttpServer;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.gui.ContactActivity;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.meldalio.android.smartphonehilfe.gui.MenusInfoActivity;
import de.meldalio.android.smartphonehilfe.gui.TelekomRecommendedAppsActivity;
import de.meldalio.android.smartphonehilfe.gui.WhatIsBeingTestedActivity;
import de.meldalio.android.smartphonehilfe.server.RecommendedAppsServer;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.AnimatedExpandableListView;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.utils.io.PreferenceUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The info screens: help list, about (7 taps toggle the log option), what is being tested,
 * and the recommended apps, downloaded or, when the download fails, from raw/recommended_apps.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private RecommendedAppsServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
        AppFlow.reset();
    }

    @Test
    public void helpListExpandsAGroupToItsText() {
        DiagnosticsActivity home = AppFlow.startHome();
        // the help icon returns to the toolbar when a page shown over the tiles is closed
        home.findViewById(R.id.lin_handyhilfe).performClick();
        idle(0);
        home.onBackPressed();
        idle(0);
        ((View) home.findViewById(R.id.img_about).getParent()).performClick();
        MenusInfoActivity help = Robolectric.buildActivity(MenusInfoActivity.class, nextStarted()).setup().get();
        AnimatedExpandableListView list = help.findViewById(R.id.list_more_infos);
        shadowOf(list).populateItems();
        // from API 28 without the data transfer group
        assertEquals(Arrays.asList(str(R.string.HOME_DIAGNOSTICS_TITLE), str(R.string.HOME_HANDY_HILFE_TITLE),
                str(R.string.HOME_BUYBACK_TITLE), str(R.string.HOME_REPAIR_TITLE), str(R.string.HOME_SECURITY_TITLE)), rowTexts(list));

        list.getChildAt(2).findViewById(R.id.txt_test_item_title).performClick();
        idle(1000);
        shadowOf(list).populateItems();
        assertTrue(list.isGroupExpanded(2));
        assertEquals(str(R.string.MORE_INFO_HANDYANKAUF), rowTexts(list).get(3));

        list.getChildAt(2).findViewById(R.id.txt_test_item_title).performClick();
        idle(1000);
        assertFalse(list.isGroupExpanded(2));
    }

    @Test
    public void aboutSevenQuickTapsToggleTheLogAttachment() {
        DiagnosticsActivity home = AppFlow.startHome();
        AppFlow.tapDrawerItem(home, R.id.nav_item_about);
        ContactActivity about = Robolectric.buildActivity(ContactActivity.class, nextStarted()).setup().get();
        View screen = about.findViewById(R.id.contact_layout);
        assertTrue(((TextView) about.findViewById(R.id.txt_app_version)).getText().toString().contains("3.4 DE"));

        // without storage permission the taps ask for it
        tap(screen, 7);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(about).getLastRequestedPermission().requestedPermissions);
        assertEquals("", PreferenceUtils.getPrefs(about, "canSndLgAttachment"));

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pause();
        tap(screen, 6);
        assertEquals("", PreferenceUtils.getPrefs(about, "canSndLgAttachment"));
        tap(screen, 1);
        assertEquals("true", PreferenceUtils.getPrefs(about, "canSndLgAttachment"));
        assertTrue(Diagnostics.logToSD);
        assertEquals("Attaching log file: true", ShadowToast.getTextOfLatestToast());

        pause();
        tap(screen, 7);
        assertEquals("", PreferenceUtils.getPrefs(about, "canSndLgAttachment"));
        assertFalse(Diagnostics.logToSD);
    }

    @Test
    public void whatIsBeingTestedListsTheItemsOfTheGroup() {
        DiagnosticsActivity home = AppFlow.startHome();
        home.findViewById(R.id.lin_diag).performClick();
        DiagnosticsFragmentActivity diagnostics = Robolectric.buildActivity(DiagnosticsFragmentActivity.class, nextStarted()).setup().get();
        diagnostics.findViewById(R.id.lin_diag_network).performClick();
        idle(500);
        AppFlow.tapLink(diagnostics.findViewById(R.id.txt_find_last_results));

        WhatIsBeingTestedActivity page = Robolectric.buildActivity(WhatIsBeingTestedActivity.class, nextStarted()).setup().get();
        idle(0);
        assertEquals(str(R.string.WHAT_IS_BEING_TESTED_NETWORK),
                ((TextView) page.findViewById(R.id.txt_what_is_being_tested)).getText().toString());
    }

    @Test
    public void recommendedAppsShowTheDownloadedListSplitByInstalled() throws Exception {
        server = new RecommendedAppsServer()
                .addApp("Wetter", "Vorhersage für Ihren Ort", "de.example.wetter", "Das Wetter der nächsten Tage.")
                .addApp("Notizen", "Schnell notiert", "de.example.notizen", "Notizen, Listen und Erinnerungen.")
                .start();
        App.get().sRecommendedAppsWebUrl = server.getPageUrl();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "de.example.notizen";
        shadowOf(app().getPackageManager()).installPackage(installed);

        TelekomRecommendedAppsActivity apps = openRecommendedApps();
        AppFlow.waitFor("the downloaded list", () -> titles(apps, R.id.list_recommended_apps_notyet).contains("Wetter"));
        assertEquals(Arrays.asList("Wetter"), titles(apps, R.id.list_recommended_apps_notyet));
        assertEquals(Arrays.asList("Notizen"), titles(apps, R.id.list_recommended_apps_done));
        assertTrue(new File(apps.getFilesDir(), "recommended_apps_downloaded.xht").length() > 0);

        // an app not yet installed opens its store page
        ((ViewGroup) apps.findViewById(R.id.list_recommended_apps_notyet)).getChildAt(0).performClick();
        assertEquals("market://details?id=de.example.wetter", nextStarted().getDataString());
    }

    @Test
    public void recommendedAppsFallBackToTheListShippedWithTheAppWhenTheDownloadFails() throws Exception {
        server = new RecommendedAppsServer().addApp("Wetter", "Vorhersage", "de.example.wetter", "Das Wetter.").start();
        server.setListAvailable(false);
        App.get().sRecommendedAppsWebUrl = server.getPageUrl();

        TelekomRecommendedAppsActivity apps = openRecommendedApps();
        AppFlow.waitFor("the list request", () -> server.getListRequests() > 0);
        AppFlow.waitFor("the end of the download", () -> !isLoadingShown(apps));
        assertEquals(Arrays.asList("Kundencenter", "Cloud-Speicher", "E-Mail", "Sicherheitspaket"),
                titles(apps, R.id.list_recommended_apps_notyet));
    }

    @Test
    public void skippingTheDownloadOfAMalformedListLinkShowsTheListShippedWithTheApp() throws Exception {
        // the page names its list by a link without a scheme
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<script>var target = 'catalogue.xht';</script>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            App.get().sRecommendedAppsWebUrl = "http://127.0.0.1:" + page.getAddress().getPort() + "/apps.htm";
            TelekomRecommendedAppsActivity apps = openRecommendedApps();
            AppFlow.waitFor("the loading popup", () -> isLoadingShown(apps));

            AppFlow.tapDialogButton(DialogAction.POSITIVE);
            assertEquals(Arrays.asList("Kundencenter", "Cloud-Speicher", "E-Mail", "Sicherheitspaket"),
                    titles(apps, R.id.list_recommended_apps_notyet));
        } finally {
            page.stop(0);
        }
    }

    private TelekomRecommendedAppsActivity openRecommendedApps() {
        DiagnosticsActivity home = AppFlow.startHome();
        AppFlow.tapDrawerItem(home, R.id.nav_item_recommendations);
        return Robolectric.buildActivity(TelekomRecommendedAppsActivity.class, nextStarted()).setup().get();
    }

    private static List<String> titles(TelekomRecommendedAppsActivity apps, int listId) {
        List<String> titles = new ArrayList<>();
        LinearLayout list = apps.findViewById(listId);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_app_title)).getText().toString());
        }
        return titles;
    }

    /** Whether the "please wait" dialog of the download is shown. */
    private static boolean isLoadingShown(TelekomRecommendedAppsActivity apps) {
        for (Fragment fragment : apps.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogUtils.GenericDialogFragment
                    && str(R.string.TELEKOM_RECOMMENDED_APPS_LOADING).equals(fragment.getArguments().getString("desc"))) {
                return true;
            }
        }
        return false;
    }

    private static List<String> rowTexts(AnimatedExpandableListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_test_item_title)).getText().toString());
        }
        return texts;
    }

    /** More than a second without a tap (the about screen reads the wall clock). */
    private static void pause() {
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Quick taps, 200 ms apart. */
    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
            idle(200);
        }
    }

    private static String str(int id) {
        return app().getString(id);
    }
}
