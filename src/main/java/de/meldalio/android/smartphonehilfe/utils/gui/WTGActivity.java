package de.meldalio.android.smartphonehilfe.utils.gui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.fragments.TestSecurityFragment;
import de.meldalio.android.smartphonehilfe.fragments.WebviewDialogFragment;
import de.meldalio.android.smartphonehilfe.fragments.WebviewFragment;
import de.meldalio.android.smartphonehilfe.gui.ContactActivity;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.meldalio.android.smartphonehilfe.gui.MenusInfoActivity;
import de.meldalio.android.smartphonehilfe.gui.TelekomRecommendedAppsActivity;
import de.meldalio.android.smartphonehilfe.gui.WebViewActivity;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.utils.network.NetworkUtils;

import java.util.List;

/**
 * Base class for implementing the ActionBar and NavigationDrawer in app.
 * All activities which show ActionBar and the drawer implement it.
 */
public abstract class WTGActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * A simple interface to indicate if the onBack() press is already handled.
     * The Fragments which implements it will receive it's onBack button callback preceding to the Activity onBack callback
     */
    public interface OnBackPressed {
        /**
         * Called instead of the activity's own back handling when the top fragment implements this
         * interface.
         */
        void onBackButtonPressed();
    }

    protected String TAG = "SPH 3.3";


    public static final String DEEPLINK_SCHEME_360DIALOG = "360sampleapp";
    private static int smallestWidthInDp;

    // Base containers of GUI Elements
    protected Toolbar mToolbar;
    protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    private NavigationView mNavigationView;

    // Result code of App exit
    protected static final int RESULT_EXIT_APP = 911;
    /**
     * Set in onCreate() to the support fragment manager. It is null before that.
     */
    public FragmentManager fragmentManager = null;
    public TestSecurityFragment testSecurityFragment = null;

    /**
     * The about icon is hidden here only if the layout is already set. Otherwise
     * setUpToolbarAboutIcon returns without effect.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The value is static and read only once per process, by the first activity created. Zero
        // means it has not been read yet.
        if (smallestWidthInDp == 0)
            smallestWidthInDp = getResources().getConfiguration().smallestScreenWidthDp;

        fragmentManager = getSupportFragmentManager();

        // Screens narrower than 450 dp are treated as phones and locked to portrait, in either
        // direction as the sensor reports.
        if (smallestWidthInDp < 450) {
            // lock portraits only for phones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // hide the about icon by default
        setUpToolbarAboutIcon(false, false);


    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    /**
     * Activate and initialize the Drawer
     */
    public void setUpActionBar(boolean showDrawerIcon, String title) {

        // The layout must contain toolbar, drawer_layout and navigation_view. initDrawer() passes
        // mDrawerLayout to the toggle and registers it, so a layout without a drawer fails here.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);

        // The toolbar must be the support action bar before the toggle is built around it in
        // initDrawer().
        setSupportActionBar(mToolbar);
        initDrawer();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Setup startup Actionbar
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            drawerToggle.setDrawerIndicatorEnabled(true);

            mToolbar.setPopupTheme(R.style.TelekomActionBar);

            ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(title);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setTitle(title);
        }

        // Set the navigation item listener
        mNavigationView.setNavigationItemSelectedListener(this);


        if (drawerToggle != null) {

            drawerToggle.syncState();

            // Once the drawer indicator is off, the toggle shows the icon from
            // setHomeAsUpIndicator and sends navigation clicks to the listener set below, not to
            // its own drawer handling.
            drawerToggle.setDrawerIndicatorEnabled(false);
            if (!showDrawerIcon) {
                drawerToggle.setHomeAsUpIndicator(getActionBarHomeIcon(R.drawable.arrow_back_highlighted));
                drawerToggle.setToolbarNavigationClickListener(v -> onBackPressed());

                // While the back arrow is shown, the drawer is locked closed, so it cannot be
                // opened by swiping either.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {

                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                drawerToggle.setHomeAsUpIndicator(getActionBarHomeIcon(R.drawable.ic_menu_burger));
                drawerToggle.setToolbarNavigationClickListener(v -> openOrCloseDrawer());

            }

            // syncState() is called again so the indicator and listener just set are applied to
            // the toolbar.
            drawerToggle.syncState();
        }

        // apply customized font
        GUIUtils.applyFontsToViewHierarchy(mNavigationView);
    }


    @SuppressLint("WrongViewCast")
    public void setUpToolbarAboutIcon(boolean show, boolean hasSpecialHandler) {
        // Returns without effect when the current layout has no img_about, for example when called
        // before setContentView().
        if (findViewById(R.id.img_about) == null) {
            return;
        }

        // leave this icon to its special handler
        if (hasSpecialHandler) {
            return;
        }


        // show or hide the help icon
        if (show) {
            findViewById(R.id.img_about).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.img_about).setVisibility(View.GONE);
        }

        ((ImageView) findViewById(R.id.img_about)).setImageResource(R.drawable.ic_help);
        ((View) findViewById(R.id.img_about).getParent()).setOnClickListener(show ? new TopMenuIconListener() : null);
        ((View) findViewById(R.id.img_about).getParent()).setEnabled(show ? true : false);

    }

    public void showCloseButton() {


        if (findViewById(R.id.img_about) == null) {
            return;
        }

        findViewById(R.id.img_about).setVisibility(View.VISIBLE);
        ((View) findViewById(R.id.img_about).getParent()).setEnabled(true);

        ((ImageView) findViewById(R.id.img_about)).setImageResource(R.drawable.ic_close);
        ((View) findViewById(R.id.img_about).getParent()).setOnClickListener(v -> finish());
    }


    /**
     * The app top menu icon listener which opens the help screen
     *
     */
    private class TopMenuIconListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            App.get().track(getString(R.string.TEALIUM_TRACK_HELP_SCREEN), false);
            startActivity(new Intent(WTGActivity.this, MenusInfoActivity.class));
        }
    }

    /**
     * @return the last fragment known to the FragmentManager
     */
    public Fragment getCurrentFragment() {
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list == null || list.size() == 0) {
            return null;
        }
        Fragment fr = list.get(list.size() - 1);
        return fr;
    }

    /**
     * Method which open or closes the drawer
     */
    private void openOrCloseDrawer() {
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        }
    }



    /**
     * Method which creates a scaled drawable for the ActionBar
     */
    private Drawable getActionBarHomeIcon(int iconRID) {
        // The cast assumes a bitmap resource. Any other drawable type throws ClassCastException.
        // The bitmap is scaled to a square of default_toolbar_img_size on each side.
        Bitmap bmp = ((BitmapDrawable) getResources().getDrawable(iconRID)).getBitmap();
        return new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bmp, (int) getResources().getDimension(R.dimen.default_toolbar_img_size), (int) getResources().getDimension(R.dimen.default_toolbar_img_size), true));
    }

    /**
     * Method which setsup the drawer
     */
    private void initDrawer() {

        // Initiate the drawer on the left side
        drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.OK, R.string.CANCEL) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // An offset of 0 means the drawer has fully closed, which is when the options menu
                // is rebuilt. Fonts are reapplied on every slide step.
                if (slideOffset == 0) {
                    invalidateOptionsMenu();
                    GUIUtils.applyFontsToViewHierarchy(mNavigationView);
                } else {
                    GUIUtils.applyFontsToViewHierarchy(mNavigationView);
                }
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };

        mDrawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * A wrapper for subclasses so they do not have to worry using super and
     * disturb the finish() status
     */
    protected void doOnActivityResult(int requestCode, int resultCode, Intent data) {
        // to be implemented by child classes
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // RESULT_EXIT_APP passes down the chain: each WTGActivity that gets it sets the same
        // result and finishes, so every activity started for a result closes in turn.
        // doOnActivityResult never sees this code.
        if (resultCode == RESULT_EXIT_APP) {
            exitApp();
        } else {
            doOnActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Finishes this activity and passes the exit result to the calling one
     */
    protected void exitApp() {
        // The result must be set before finish() so the calling activity receives RESULT_EXIT_APP.
        setResult(RESULT_EXIT_APP);
        finish();
    }


    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations turns off the transition when any WTGActivity finishes.
        overridePendingTransition(0, 0);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // AppCompat hands the menu key to the toolbar's action bar, which would take it before onKeyDown
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN)
            return onKeyDown(event.getKeyCode(), event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // if the activity gives the opportunity to control the HardwareTestProcedure use it
        if (Diagnostics.get() != null && Diagnostics.get().hardwareTestProcedure != null
                && Diagnostics.get().hardwareTestProcedure.onKeyDown(keyCode))
            return true;

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openOrCloseDrawer();
            // The menu key toggles the drawer, but the event is still reported as not handled.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Closes the drawer and handles the selected item after a short delay
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        // The drawer starts closing first and the chosen action runs 300 ms later from a posted
        // runnable, so the new screen does not start while the close is still being set up.
        mDrawerLayout.closeDrawer(GravityCompat.START);

        mDrawerLayout.postDelayed(() -> {

            switch (menuItem.getItemId()) {
                case R.id.nav_item_start:
                    // This activity finishes and DiagnosticsActivity is started in a new task.
                    finish();
                    Intent intent = new Intent(WTGActivity.this, DiagnosticsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case R.id.nav_item_shop_finder:
                    App.get().track(getString(R.string.TEALIUM_TRACK_MENU_SHOPS), false);
                    openUrlInWebview(App.get().sShopFinderUrl);
                    break;
                case R.id.nav_item_recommendations:
                    showOtherApps();
                    App.get().track(getString(R.string.TEALIUM_TRACK_MENU_APPS), false);
                    break;
                case R.id.nav_item_help_community:
                    App.get().track(getString(R.string.TEALIUM_TRACK_HOME_TELEKOM_HILFT), false);
                    openUrlInWebviewDialog(App.get().sTelekomHelpsWebUrl);
                    break;
                case R.id.nav_item_rate_app:
                    App.get().track(getString(R.string.TEALIUM_TRACK_MENU_RATE), false);
                    rateApp();
                    break;
                case R.id.nav_item_feedback:
                    openUrlInWebviewDialog(App.get().sFeedbackWebUrl);
                    break;
                case R.id.nav_item_imprint:
                    openUrlInWebviewDialog(App.get().sImprintWebUrl);
                    break;
                case R.id.nav_item_privacy:
                    startActivity(new Intent(WTGActivity.this, WebViewActivity.class));
                    break;
                case R.id.nav_item_about:
                    startActivity(new Intent(WTGActivity.this, ContactActivity.class));
                    break;
            }
        }, 300);
        return true;
    }

    /**
     * Helper Method which rates the app
     */
    private void rateApp() {
        String rateAppLink = App.get().sRateAppPlayStoreLink;
        Intent intentRateApp = new Intent(Intent.ACTION_VIEW, Uri.parse(rateAppLink));
        // Open the store page, show an error if no app can handle it
        try {
            startActivity(intentRateApp);
        } catch (Exception e) {
            GUIUtils.showPopupError(this, getString(R.string.ERROR_NO_MARKET_APP));
        }
    }

    /**
     * Presents a custom overriden screen for some country variants,
     * by default - shows the Telekom group applications recommendation screen
     */
    protected void showOtherApps() {

        // Diagnostics screens stay open under the recommendations screen. Every other screen is
        // finished first.
        if (!(WTGActivity.this instanceof DiagnosticsFragmentActivity) && !(WTGActivity.this instanceof DiagnosticsActivity)) {
            // finish current activity
            finish();
        }

        if ("normal".equals("macedonia")) {
            // for macedonia we provide as recommended apps most downloaded apps in their google store page
            Intent mkDeveloperMarketIntent = new Intent("android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer&hl=en"));
            try {
                startActivity(mkDeveloperMarketIntent);
            } catch (Exception ex) {
                GUIUtils.showPopupError(this, getString(R.string.ERROR_NO_MARKET_APP));
            }
        } else if ("normal".equals("slovakia")) {
            // for slovakia we provide as recommended apps a web page
            Intent skApsIntent = new Intent("android.intent.action.VIEW",
                    Uri.parse("http://www.shop.example/mobilne-aplikacie"));
            startActivity(skApsIntent);
        } else if ("normal".equals("croatia")) {
            Intent hrApsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appcenter.example"));
            startActivity(hrApsIntent);
        } else {
            Intent otherAppsIntent = new Intent(WTGActivity.this, TelekomRecommendedAppsActivity.class);
            startActivity(otherAppsIntent);
        }
    }

    /**
     * Method which Replace the main HelpsFragment with the given fragment and
     * optionally add the transaction to the backstack of the FragmentManager.
     *
     * @param newFragment    - the new fragment which is shown
     * @param tabletLayout   determines if the tablet frame should be used when present.
     * @param addToBackStack determines if the transaction is added to the backstack.
     */
    public void switchToFragment(Fragment newFragment, boolean tabletLayout, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        int fragment_container_id = getFragmentFrameID(tabletLayout);

        // do the fragment transaction
        if (newFragment.isAdded()) {
            transaction.show(newFragment);
        } else {
            if (findViewById(fragment_container_id) != null) {
                transaction.replace(fragment_container_id, newFragment);
                if (addToBackStack)
                    transaction.addToBackStack("tag");
            }
        }

        // commitAllowingStateLoss so a commit after onSaveInstanceState does not throw
        if (!isFinishing() && getIntent() != null)
            transaction.commitAllowingStateLoss();
    }

    /**
     * Method which return the fragment frame ID where the actual
     * fragment content will go.
     */
    public int getFragmentFrameID(boolean tabletLayout) {
        // Without a tablet frame in the layout, content goes to content_frame, even when
        // tabletLayout is requested.
        if (tabletLayout && findViewById(R.id.tablet_content_frame) != null) {
            return R.id.tablet_content_frame;
        } else {
            return R.id.content_frame;
        }
    }

    /**
     * Method which Check if the target url can be opened.
     *
     * @return true only if network is available, otherwise shows an offline dialog.
     */
    public boolean shouldContinueToUrl() {
        // When offline, an info dialog is shown and the caller must not open the URL.
        if (!NetworkUtils.isOnline(this)) {
            DialogUtils.showDialog1(this, getString(R.string.OFFLINE_TITLE),
                    getString(R.string.INFO_POPUP_NETWORK_DESC),
                    getString(R.string.OK),
                    new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            DialogUtils.dismiss();
                        }
                    }, null, 0);
            return false;
        }

        return true;
    }

    /**
     * Open a url in Webivew dialog.
     */
    public void openUrlInWebviewDialog(String url) {
        if(!shouldContinueToUrl()) {
            return;
        }

        WebviewDialogFragment diaWebview = new WebviewDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("args_url", url);
        diaWebview.setArguments(bundle);
        WebviewDialogFragment.newInstance("");
        diaWebview.show(getSupportFragmentManager(), "");
    }

    /**
     * Open a url in webview.
     */
    public void openUrlInWebview(String url) {
        if(!shouldContinueToUrl()) {
            return;
        }

        // content_frame is made visible even though, with a tablet frame present, the fragment is
        // placed there instead.
        if (findViewById(R.id.content_frame) != null) {
            findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
        }

        WebviewFragment webviewFragment = new WebviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("args_url", url);
        webviewFragment.setArguments(bundle);
        switchToFragment(webviewFragment, true, true);

    }

    /**
     * @deprecated does nothing
     */
    @Deprecated
    @SuppressLint("WrongViewCast")
    public void setUpToolbarCloseIcon() {
    }


    /**
     * Forwards onResume() to the current top fragment
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The top fragment's onResume() runs here in addition to the call it gets from its own
        // lifecycle, so it may run twice per resume.
        if (getCurrentFragment() != null) getCurrentFragment().onResume();
    }

    private boolean isDeeplink(Intent intent) {
        // Only intents whose data URI scheme equals DEEPLINK_SCHEME_360DIALOG count as deeplinks.
        return intent != null
                && intent.getData() != null
                && intent.getData().getScheme().equals(DEEPLINK_SCHEME_360DIALOG);
    }



    /**
     * Lets the current fragment handle back first, otherwise closes the drawer or goes back
     */
    @Override
    public void onBackPressed() {

        // A top fragment implementing OnBackPressed takes over back completely. The drawer is not
        // closed and super is not called.
        if (getCurrentFragment() != null && getCurrentFragment() instanceof OnBackPressed) {
            ((OnBackPressed) getCurrentFragment()).onBackButtonPressed();
        } else if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            // If drawer is open , then we need to close it
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // Drawer is closed, so only call super()
            super.onBackPressed();
        }

    }

    public void dismissAllDialogs(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        if(fragments == null)
            return;

        // Dialogs are dismissed allowing state loss, so this also works after onSaveInstanceState.
        // Child managers are searched recursively, so nested dialogs are closed as well.
        for(Fragment fragment: fragments){
            if(fragment instanceof DialogFragment)
                ((DialogFragment)fragment).dismissAllowingStateLoss();
            if(fragment == null){
                continue;
            }
            FragmentManager childFragmentManager = fragment.getChildFragmentManager();
            if(childFragmentManager != null)
                dismissAllDialogs(childFragmentManager);
        }
    }

}
