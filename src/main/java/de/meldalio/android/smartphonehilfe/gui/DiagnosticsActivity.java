/*
 * Home screen of the app. It shows a grid of menu tiles that open the diagnostics screens, web
 * pages, the data transfer entry point or the security test fragment. The screen is built only
 * after a data privacy screen has been seen, and that privacy screen is relaunched until a stored
 * flag says so. Once built, it listens on local broadcasts for buyback price results and for
 * Diagnostics messages, and turns those messages into dialogs whose answers go back to
 * Diagnostics. The phone state permission is asked for through dialogs and 500 ms polling loops on
 * the main looper; once it is granted, a price request is sent whose result comes back through the
 * same receiver.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.fragments.TestSecurityGroupsFragment;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.meldalio.android.smartphonehilfe.utils.io.TeqCycleRequest;
import de.meldalio.simpleactivation.sdk.ui.entrypoint.EntryPointActivity;
import de.melverel.diagnostics.engine.DiagMessage;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.Test;
import de.melverel.diagnostics.utils.io.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DiagnosticsActivity extends WTGActivity {
    /**
     * Request code for the phone state permission request made from the start screen dialog.
     */
    private int REQ_CODE_READ_PHONE_STATE_PERMISSION = 4355;
    /**
     * Request code for DataPrivacyActivity, matched in onActivityResult to run init again.
     */
    private int DATA_PRIVACY_ACTIVITY = 1903;

    @Override
    public void onCreate(Bundle bundle) {
        // Fade transition is set before super.onCreate, so the screen fades in.
        overridePendingTransition(R.anim.fade, R.anim.fade);
        super.onCreate(bundle);
        init();
    }

    /**
     * Gate for the whole screen. With the data_privacy_seen flag set it builds the home screen;
     * otherwise it starts DataPrivacyActivity for a result. Without the flag no layout is set and
     * no receiver is registered.
     */
    private void init() {
        if (PreferenceUtils.getBooleanPrefs(this, "data_privacy_seen")) {
            initDiagnosticsActivity();
        } else {
            startActivityForResult(new Intent(this, DataPrivacyActivity.class), DATA_PRIVACY_ACTIVITY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DATA_PRIVACY_ACTIVITY) {
            // Any result from the privacy screen, whatever its resultCode, runs init again after
            // 300 ms. If the flag is still not set, the privacy screen opens again, so the home
            // screen cannot be reached without it.
            new Handler().postDelayed(this::init, 300);
        }
    }

    /**
     * We init our activity only if the data privacy activity has been seen.
     */
    private void initDiagnosticsActivity() {
        setContentView(R.layout.activity_diagnostics);
        setUpActionBar(true, getString(R.string.app_name));

        // Every tile gets a listener with the same target class. The listener switches on the
        // clicked view's id, and only the diagnostics tile uses that class.
        findViewById(R.id.lin_diag).setOnClickListener(new MenuClickListener(DiagnosticsFragmentActivity.class));
        findViewById(R.id.lin_handyhilfe).setOnClickListener(new MenuClickListener(DiagnosticsFragmentActivity.class));
        findViewById(R.id.lin_handyankauf).setOnClickListener(new MenuClickListener(DiagnosticsFragmentActivity.class));
        findViewById(R.id.lin_handyreparatur).setOnClickListener(new MenuClickListener(DiagnosticsFragmentActivity.class));
        findViewById(R.id.lin_datasecurity).setOnClickListener(new MenuClickListener(DiagnosticsFragmentActivity.class));
        findViewById(R.id.lin_community).setOnClickListener(new MenuClickListener(DiagnosticsFragmentActivity.class));
        findViewById(R.id.lin_transfer).setOnClickListener(new MenuClickListener(DiagnosticsFragmentActivity.class));

        // From api 28 on the "transfer"-button is replaced with the "community"-button
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            findViewById(R.id.lin_community).setVisibility(View.VISIBLE);
            findViewById(R.id.lin_transfer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lin_community).setVisibility(View.GONE);
            findViewById(R.id.lin_transfer).setVisibility(View.VISIBLE);
        }

        //Intent filter for the buyback price result and for messages from the diagnostics sdk
        IntentFilter filter = new IntentFilter();
        filter.addAction("intent_handyankauf_result");
        filter.addAction("diag_message");
        // Registered here rather than in onCreate, so the receiver exists only once the privacy
        // gate has passed; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(DiagnosticsActivity.this).registerReceiver(
                broadcastReceiver,
                filter);

        App.get().track(getString(R.string.TEALIUM_TRACK_HOME_SCREEN), true);

        // Ask for the phone state permission if it can still be requested and is not granted yet
        if (isCapableForPhonePermission() &&
            checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Tracked only when the permission dialog is about to be shown.
            App.get().track(getString(R.string.TEALIUM_TRACK_HOME_PERMISSIONS), true);

            DialogUtils.showDialog2(this,
                    getString(R.string.IMPORTANT_NOTE),
                    getString(R.string.START_SCREEN_PERMS_DIALOG),
                    getString(R.string.CONFIRM),
                    getString(R.string.TO_CANCEL),
                    0,
                    new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);

                            App.get().track(getString(R.string.TEALIUM_TRACK_HOME_PERMISSIONS_ACCEPT), false);

                            //Polls every 500 ms until the permission is granted, then requests the price
                            final Handler handlerSIM = new Handler(Looper.getMainLooper());
                            // Posts itself again every 500 ms while the permission is missing,
                            // with no limit on tries. It stops once the permission is granted, at
                            // once below API 23 (where operatorNull stays false), or when the
                            // activity is finishing.
                            final Runnable retryRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    boolean operatorNull = false;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                        operatorNull = (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED);
                                    }
                                    if (operatorNull) {
                                        handlerSIM.postDelayed(this, 500);
                                    } else {
                                        //Requests the buyback price
                                        new TeqCycleRequest().checkPrice();
                                        // Removes any other pending run of this runnable, so this
                                        // loop requests the price once.
                                        handlerSIM.removeCallbacks(this);
                                    }
                                }
                            };

                            List<String> permsToAccept = new ArrayList<>();
                            //Find out what permissions still need to be accepted
                            if (getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                                permsToAccept.add(Manifest.permission.READ_PHONE_STATE);
                            }
                            String[] newPermissionArray = new String[permsToAccept.size()];
                            if (newPermissionArray.length > 0 && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // The result of the system dialog arrives in
                                // onRequestPermissionsResult. Polling starts either way, so a
                                // grant is picked up within about 500 ms.
                                requestPermissions(permsToAccept.toArray(newPermissionArray), REQ_CODE_READ_PHONE_STATE_PERMISSION);
                            }
                            handlerSIM.postDelayed(retryRunnable, 500);
                            // Closes the app's own popup once the request has been started.
                            GUIUtils.dismissPopup();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);

                            App.get().track(getString(R.string.TEALIUM_TRACK_HOME_PERMISSIONS_DECLINE), false);

                            // Diagnostics.get() may return null, and the resume is skipped in that
                            // case.
                            if (Diagnostics.get() != null) {
                                Diagnostics.get().resume();
                            }
                        }
                    }, null);
        } else {
            //Requests the buyback price
            new TeqCycleRequest().checkPrice();
        }

        // Description view found inside the buyback tile. It starts with the plain text and is
        // overwritten below when a saved price exists.
        TextView txtGridHandyAnkaufDesc = (TextView) ((LinearLayout) findViewById(R.id.lin_handyankauf)).findViewById(R.id.txtGridHandyAnkaufDesc);
        txtGridHandyAnkaufDesc.setText(getString(R.string.HANDYANKAUF_DESC));
        //Show the saved buyback price if there is one
        if (PreferenceUtils.getPrefs(App.get(), "prefs_handyankauf_price").length() > 0 &&
                !PreferenceUtils.getPrefs(App.get(), "prefs_handyankauf_price").equals("0")) {
            // An empty saved price or "0" (no price; prices are stored as whole numbers) keeps the
            // plain description. Every "0" character in the template is replaced, so the template
            // may contain the digit 0 only as the placeholder.
            txtGridHandyAnkaufDesc.setText(getString(R.string.HANDYANKAUF_DESC_PRICE).replace("0", PreferenceUtils.getPrefs(App.get(), "prefs_handyankauf_price")));
        }
    }

    /**
     * Handles the two local broadcast actions registered in initDiagnosticsActivity; intents
     * without an action are ignored.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("intent_handyankauf_result")) {
                    // A missing extra defaults to 0, which is treated the same as no price.
                    Integer priceForTeqCycle = intent.getIntExtra("intent_extra_handyankauf_price", 0);
                    if (priceForTeqCycle == 0) {
                        // With no price, the general buyback URL is stored as the link, so
                        // askToGoToBuyback later finds a non-empty link and offers the link
                        // dialog.
                        PreferenceUtils.writeToPrefs(DiagnosticsActivity.this, "prefs_handyankauf_link", App.get().sBuybackWebUrl);
                    } else {
                        final String priceLink = intent.getStringExtra("intent_extra_handyankauf_link");
                        // A nonzero price updates the tile text only when the tile exists and a
                        // non-empty link came with it. The price itself is not written to
                        // preferences here. For a price of 120, every 0 in the template becomes
                        // 120.
                        if (findViewById(R.id.lin_handyankauf) != null) {
                            if (priceLink == null || priceLink.isEmpty()) {
                                return;
                            }
                            TextView txtPriceDesc = (TextView) findViewById(R.id.lin_handyankauf).findViewById(R.id.txtGridHandyAnkaufDesc);
                            txtPriceDesc.setText(getString(R.string.HANDYANKAUF_DESC_PRICE).replace("0", priceForTeqCycle + ""));
                        }
                    }
                } else if (intent.getAction().equals("diag_message")) {
                    DiagMessage msg = (DiagMessage) intent.getSerializableExtra("extra_diag_message");
                    // Only messages with callerID -2, or with no test at all (mapped to -2), are
                    // shown here. A test with callerID 5 gives 5 != -2, so the message is dropped.
                    if (-2L == (msg.getTest() == null ? -2L : msg.getTest().callerID)) {
                        onMessageToListener(msg.getTest(), msg.getMessageID(), msg.getType(), msg.getTitle(), msg.getMsg(), msg.getYesText(), msg.getNoText(), msg.getImgResID());
                    }
                }
            }
        }
    };

    /**
     * Shows a Diagnostics message as a dialog on the UI thread and reports the user's choice back
     * through onAnswerFromListener with the same messageID. Types other than YESORNO, ERROR and
     * INFO show nothing.
     */
    public void onMessageToListener(Test test,
                                    long messageID, DiagMessageType type, String txtHead, String txtMsg,
                                    String txtYes, String txtNo, int imgResID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type == DiagMessageType.YESORNO) {
                    // YESORNO dialogs are skipped while the activity is finishing, so no answer is
                    // sent back in that case.
                    if (isFinishing()) {
                        return;
                    }

                    //The phone state permission request gets its own title
                    String androidPermTitle = getString(R.string.PLEASE_NOTE);
                    //Permission need to be given for SIM information access
                    if (messageID == 337) {
                        // Remember that the user has already seen the permission dialog
                        PreferenceUtils.writeToPrefs(DiagnosticsActivity.this, "read_phone_permission_dialog_shown", "true");
                    }
                    // txtNo goes into the positive slot and txtYes into the negative slot. The
                    // button labelled txtNo therefore answers false, and the one labelled txtYes
                    // answers true.
                    DialogUtils.showDialog2(DiagnosticsActivity.this,
                            messageID == 337 ? androidPermTitle : txtHead,
                            txtMsg,
                            txtNo,
                            txtYes,
                            0,
                            new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);
                                    // Only this button also dismisses the app popup before
                                    // answering.
                                    GUIUtils.dismissPopup();
                                    Diagnostics.get().onAnswerFromListener(messageID, false);
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    super.onNegative(dialog);
                                    Diagnostics.get().onAnswerFromListener(messageID, true);
                                }
                            }, null);
                } else if (type == DiagMessageType.ERROR || type == DiagMessageType.INFO) {
                    // Any dialog still open is dismissed first, even if the activity is finishing
                    // and no new dialog is shown.
                    DialogUtils.dismiss();

                    if (!isFinishing()) {
                        DialogUtils.showDialog1(DiagnosticsActivity.this,
                                txtHead,
                                txtMsg,
                                txtYes,
                                new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        DialogUtils.dismiss();
                                        // The single button always answers true.
                                        Diagnostics.get().onAnswerFromListener(messageID, true);
                                    }
                                }, null, 0);
                    }
                }
            }
        });
    }

    /**
     * Decides how the buyback tile goes on. With the permission missing on API 23+, it asks again
     * only if no denial was recorded and the API is 23 to 28; otherwise a stored link gives the
     * link dialog and no link opens the general URL. With the permission granted or below API 23,
     * no saved price opens the general URL, a saved price with a link gives the dialog, and a
     * saved price without a link runs checkPermissionForBuyback, which requests the price after
     * 500 ms.
     */
    private void askToGoToBuyback() {
        //Phone state permission not granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            //Only ask again if the user has not denied it and the permission can be requested on this api level
            if (PreferenceUtils.getPrefs(this, "read_phone_permission_denied").isEmpty() &&
                    isCapableForPhonePermission()) {
                checkPermissionForBuyback();
            } else {
                //Teqcycle is set as PriceProvider and its URL is available
                if (PreferenceUtils.getPrefs(App.get(), "prefs_handyankauf_link").length() > 0) {
                    showTeqcycleDialog();
                } else {
                    openUrlInWebviewDialog(App.get().sBuybackWebUrl);
                }
            }
        } else {
            if (PreferenceUtils.getPrefs(this, "prefs_handyankauf_price").isEmpty()) {
                openUrlInWebviewDialog(App.get().sBuybackWebUrl);
            } else {
                //Teqcycle is set as PriceProvider and its URL is available
                if (PreferenceUtils.getPrefs(App.get(), "prefs_handyankauf_link").length() > 0) {
                    showTeqcycleDialog();
                } else {
                    checkPermissionForBuyback();
                }
            }
        }
    }


    /**
     * This is called after the permission dialog has been triggered
     * So first find out what permission it was the user has declined
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //User has Denied permission
        if (permsContains(permissions, Manifest.permission.READ_PHONE_STATE) &&
                (grantResults.length >= 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
                && !PreferenceUtils.getPrefs(this, "read_phone_permission_dialog_shown").isEmpty()) {

            PreferenceUtils.writeToPrefs(this, "read_phone_permission_denied", "true");
        }
    }

    /**
     * Checks if permission_param is among the given permissions
     */
    private boolean permsContains(@NonNull String[] permissions, String permission_param) {
        // Plain equality search over the array, so order and duplicates do not matter.
        return Arrays.asList(permissions).contains(permission_param);
    }

    /**
     * Starts the 500 ms poller first and then asks Diagnostics to request the permission, so a
     * grant from that request is seen by the next poll. Unlike the loop in the start dialog, this
     * one stops for good on API 29 and above while the permission is missing.
     */
    private void checkPermissionForBuyback() {

        //Polls every 500 ms until the permission is granted, then requests the price
        final Handler handlerSIM = new Handler(Looper.getMainLooper());
        handlerSIM.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                boolean operatorNull = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    operatorNull = (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED);
                }
                if (operatorNull) {
                    //Only retry while the permission can still be requested
                    if (isCapableForPhonePermission()) {
                        handlerSIM.postDelayed(this, 500);
                    }
                } else {
                    //Requests the buyback price
                    new TeqCycleRequest().checkPrice();
                    handlerSIM.removeCallbacks(this);
                }
            }
        }, 500);

        Diagnostics wtgInstance = Diagnostics.get();
        wtgInstance.checkAndRequestPermission(this, Manifest.permission.READ_PHONE_STATE);
    }



    /**
     * Asks before opening the stored buyback link: OK opens that link, cancel only closes the
     * dialog.
     */
    private void showTeqcycleDialog() {
        DialogUtils.showDialog2(DiagnosticsActivity.this,
                getString(R.string.HANDYANKAUF_TITLE),
                getString(R.string.HANDYANKAUF_DIALOG_DESC),
                getString(R.string.OK),
                getString(R.string.TO_CANCEL),
                0,
                new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        String url = PreferenceUtils.getPrefs(App.get(), "prefs_handyankauf_link");
                        openUrlInWebviewDialog(url);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);

                    }
                }, null);


        //Let the description text in the dialog open the buyback page
        final DiagnosticsActivity activity = this;
        Handler handleURLSpan = new Handler(Looper.getMainLooper());
        // Runs 800 ms after the dialog is shown and returns if the dialog or its description view
        // is not there. A tap on the description opens the general buyback URL, not the stored
        // link.
        handleURLSpan.postDelayed(() -> {
            if (DialogUtils.getDialog().getDialog() == null ||
                DialogUtils.getDialog().getDialog().findViewById(R.id.txt_dialog_desc) == null) {
                return;
            }
            DialogUtils.getDialog().getDialog().findViewById(R.id.txt_dialog_desc).setOnClickListener(view -> activity.openUrlInWebviewDialog(App.get().sBuybackWebUrl));
        }, 800);

    }

    /**
     * When the security fragment reference is set, back is handled through it. In details view
     * with no fragment view left, the back stack is popped first, and then it always returns to
     * the list view. Otherwise the default back behaviour runs.
     */
    @Override
    public void onBackPressed() {
        //Security test fragment is shown
        if (testSecurityFragment != null) {
            if (testSecurityFragment.isInDetailsView &&
                    testSecurityFragment.getView() == null) {
                getSupportFragmentManager().popBackStack();
            }
            testSecurityFragment.goBackToListView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Set up the permissions span on the description of a dialog that is still shown
        Handler handleURLSpan = new Handler(Looper.getMainLooper());
        // Each resume applies the permissions span again, 800 ms later, to the description of any
        // dialog DialogUtils still holds; with no dialog it does nothing.
        handleURLSpan.postDelayed(() -> {
            if (DialogUtils.getDialog() == null ||
                DialogUtils.getDialog().getDialog() == null) {
                return;
            }
            TextView txtDesc = (TextView) DialogUtils.getDialog().getDialog().findViewById(R.id.txt_dialog_desc);
            GUIUtils.setUpPermissionsSpan(App.get(), txtDesc);
        }, 800);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setUpToolbarAboutIcon(false, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initDiagnosticsActivity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Dispatches menu tiles by view id; each case sends a tracking event first and then navigates.
     */
    private class MenuClickListener implements View.OnClickListener{
        private Class activityClass;

        MenuClickListener(Class activityClass) {
            this.activityClass = activityClass;
        }

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.lin_diag:
                    App.get().track(getString(R.string.TEALIUM_TRACK_HOME_DIAGNOSTICS), false);
                    startActivity(new Intent(DiagnosticsActivity.this, activityClass));
                    break;
                case R.id.lin_handyhilfe:
                    App.get().track(getString(R.string.TEALIUM_TRACK_HOME_HANDY_HILFE), false);
                    openUrlInWebview(App.get().sHandyHilfeWebUrl);
                    break;
                case R.id.lin_handyankauf:
                    App.get().track(getString(R.string.TEALIUM_TRACK_HOME_HANDY_ANKAUF), false);
                    // The buyback tile runs its own decision flow instead of opening a fixed
                    // target.
                    askToGoToBuyback();
                    break;
                case R.id.lin_handyreparatur:
                    App.get().track(getString(R.string.TEALIUM_TRACK_HOME_HANDY_REPARATUR), false);
                    openUrlInWebviewDialog(App.get().sHandyRepairWebUrl);
                    break;
                case R.id.lin_datasecurity:
                    // Show the security test groups
                    App.get().track(getString(R.string.TEALIUM_TRACK_SEC), true);
                    // The content frame is made visible before the fragment is put in, and
                    // addToBackStack lets back pop the fragment.
                    findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.content_frame, new TestSecurityGroupsFragment());
                    ft.addToBackStack("");
                    ft.commit();
                    break;
                case R.id.lin_transfer:
                    App.get().track(getString(R.string.TEALIUM_TRACK_HOME_DATA_TRANSFER), false);
                    startActivity(new Intent(DiagnosticsActivity.this, EntryPointActivity.class));
                    break;
                case R.id.lin_community:
                    App.get().track(getString(R.string.TEALIUM_TRACK_HOME_TELEKOM_HILFT), false);
                    openUrlInWebviewDialog(App.get().sTelekomHelpsWebUrl);
                    break;
                default:
            }
        }
    }

    /**
     * True only from API 23 up to API 28. Below 23 there are no runtime permissions to request,
     * and from 29 on this code neither requests the permission nor keeps polling for it.
     */
    boolean isCapableForPhonePermission() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }
}
