/*
 * Shows the diagnostics feature list as a list of rows and, for one picked row, a details pane in
 * which the feature can be toggled and read about. onCreateView loads the feature list from
 * DiagnosticsModel. onViewCreated then fills the list through initListGUI, which runs sortInGroups
 * three times to place rows into on, off and info-only groups. Clicking a row stores it in
 * currentSecurityInfoItem and calls initDetailsGUI, which wires the activity's continue button and
 * calls setTexts. setTexts builds the description, the link views, glossary spans and, for the
 * Bluetooth item, a broadcast receiver. A toggle starts waitForChange, whose CountDownTimer polls
 * the item and redraws once its on/off state flips; goBackToListView undoes the details state.
 */
package de.meldalio.android.smartphonehilfe.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.melverel.diagnostics.engine.APIFeatureInfo;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.utils.network.NetworkUtils;
import de.melverel.diagnostics.utils.os.OSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The hosting activity must be a WTGActivity, since it is cast to that type in several places. Its
 * layout must hold btn_continue, linkcontainer and the feature_details_* views, because they are
 * looked up through getActivity() rather than through this fragment's own view.
 */
public class TestSecurityFragment extends Fragment {
    /**
     * Replaced in onCreateView by the model's list. sortInGroups tolerates this reference being
     * null.
     */
    List<APIFeatureInfo> featuresList = new ArrayList<APIFeatureInfo>();

    /**
     * goBackToListView reads this flag to decide whether a back action returns to the list or
     * leaves the fragment. It is set by a row click and cleared on the way back.
     */
    public boolean isInDetailsView = false;
    /**
     * Set by a row click before initDetailsGUI runs. initDetailsGUI, setTexts, the timer and the
     * Bluetooth receiver all dereference it without a null check, so they may only run after a row
     * has been picked.
     */
    private APIFeatureInfo currentSecurityInfoItem = null;

    /**
     * Reset to false at the start of each sortInGroups pass and set by addHeaderToStatusGroup, so
     * the header condition fires at most once per group.
     */
    boolean headerAdded = false;

    LinearLayout list = null;
    ScrollView details = null;

    /**
     * Incremented before each dynamically created view in the link container takes it as its id,
     * so the first such view gets 1000014, the next 1000015, and so on.
     */
    private int lastlyAddedLinkTextViewID = 1000013;
    boolean previousIsAHeader = false;
    /**
     * Starts false and is changed only by ACL broadcasts. setTexts combines it with the bonded
     * device count to pick the Bluetooth description.
     */
    private boolean isBluetoothConnected;
    /**
     * Non-null only while the details pane shows the Bluetooth item. unregisterBluetoothReceiver
     * and setTexts null it after unregistering.
     */
    private BroadcastReceiver brBluetoothStateReceiver;
    /**
     * Polls the current item after a toggle. Any earlier timer is cancelled before a new one is
     * created.
     */
    private CountDownTimer timer;
    /**
     * True from the moment a toggle is requested until a state change is seen or the user goes
     * back. onResume and both timer callbacks check it before dismissing dialogs.
     */
    private boolean bIsWaitingToggle;

    /**
     * TURNED_ON and TURNED_OFF hold items that have a status method and differ by isTurnedOn.
     * INFO_ONLY holds items whose status method is null or empty.
     */
    private enum InfoObjectType {
        TURNED_ON, TURNED_OFF, INFO_ONLY
    }

    /**
     * buildView runs in the constructor and calls getActivity(), so a Header can only be built
     * while the fragment is attached; the inflated view takes the name as text and the color as
     * its background.
     */
    public class Header {
        private final String name;
        private View view;
        private int color;

        public Header(final String name, final int color) {
            this.name = name;
            this.color = color;
            buildView();
        }

        public View buildView() {
            view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.api_feature_list_header, null);
            final TextView section = (TextView) view.findViewById(R.id.separator);
            section.setText(this.name);

            section.setBackgroundColor(color);

            return view;
        }
    }

    /**
     * Parallel to glossaryStringIDs: the description at index i belongs to the title at index i,
     * and setTexts relies on that pairing. Both arrays hold 21 entries and must be edited
     * together, in the same order.
     */
    private int[] glossaryDescStringIDs = {
            R.string.GLOSSARY_BLUETOOTH,
            R.string.GLOSSARY_WLAN,
            R.string.GLOSSARY_WEP,
            R.string.GLOSSARY_WPA2,
            R.string.GLOSSARY_WPA3,
            R.string.GLOSSARY_WPA,
            R.string.GLOSSARY_VERSCHLUESSELUNG,
            R.string.GLOSSARY_VPN,
            R.string.GLOSSARY_HOTSPOT,
            R.string.GLOSSARY_DATENROAMING,
            R.string.GLOSSARY_NFC,
            R.string.GLOSSARY_USBDEBUGGING,
            R.string.GLOSSARY_ROOTING,
            R.string.GLOSSARY_CLOUD,
            R.string.GLOSSARY_MALWARE,
            R.string.GLOSSARY_SIMPIN,
            R.string.GLOSSARY_OFFENESWLAN,
            R.string.GLOSSARY_SPERRCODE,
            R.string.GLOSSARY_SPEICHERKARTE,
            R.string.GLOSSARY_SPERRBILDSCHIRM,
            R.string.GLOSSARY_GOOGLEPLAY
    };
    /**
     * Titles are joined with "|" into the glossary regex. Alternatives are tried in array order at
     * each position, so when one title is a prefix of another, the longer one must come first or
     * only its prefix will be matched.
     */
    private int[] glossaryStringIDs = {
            R.string.GLOSSARY_BLUETOOTH_TITLE,
            R.string.GLOSSARY_WLAN_TITLE,
            R.string.GLOSSARY_WEP_TITLE,
            R.string.GLOSSARY_WPA2_TITLE,
            R.string.GLOSSARY_WPA3_TITLE,
            R.string.GLOSSARY_WPA_TITLE,
            R.string.GLOSSARY_VERSCHLUESSELUNG_TITLE,
            R.string.GLOSSARY_VPN_TITLE,
            R.string.GLOSSARY_HOTSPOT_TITLE,
            R.string.GLOSSARY_DATENROAMING_TITLE,
            R.string.GLOSSARY_NFC_TITLE,
            R.string.GLOSSARY_USBDEBUGGING_TITLE,
            R.string.GLOSSARY_ROOTING_TITLE,
            R.string.GLOSSARY_CLOUD_TITLE,
            R.string.GLOSSARY_MALWARE_TITLE,
            R.string.GLOSSARY_SIMPIN_TITLE,
            R.string.GLOSSARY_OFFENESWLAN_TITLE,
            R.string.GLOSSARY_SPERRCODE_TITLE,
            R.string.GLOSSARY_SPEICHERKARTE_TITLE,
            R.string.GLOSSARY_SPERRBILDSCHIRM_TITLE,
            R.string.GLOSSARY_GOOGLEPLAY_TITLE
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Diagnostics is built here only for its constructor's effects. The next statement calls
        // DiagnosticsModel.get() again and dereferences the result, so that constructor must leave
        // a model in place.
        if (DiagnosticsModel.get() == null) {
            new Diagnostics(getActivity());
        }
        // The fragment reads the model's list directly rather than a separate list of its own, so
        // each rebuild of the list sees the items' current state.
        featuresList = DiagnosticsModel.get().getAPIFeaturesList();

        final View view = inflater.inflate(R.layout.fragment_security_tests, container, false);
        // list and details are the two panes. Row clicks and goBackToListView switch between them
        // by visibility alone.
        list = (LinearLayout) view.findViewById(R.id.list_api_check_results);
        details = (ScrollView) view.findViewById(R.id.securitydetailsscroll);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initListGUI needs getView() for the top area, and that only returns non-null after
        // onCreateView has returned, which is why it is called here.
        initListGUI();
    }

    /**
     * Inside the details pane, it restores the list, drops the Bluetooth receiver, hides the
     * continue button, shows the top layout and rebuilds the rows. From the list, it clears the
     * activity's reference to this fragment and hands the back action to the activity.
     */
    public void goBackToListView() {
        // Cleared first, so a timer still running finds the flag false: onTick then no longer
        // reacts to a state flip, and onFinish neither dismisses dialogs nor redraws.
        bIsWaitingToggle = false;
        if (isInDetailsView) {
            list.setVisibility(View.VISIBLE);
            details.setVisibility(View.GONE);
            unregisterBluetoothReceiver();

            if (getActivity() != null && getActivity().findViewById(R.id.btn_continue) != null) {
                getActivity().findViewById(R.id.btn_continue).setVisibility(View.GONE);
            }
            // The fragment's own view is preferred; the activity lookup is the fallback once the
            // view is gone.
            if (getView() != null) {
                getView().findViewById(R.id.topLayout).setVisibility(View.VISIBLE);
            } else if (getActivity().findViewById(R.id.topLayout) != null) {
                getActivity().findViewById(R.id.topLayout).setVisibility(View.VISIBLE);
            }

            isInDetailsView = false;

            // The rows are rebuilt because a toggle made in the details pane can move an item from
            // the on group to the off group or back.
            initListGUI();
        } else {
            ((WTGActivity) getActivity()).testSecurityFragment = null;
            // Cleared before the back action so that a later goBackToListView on this same
            // instance starts again from the list state.
            isInDetailsView = false;

            getActivity().onBackPressed();
        }
    }

    private void initListGUI() {
        // Existing rows are cleared first, since this method runs again after each return from the
        // details pane and would otherwise append duplicate rows.
        list.removeAllViews();

        // Three passes over the same list, each adding only the items that match its type, so rows
        // come out ordered as the on group, then the off group, then the info-only group.
        sortInGroups(featuresList, getActivity().getString(R.string.SECURITY_TESTS_ON_CATEGORY), R.color.color_telekom_list_header_on, InfoObjectType.TURNED_ON);
        sortInGroups(featuresList, getActivity().getString(R.string.SECURITY_TESTS_OFF_CATEGORY), R.color.color_telekom_list_header_off, InfoObjectType.TURNED_OFF);
        sortInGroups(featuresList, getActivity().getString(R.string.SECURITY_TESTS_INFO_CATEGORY), R.color.color_telekom_list_header_info, InfoObjectType.INFO_ONLY);

        // The rows are already built at this point; only the top icon, title and description need
        // the fragment's view.
        if (getView() == null) {
            return;
        }

        final ImageView topIcon = (ImageView) getView().findViewById(R.id.reltopicon);
        final TextView topTitle = (TextView) getView().findViewById(R.id.reltoptitle);
        final TextView topDesc = (TextView) getView().findViewById(R.id.reltopdesc);
        if (Diagnostics.get().currentTest != null) {
            // The drawable is found by the current test's name, lowercased with the default
            // locale: a test named "Security" looks up the drawable "security". getIdentifier
            // returns 0 when no drawable of that name exists.
            int id = getResources().getIdentifier(Diagnostics.get().currentTest.getName().toLowerCase(Locale.getDefault()), "drawable", getActivity().getPackageName());
            topIcon.setImageResource(id);
            topTitle.setText(Diagnostics.get().currentTest.getTitle());

            topDesc.setTypeface(App.get().fontCommon);
            topDesc.setText(Diagnostics.get().currentTest.getDescription());
        }

        // The continue button is only meant for the details pane; initDetailsGUI shows it again.
        getView().findViewById(R.id.btn_continue).setVisibility(View.GONE);

        GUIUtils.setUpActionBarBackButtonClickListener(getActivity(), null);
    }

    /**
     * Each group has its own length rule for the status method. The on group adds an item that is
     * on and whose status method is longer than 5 characters. The off group adds one that is off
     * and longer than 1 character. The info group adds one whose status method is null or empty.
     * An item that is on with a 3-character status method therefore gets no row, but it would get
     * one while off.
     */
    private void addItemToStatusGroup(final APIFeatureInfo securityInfo, String headerName, int headerColor, InfoObjectType type) {
        if (type == InfoObjectType.TURNED_ON) {
            if (securityInfo.isTurnedOn() && securityInfo.getStatusMethod() != null && securityInfo.getStatusMethod().length() > 1 && !headerAdded) {
                addHeaderToStatusGroup(headerName, headerColor);
                previousIsAHeader = true;
            }
            if (securityInfo.isTurnedOn() && securityInfo.getStatusMethod().length() > 5) {
                addItemToGroup(securityInfo, type);
            }
        } else if (type == InfoObjectType.TURNED_OFF) {
            if (!securityInfo.isTurnedOn() && securityInfo.getStatusMethod() != null && securityInfo.getStatusMethod().length() > 1 && !headerAdded) {
                addHeaderToStatusGroup(headerName, headerColor);
                previousIsAHeader = true;
            }
            if (!securityInfo.isTurnedOn() && securityInfo.getStatusMethod() != null && securityInfo.getStatusMethod().length() > 1) {
                addItemToGroup(securityInfo, type);
            }
        } else {
            if ((securityInfo.getStatusMethod() == null || securityInfo.getStatusMethod().length() < 1) && !headerAdded) {
                addHeaderToStatusGroup(headerName, headerColor);
                previousIsAHeader = true;
            }
            if ((securityInfo.getStatusMethod() == null || securityInfo.getStatusMethod().length() < 1)) {
                addItemToGroup(securityInfo, type);
            }
        }
    }

    /**
     * The last parameter is the group type, despite its name. headerAdded is reset before the null
     * check, so every pass starts with no header marked.
     */
    private void sortInGroups(List<APIFeatureInfo> securityInfoList, String headerName, int headerColor, InfoObjectType isTurnedOn) {
        headerAdded = false;
        if (securityInfoList == null)
            return;
        for (final APIFeatureInfo securityInfo : securityInfoList) {
            addItemToStatusGroup(securityInfo, headerName, headerColor, isTurnedOn);
        }
    }

    /**
     * Only sets headerAdded, which keeps the header condition from firing again for the rest of
     * the current pass.
     */
    private void addHeaderToStatusGroup(final String headerName, int headerColor) {
        headerAdded = true;
    }

    private void addItemToGroup(final APIFeatureInfo securityInfo, InfoObjectType isTurnedOn) {
        // Inflated through the Diagnostics context with no parent, then appended to list at the
        // end of this method.
        ViewGroup item = (ViewGroup) ((LayoutInflater) Diagnostics.get().ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.api_feature_list_item, null);

        final TextView separatorTriangle = (TextView) item.findViewById(R.id.separatorTriangle);
        separatorTriangle.setVisibility(View.GONE);

        final TextView separator = (TextView) item.findViewById(R.id.feature_info_list_text);
        separator.setText(securityInfo.getInfoTitle());

        // The row captures its own item. On click it hides the list and top layout, shows details,
        // clears leftover link views, and stores the item before initDetailsGUI, which reads it.
        item.setOnClickListener(v -> {
            list.setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.topLayout).setVisibility(View.INVISIBLE);
            details.setVisibility(View.VISIBLE);
            isInDetailsView = true;
            cleanLinkContainer();
            currentSecurityInfoItem = securityInfo;
            initDetailsGUI();
        });
        list.addView(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers coming back from a settings screen opened by a toggle: the progress dialog is
        // dismissed, but the timer keeps polling until it sees a change or runs out.
        if (bIsWaitingToggle) {
            dismissDialogs();
        }

        ((WTGActivity) getActivity()).setUpToolbarAboutIcon(false, true);
    }

    @Override
    public void onDestroy() {
        // Without this, a receiver registered for the Bluetooth item would stay registered with
        // the activity after the fragment is gone.
        unregisterBluetoothReceiver();
        super.onDestroy();
    }

    private void unregisterBluetoothReceiver() {
        // The null check and the nulling afterwards stop a second unregister, which Android
        // rejects with IllegalArgumentException for a receiver that is no longer registered.
        if (brBluetoothStateReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(brBluetoothStateReceiver);
            brBluetoothStateReceiver = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 dismisses dialogs. ClickableSettingsSpan starts its activity with
        // request code 0, so returning from that screen does not reach this branch.
        if (requestCode == 1) {
            dismissDialogs();
        }
    }

    /**
     * Shows a progress dialog with a skip button, then polls the current item until its isTurnedOn
     * differs from previousTurnedOnValue. The caller passes that value before starting the toggle,
     * so it holds the state from before the change.
     */
    private void waitForChange(int messageResID, boolean previousTurnedOnValue) {
        bIsWaitingToggle = true;
        // Cancelled so that two timers never poll and reassign currentSecurityInfoItem at the same
        // time.
        if (timer != null) {
            timer.cancel();
        }

        // Skip only closes the dialogs; the timer keeps running, and bIsWaitingToggle stays true.
        DialogUtils.showDialog1((AppCompatActivity) getActivity(), null, getString(messageResID), getString(R.string.SKIP),
                new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog p_Dialog) {
                        dismissDialogs();
                    }
                }, null, R.layout.progress_view);

        // A 20000 ms run with a 200 ms interval gives about 100 checks before onFinish.
        timer = new CountDownTimer(20000, 200) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The returned object replaces the current item, so the comparison below and any
                // later setTexts read the refreshed state.
                currentSecurityInfoItem = currentSecurityInfoItem.checkFeatureForSecurity(currentSecurityInfoItem);
                // Example: the item was off, so previousTurnedOnValue is false; the first tick
                // that reports isTurnedOn true closes the dialog, stops the timer, redraws the
                // texts and clears the waiting flag.
                if (currentSecurityInfoItem.isTurnedOn() != previousTurnedOnValue && bIsWaitingToggle) {
                    dismissDialogs();
                    cancel();
                    setTexts();
                    bIsWaitingToggle = false;
                }
            }

            @Override
            public void onFinish() {
                // When the time runs out with no change seen, the dialog is closed and the texts
                // are redrawn anyway. bIsWaitingToggle is left true here, so a later onResume also
                // dismisses dialogs.
                if (bIsWaitingToggle) {
                    dismissDialogs();
                    cancel();
                    setTexts();
                }
            }
        }.start();
    }

    private void initDetailsGUI() {
        // The button lives in the activity's layout, so it is looked up there and shown for every
        // item. The else branch below hides it again when the item has no usable toggle method.
        final Button continueButton = (Button) getActivity().findViewById(R.id.btn_continue);
        continueButton.setVisibility(View.VISIBLE);
        cleanLinkContainer();

        // A toggle method longer than 1 character enables the button. waitForChange runs before
        // toggleSecurityFeature, so the pre-toggle state is captured and the dialog is up before
        // the toggle begins.
        if (currentSecurityInfoItem.getToggleMethod() != null && currentSecurityInfoItem.getToggleMethod().length() > 1) {
            continueButton.setOnClickListener(v -> {
                waitForChange(R.string.PLEASE_WAIT, currentSecurityInfoItem.isTurnedOn());
                currentSecurityInfoItem.toggleSecurityFeature(currentSecurityInfoItem, getActivity());
            });
        } else {
            continueButton.setVisibility(View.GONE);
        }

        setTexts();
    }

    private void setTexts() {
        // Built before any text work. It holds the localized glossary titles joined as
        // alternatives.
        String glossaryRegEx = generateGlossaryRegex();
        cleanLinkContainer();
        final Button continueButton = (Button) getActivity().findViewById(R.id.btn_continue);
        // All of the detail text work is skipped when the continue button is absent from the
        // activity's layout.
        if (continueButton != null && getActivity() != null) {
            // The label offers the opposite action: an item that is on gets the turn-off text.
            if (currentSecurityInfoItem.isTurnedOn()) {
                continueButton.setText(R.string.TEST_SECURITY_DETAILS_TURN_OFF);
            } else {
                continueButton.setText(R.string.TEST_SECURITY_DETAILS_TURN_ON);
            }

            final TextView itemTitle = (TextView) getActivity().findViewById(R.id.feature_details_txt_title);
            final TextView itemDescription = (TextView) getActivity().findViewById(R.id.feature_details_txt);
            ArrayList<String> receivedGlossaryList = new ArrayList<String>();
            // Each feature in the model's list is passed through the current item's check. The
            // return value is dropped, so only effects inside that call matter here.
            if (DiagnosticsModel.get().getAPIFeaturesList() != null) {
                for (APIFeatureInfo feature : DiagnosticsModel.get().getAPIFeaturesList()) {
                    currentSecurityInfoItem.checkFeatureForSecurity(feature);
                }
            }

            // Default text. It is replaced below by on/off text when a status method exists, or by
            // getInfo() when none does.
            CharSequence actualItemDescription = currentSecurityInfoItem.getInfoOn();

            // Items with a status method of at least 2 characters take their text from the on/off
            // state; all others fall through to getInfo().
            if (currentSecurityInfoItem.getStatusMethod() != null && currentSecurityInfoItem.getStatusMethod().length() >= 2) {
                if (currentSecurityInfoItem.isTurnedOn()) {
                    actualItemDescription = currentSecurityInfoItem.getInfoOn();
                } else if (!currentSecurityInfoItem.isTurnedOn()) {
                    actualItemDescription = currentSecurityInfoItem.getInfoOff();
                }

                // The Wi-Fi encryption item is recognised by comparing its title with a localized
                // string. While Wi-Fi is disabled it gets a fixed description in place of the
                // on/off text.
                if(currentSecurityInfoItem.getInfoTitle().equals(getActivity().getResources().getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_WIFI_ENCRIPTION_TITLE))
                        && !NetworkUtils.isWifiEnabled(getActivity())) {
                    actualItemDescription = getActivity().getResources().getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_WIFI_ENCRIPTION_DESC_DISABLED);
                }

                // get state of Bluetooth
                if(currentSecurityInfoItem.getInfoTitle().equals(getActivity().getResources().getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_BLUETOOTH_TITLE))) {
                    // Listens to ACL connect and disconnect events, which drive
                    // isBluetoothConnected.
                    IntentFilter filter = new IntentFilter(
                            BluetoothDevice.ACTION_ACL_CONNECTED);
                    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

                    // Any earlier receiver is removed first. This method runs again on every state
                    // change, including from inside the receiver itself, and without this step
                    // receivers would pile up.
                    unregisterBluetoothReceiver();
                    brBluetoothStateReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // The title is checked again because the user may have moved on to
                            // another item since registration; events for other items are ignored.
                            if(currentSecurityInfoItem.getInfoTitle().equals(getActivity().getResources().getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_BLUETOOTH_TITLE))) {

                                boolean previousValue = isBluetoothConnected;

                                String action = intent.getAction();
                                if(BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {
                                    isBluetoothConnected = true;
                                }
                                // A disconnect only counts when no bonded devices remain. Example:
                                // with 1 bonded device left, a disconnect leaves the flag true.
                                if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action) && BluetoothAdapter.getDefaultAdapter().getBondedDevices().size() < 1) {
                                    isBluetoothConnected = false;
                                }
                                // Redraws only when the flag flips. That redraw replaces this
                                // receiver with a new one.
                                if(isBluetoothConnected != previousValue) {
                                    setTexts();
                                }

                                // Dialogs and the popup close on every ACL event for the Bluetooth
                                // item, even when the connection flag did not change.
                                dismissDialogs();
                                GUIUtils.dismissPopup();
                            }
                        }
                    };

                    getActivity().registerReceiver(brBluetoothStateReceiver, filter);

                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    int numPairedDevices = 0;
                    // With no Bluetooth adapter, the count stays 0.
                    if(btAdapter != null) {
                        numPairedDevices = btAdapter.getBondedDevices().size();
                    }
                    // Not connected and 0 paired devices picks the on or off text by isTurnedOn.
                    // Any paired device or a connection picks the connected text, so an item with
                    // 2 paired devices that never connected still shows the connected text.
                    if(!isBluetoothConnected && numPairedDevices <= 0) {
                        if(currentSecurityInfoItem.isTurnedOn()) {
                            actualItemDescription = getActivity().getResources().getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_BLUETOOTH_DESC_ON);
                        }
                        else {
                            actualItemDescription = getActivity().getResources().getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_BLUETOOTH_DESC_OFF);
                        }
                    }
                    else {
                        actualItemDescription = getActivity().getResources().getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_BLUETOOTH_DESC_ON_CONNECTED);
                    }
                }
                else {
                    // Selecting any other item with a status method drops the Bluetooth receiver
                    // here.
                    if(brBluetoothStateReceiver != null) {
                        getActivity().unregisterReceiver(brBluetoothStateReceiver);
                        brBluetoothStateReceiver = null;
                    }
                }
            } else {
                actualItemDescription = currentSecurityInfoItem.getInfo();
            }

            // Built early, then cleared and refilled from the final text, so the glossary span
            // offsets computed later line up with the span's content.
            SpannableStringBuilder span = new SpannableStringBuilder(actualItemDescription);

            String itemNameToDisplayInDesc = currentSecurityInfoItem.getInfoTitle();

            // For status methods longer than 5 characters, the first line of the on/off text
            // becomes the heading. Every occurrence of that line plus its newline is replaced by a
            // lone newline: on text "Enabled\nDetails" gives the heading "Enabled" and the
            // description "\nDetails".
            if (currentSecurityInfoItem.getStatusMethod() != null && currentSecurityInfoItem.getStatusMethod().length() > 5) {
                String itemStatus = "";
                if (currentSecurityInfoItem.isTurnedOn()) {
                    itemStatus = currentSecurityInfoItem.getInfoOn();
                } else if (!currentSecurityInfoItem.isTurnedOn()) {
                    itemStatus = currentSecurityInfoItem.getInfoOff();
                }

                // With no newline in the text, split returns the whole string, so the entire
                // on/off text becomes the heading.
                itemNameToDisplayInDesc = itemStatus.split("\n")[0];

                actualItemDescription = actualItemDescription.toString().replace(itemNameToDisplayInDesc + "\n", "\n");

                if(currentSecurityInfoItem.getInfoTitle().equals(getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_WIFI_ENCRIPTION_TITLE))) {
                    // The Wi-Fi encryption item gets two extra leading newlines in its
                    // description.
                    actualItemDescription = "\n\n" + actualItemDescription;
                }
            }

            span.clear();
            span.append(actualItemDescription);

            System.out.println("@@@@@@@@@@@@@@@ lik text: " + currentSecurityInfoItem.getInfoTitle() + " " + currentSecurityInfoItem.getLinkText() + " " + currentSecurityInfoItem.getLinkOffText());

            LinearLayout linkContainer = (LinearLayout) getActivity().findViewById(R.id.linkcontainer);
            // The link block is hidden when the link text for the current state is empty:
            // getLinkText() is checked while on, getLinkOffText() while off.
            if ((currentSecurityInfoItem.isTurnedOn() && currentSecurityInfoItem.getLinkText().length() < 1) ||
                    (!currentSecurityInfoItem.isTurnedOn() && currentSecurityInfoItem.getLinkOffText().length() < 1)) {
                System.out.println("@@@@@@@@@@@ off");
                TextView tvLinkTitle = (TextView) getActivity().findViewById(R.id.feature_details_txt_linktitle);
                tvLinkTitle.setVisibility(View.GONE);
                linkContainer.setVisibility(View.GONE);
            } else {
                linkContainer.setVisibility(View.VISIBLE);
                // Earlier dynamic views are removed before new link views are appended to the
                // container.
                cleanLinkContainer();

                String plainLinkTxt = currentSecurityInfoItem.getLinkText();
                System.out.println("@@@@@@@@@@@@@@@ lik text: " + plainLinkTxt);

                if (!currentSecurityInfoItem.isTurnedOn()) {
                    plainLinkTxt = currentSecurityInfoItem.getLinkOffText();
                }
                // Link text is expected as a title paragraph, a blank line, then URLs with
                // optional "###Label ###" markers. "More\n\n<url> ###Read ###" yields the title
                // "More" and the rest "<url> ###Read ###".
                String linkTitle = plainLinkTxt.split("\n\n")[0];
                String plainTxtRest = plainLinkTxt;
                plainTxtRest = plainTxtRest.replace(linkTitle + "\n\n", "");

                TextView tvLinkTitle = (TextView) getActivity().findViewById(R.id.feature_details_txt_linktitle);
                tvLinkTitle.setText(linkTitle);
                tvLinkTitle.setTypeface(App.get().fontCommon, Typeface.BOLD);

                // For the example above, getParsedUrlFromText returns "<url>;###Read", so label1
                // becomes "###Read" and link1 "<url>". The leading "###" is stripped only where
                // the link view is created.
                String link1 = getParsedUrlFromText(plainTxtRest);
                String label1 = "";
                if (link1.contains(";")) {
                    label1 = link1.split(";")[1];
                    link1 = link1.split(";")[0];
                }

                // Removing "###Read" leaves " ###" behind. The later replaceAll of "###" clears
                // it.
                plainTxtRest = plainTxtRest.replace(label1, "");

                // The second search runs on text without the first link and its label, so it finds
                // the next URL, or returns an empty string when there is none.
                String link2 = getParsedUrlFromText(plainTxtRest.replace(link1, "").replace(label1, ""));
                String label2 = "";
                if (link2.contains(";")) {
                    label2 = link2.split(";")[1].replaceAll("###", "");
                    link2 = link2.split(";")[0];
                }

                plainTxtRest = plainTxtRest.replace(label2, "").replaceAll("###", "").replace(link2, "");

                String maybeLinkDesc = "";
                // Leftover text after the links and labels are removed becomes a description view,
                // but only when it is longer than 3 characters, so stray whitespace is dropped.
                // Views are appended in order: description, first link, then second link.
                if (link2 != null && link2.length() > 0) {

                    maybeLinkDesc = plainTxtRest.replace(link2, "").replace(link1, "");

                    if (maybeLinkDesc.length() > 3) {
                        generateLinkDescTextView(maybeLinkDesc);
                    }

                    generateLinkTextViewAndSetListener(link1, label1.replace("###", ""));

                    generateLinkTextViewAndSetListener(link2, label2);

                } else {
                    maybeLinkDesc = plainTxtRest.replace(link1, "").replace(link2, "");

                    if (maybeLinkDesc.length() > 3) {
                        generateLinkDescTextView(maybeLinkDesc);
                    }

                    generateLinkTextViewAndSetListener(link1, label1.replace("###", ""));
                }
            }

            // Titles are used as raw regex, not quoted, so a title containing characters such as
            // '.' or '(' acts as a pattern. Offsets index actualItemDescription, which the span
            // was refilled from.
            Matcher matcher = Pattern.compile(glossaryRegEx).matcher(actualItemDescription);
            while (matcher.find()) {

                int matchStart = matcher.start();
                int matchEnd = matcher.end();

                String mGlossary = actualItemDescription.subSequence(matchStart, matchEnd).toString();

                // Each title is linked only at its first occurrence, tracked by
                // receivedGlossaryList. The WEP title is skipped here and handled separately
                // below.
                if (!receivedGlossaryList.contains(mGlossary)) {
                    for (int i = 0; i < glossaryStringIDs.length; i++) {
                        if (mGlossary.equals(getActivity().getString(glossaryStringIDs[i])) &&
                                !mGlossary.equals(getActivity().getString(R.string.GLOSSARY_WEP_TITLE))) {

                            int glossaryTitleID = glossaryStringIDs[i];

                            receivedGlossaryList.add(mGlossary);

                            // The span's URL holds the title, and the description ID comes from
                            // the same index in the parallel array. Clicking it opens the glossary
                            // dialog rather than a browser.
                            span.setSpan(new ClickableURLSpan(getActivity().getString(glossaryTitleID), glossaryDescStringIDs[i]), matchStart, matchEnd, 0);
                            span.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.text_magenta)), matchStart, matchEnd, 0);

                            break;
                        }
                    }
                }
            }

            // The WEP title is linked only where it starts a line. matchStart points at the
            // newline, so the span covers the newline plus the title, which is why 1 is added to
            // the end; only the first such occurrence is linked.
            if (actualItemDescription.toString().contains("\n" + getActivity().getString(R.string.GLOSSARY_WEP_TITLE))) {
                int matchStart = actualItemDescription.toString().indexOf("\n" + (getActivity().getString(R.string.GLOSSARY_WEP_TITLE)));
                int matchEnd = matchStart + getActivity().getString(R.string.GLOSSARY_WEP_TITLE).length() + 1;

                span.setSpan(new ClickableURLSpan(getActivity().getString(R.string.GLOSSARY_WEP_TITLE), R.string.GLOSSARY_WEP), matchStart, matchEnd, 0);
                span.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.text_magenta)), matchStart, matchEnd, 0);
            }

            // The settings hint is added when the toggle method is null or shorter than 4
            // characters, unless the item is the security-rules or rooting item. A 2- or
            // 3-character toggle method therefore gets both the button and this hint.
            if ((currentSecurityInfoItem.getToggleMethod() == null || currentSecurityInfoItem.getToggleMethod().length() < 4) &&
                    (!currentSecurityInfoItem.getInfoTitle().equals(getActivity().getString(R.string.TEST_SECURITY_APPS_INFO_SECURITY_RULES_TITLE)) &&
                            (!currentSecurityInfoItem.getInfoTitle().equals(getActivity().getString(R.string.TEST_SECURITY_APPS_INFO_ROOTING_TITLE))))) {
                // Shown even if the link block above hid the container.
                linkContainer.setVisibility(View.VISIBLE);
                generateSettingsInfoTextView();
            }

            if (itemDescription != null) {
                itemDescription.setText(span);
                itemDescription.setTypeface(App.get().fontCommon);
                itemDescription.setMovementMethod(LinkMovementMethod.getInstance());

                if (currentSecurityInfoItem.getStatusMethod() != null && currentSecurityInfoItem.getStatusMethod().length() > 5) {
                    // When a heading line was split off the description, the title gets only a
                    // leading newline; otherwise a trailing one is added too.
                    itemTitle.setText("\n" + itemNameToDisplayInDesc);
                } else {
                    itemTitle.setText("\n" + itemNameToDisplayInDesc + "\n");
                }
            }
        }
    }

    /**
     * Closes both the DialogUtils dialog and the activity's fragment dialogs. It needs an attached
     * WTGActivity, because getActivity() is cast and dereferenced.
     */
    private void dismissDialogs() {
        DialogUtils.dismiss();
        ((WTGActivity) getActivity()).dismissAllDialogs(getActivity().getSupportFragmentManager());
    }

    /**
     * Gives "T1|T2|...|T21|", with a separator after every title, including the last; titles are
     * added only while the fragment is attached.
     */
    private String generateGlossaryRegex() {
        StringBuilder strBuilder = new StringBuilder();
        for (int i = 0; i < glossaryStringIDs.length; i++) {
            if (getActivity() != null) {
                strBuilder.append(getActivity().getString(glossaryStringIDs[i]));
                strBuilder.append("|");
            }
        }
        return strBuilder.toString();
    }

    /**
     * Returns the first URL-like match, plus ";" and a label when one is found. The pattern allows
     * an optional "@" and href=' or href=" prefixes in either case, an optional http or https
     * scheme, a host with at least one dot, and an optional path.
     */
    private String getParsedUrlFromText(String text) {
        synchronized (this) {
            String link = "";
            String label = "";
            Matcher matcher = Pattern.compile("(@)?(href=')?(HREF=')?(HREF=\")?(href=\")?(http://)?(https://)?[a-zA-Z_0-9\\-]+(\\.\\w[a-zA-Z_0-9\\-]+)+(/[#&\\n\\-=?\\+\\%/\\.\\w]+)?")
                    .matcher(text);
            while (matcher.find()) {
                try {
                    int matchStart = matcher.start();
                    int matchEnd = matcher.end();

                    link = text.subSequence(matchStart, matchEnd).toString();
                    // Every copy of the link is removed before the label search, so a URL's own
                    // characters cannot be mistaken for a label.
                    text = text.replace(link, "");

                    // the label is marked with "###" ... " ###"
                    if (text.contains("###")) {
                        // The label starts at the first "###" anywhere in the remaining text and
                        // keeps the leading "###". When no " ###" follows, substring throws; the
                        // catch then moves the loop on to the next URL match.
                        String rest = text.substring(text.indexOf("###"), text.length());
                        label = rest.substring(0, rest.indexOf(" ###"));
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A label of 1 character or less is dropped, and only the link is returned.
            if (label.length() > 1)
                return link + ";" + label;
            else
                return link;
        }
    }

    /**
     * Adds one clickable link view to the container. An empty or 1-character label falls back to
     * the "more info" string.
     */
    private void generateLinkTextViewAndSetListener(final String urlTextLink, String label) {
        String strOpenLink = getActivity().getResources().getString(R.string.TEST_SECURITY_MORE_INFO);
        if (label.length() <= 1)
            label = strOpenLink;

        SpannableStringBuilder linkSpan = new SpannableStringBuilder();
        linkSpan.append(label);
        linkSpan.setSpan(label, 0, label.length(), 0);
        linkSpan.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.color_telekom_list_header_on)), 0, label.length(), 0);

        LinearLayout linkContainer = (LinearLayout) getActivity().findViewById(R.id.linkcontainer);
        TextView tvLink = new TextView(getActivity());
        LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Incremented before use, so this view's id differs from every other view created for the
        // link container.
        lastlyAddedLinkTextViewID++;

        lLayoutParams.setMargins(OSUtils.getDip(getActivity(), 12), OSUtils.getDip(getActivity(), 12),
                OSUtils.getDip(getActivity(), 12), OSUtils.getDip(getActivity(), 12));
        tvLink.setLayoutParams(lLayoutParams);
        tvLink.setId(lastlyAddedLinkTextViewID);

        tvLink.setTextColor(getActivity().getResources().getColor(R.color.color_telekom_list_header_on));
        tvLink.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.txt_small_size));

        tvLink.setTypeface(App.get().fontCommon);


        tvLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, the user gets only an info dialog. Online, a confirmation dialog
                // appears; on OK, the browser is opened only if the activity's
                // shouldContinueToUrl() allows it. If starting the intent throws, for example when
                // no app handles ACTION_VIEW, the URL opens in the activity's webview.
                if(!NetworkUtils.isOnline(App.get())) {
                    DialogUtils.showDialog1((AppCompatActivity) getActivity(), getString(R.string.OFFLINE_TITLE), getString(R.string.INFO_POPUP_NETWORK_DESC), getString(R.string.OK), new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog p_Dialog) {
                            DialogUtils.dismiss();
                        }
                    }, null, 0);
                } else {
                    DialogUtils.showDialog2((AppCompatActivity) getActivity(), null, getString(R.string.EXTERNAL_LINK_DESC), getString(R.string.OK), getString(R.string.CANCEL),
                            0, new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog p_Dialog) {
                                    super.onPositive(p_Dialog);

                                    try {
                                        if (((WTGActivity) getActivity()).shouldContinueToUrl()) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlTextLink));
                                            startActivity(browserIntent);
                                        }
                                    } catch (Exception e) {
                                        ((WTGActivity) getActivity()).openUrlInWebview(urlTextLink);
                                    }
                                }

                                @Override
                                public void onNegative(MaterialDialog p_Dialog) {
                                    super.onNegative(p_Dialog);
                                }
                            }, null);
                }
            }
        });

        // toString() yields only the characters, so the label is parsed as HTML from plain text;
        // the colour shown comes from setTextColor above.
        tvLink.setText(Html.fromHtml(linkSpan.toString()));
        linkContainer.addView(tvLink);
    }

    /**
     * Adds the leftover link text as a plain black view, appended to the container after any views
     * added earlier.
     */
    private void generateLinkDescTextView(String maybeLinkDesc) {
        SpannableStringBuilder linkDescSpan = new SpannableStringBuilder();

        LinearLayout linkContainer = (LinearLayout) getActivity().findViewById(R.id.linkcontainer);
        TextView tvLinkDesc = new TextView(getActivity());
        LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvLinkDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.txt_small_size));

        lastlyAddedLinkTextViewID++;

        lLayoutParams.setMargins(OSUtils.getDip(getActivity(), 12), OSUtils.getDip(getActivity(), 12),
                OSUtils.getDip(getActivity(), 12), OSUtils.getDip(getActivity(), 12));

        tvLinkDesc.setLayoutParams(lLayoutParams);
        tvLinkDesc.setId(lastlyAddedLinkTextViewID);

        tvLinkDesc.setMovementMethod(LinkMovementMethod.getInstance());

        tvLinkDesc.setTextColor(Color.BLACK);

        tvLinkDesc.setTypeface(App.get().fontCommon);

        linkDescSpan.append(maybeLinkDesc);
        linkContainer.addView(tvLinkDesc);
        tvLinkDesc.setText(linkDescSpan);
    }

    /**
     * The dialog body is the title, a blank line, then the description string.
     */
    private void showGlossaryDesc(String title, int descStringID) {
        DialogUtils.showDialog1((AppCompatActivity) getActivity(), null, title + "\n\n" + getActivity().getString(descStringID),
                App.get().getString(R.string.OK), new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog p_Dialog) {
                        DialogUtils.dismiss();
                    }
                }, null, 0);
    }

    /**
     * The URL field holds the glossary title. onClick opens the glossary dialog instead of
     * following a link, and updateDrawState removes the underline, leaving the colour to a
     * ForegroundColorSpan.
     */
    public class ClickableURLSpan extends URLSpan {
        private int resID = 0;
        private String title = "";

        public ClickableURLSpan(String url, int strResource) {
            super(url);
            title = url;
            resID = strResource;
        }

        @Override
        public void onClick(View widget) {
            showGlossaryDesc(title, resID);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Opens the system settings screen with request code 0, which onActivityResult does not
     * handle.
     */
    public class ClickableSettingsSpan extends URLSpan {
        public ClickableSettingsSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
        }
    }

    /**
     * Adds the settings hint and turns each match of the SETTINGS string into a span that opens
     * system settings. That string is used as a regex, and the text is set twice: first plain so
     * it can be read back, then with spans.
     */
    private void generateSettingsInfoTextView() {
        SpannableStringBuilder linkDescSpan = new SpannableStringBuilder();

        LinearLayout linkContainer = (LinearLayout) getActivity().findViewById(R.id.linkcontainer);
        TextView tvLinkDesc = new TextView(getActivity());
        LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvLinkDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.txt_small_size));

        lastlyAddedLinkTextViewID++;

        lLayoutParams.setMargins(OSUtils.getDip(getActivity(), 12), OSUtils.getDip(getActivity(), 12),
                OSUtils.getDip(getActivity(), 12), OSUtils.getDip(getActivity(), 12));

        tvLinkDesc.setLayoutParams(lLayoutParams);
        tvLinkDesc.setId(lastlyAddedLinkTextViewID);

        tvLinkDesc.setText(getActivity().getString(R.string.TEST_SECURITY_INFOS_SETTINGS_INFO));
        tvLinkDesc.setMovementMethod(LinkMovementMethod.getInstance());
        tvLinkDesc.setTextColor(Color.BLACK);
        tvLinkDesc.setTypeface(App.get().fontCommon);

        Matcher matcher = Pattern.compile(getActivity().getString(R.string.SETTINGS)).matcher(tvLinkDesc.getText().toString());
        linkDescSpan.append(tvLinkDesc.getText().toString());
        while (matcher.find()) {
            int matchStart = matcher.start();
            int matchEnd = matcher.end();
            String settingsStr = tvLinkDesc.getText().toString().subSequence(matchStart, matchEnd).toString();

            linkDescSpan.setSpan(new ClickableSettingsSpan(settingsStr), matchStart, matchEnd, 0);
            linkDescSpan.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.color_telekom_list_header_on)), matchStart, matchEnd, 0);
        }

        linkContainer.addView(tvLinkDesc);
        tvLinkDesc.setText(linkDescSpan);
    }

    /**
     * Removes every child except the two static views, the separator line and the link title, so
     * the link block can be rebuilt from scratch.
     */
    private void cleanLinkContainer() {
        if (getActivity() != null) {
            LinearLayout linkContainer = (LinearLayout) getActivity().findViewById(R.id.linkcontainer);
            if (linkContainer != null) {
                // iterate backwards so removing a child does not skip the next one
                for (int i = linkContainer.getChildCount() - 1; i >= 0; i--) {
                    View view = linkContainer.getChildAt(i);
                    if (view != null &&
                            view.getId() != R.id.feature_details_txt_line &&
                            view.getId() != R.id.feature_details_txt_linktitle) {
                        linkContainer.removeView(view);
                    }
                }
            }
        }
    }
}
