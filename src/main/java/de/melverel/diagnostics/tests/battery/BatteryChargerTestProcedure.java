/*
 * Runs an interactive charger check: it inflates a custom layout, shows whether the device is
 * charging, and binds to BatteryChargerTestService, whose binder calls back into this class as a
 * listener. runTest builds the views first and then binds, and onServiceConnected registers the
 * listener, after which onChargingStateChanged, measureProgress and onMeasureEnded update the
 * screen. A result reaches test.onCompleted when measuring ends, when the battery is full, when
 * continue is pressed, or when a speed-check press finds no charging, while skip reports
 * onSkipped. The XML timeout sizes the progress bar, is passed to the service check and fills the
 * on-screen message.
 */
package de.melverel.diagnostics.tests.battery;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.engine.TestResult;
import de.melverel.diagnostics.services.BatteryChargerTestService;
import de.melverel.diagnostics.utils.battery.BatteryUtils;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.xml.ConfigurationException;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

import timber.log.Timber;

public class BatteryChargerTestProcedure extends HardwareTestProcedure implements
                                                                      BatteryChargerTestService.BatteryChargerListener {
    /**
     * Defaults to 6 and is replaced in initialize by the "timeout" attribute, so a configured
     * value takes effect only if initialize runs before runTest.
     */
    private Integer                      nTimeOut       = 6;
    /**
     * Root of the inflated layout; every view field below is looked up from it, so it must be set
     * by setUpGUIForCustomLayout before initCommonGUI runs.
     */
    private transient RelativeLayout     lin            = null;
    private ImageView       imageView;
    private TextView        batteryStatusTxt;
    private TextView        batteryConnectionMessage;
    /**
     * Returned as-is by getTestImgIconId.
     */
    protected int                        imgIconId;
    private Button          btnSpeedCheck;
    private Button          btnSkip;
    private Button          btnContinue;
    /**
     * Set in onServiceConnected; stays null until the service binding completes.
     */
    private transient BatteryChargerTestService.BatteryBinder   batteryBinder  = null;
    /**
     * Last text passed to onMeasureEnded; the continue button bases its pass or fail on it and
     * treats null as a pass.
     */
    private String          sTestResult;
    private ProgressBar     progressBar;

    @Override public void measureProgress(int percentage) {
        // Progress and the speed-check button are shown in turn: while a measurement reports
        // progress, the button is hidden.
        progressBar.setVisibility(View.VISIBLE);
        btnSpeedCheck.setVisibility(View.GONE);
        progressBar.setProgress(percentage);

    }

    @Override public void onMeasureEnded(String result) {

        // Continue is enabled only here, once a measurement has produced a result text.
        btnContinue.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        sTestResult = result;
        batteryConnectionMessage.setText(sTestResult);
        final TestResult testResult = new TestResult();
        // The binding is released before the result is reported, so later service callbacks stop
        // reaching this screen through the connection.
        unbindChargerService();
        // Passes only when the result text contains the localized fast or fair charging status
        // string; any other text, such as a slow status, fails.
        testResult.data = sTestResult.contains(
                Diagnostics.get().ctx.getString(R.string.BATTERY_CHARGERING_STATUS_FAST)) ||
                          sTestResult.contains(Diagnostics.get().ctx
                                  .getString(R.string.BATTERY_CHARGERING_STATUS_FAIR));
        testResult.comment = sTestResult;
        test.onCompleted(testResult);

    }

    /**
     * Any exception from unbindService is swallowed, so calling this when not bound, or calling it
     * twice, does no harm; Android throws IllegalArgumentException when the connection is not
     * registered.
     */
    private void unbindChargerService() {
        try {
            if (batteryChargerConnection != null) {
                gui.getApplicationContext().unbindService(batteryChargerConnection);
            }
        } catch (Exception e) {
            //ignore
        }
    }


    @Override
    public void onChargingStateChanged(int count, int textId, int buttonId, int imgId, int stateId) {

        // A level of exactly 100 ends the test at once, since a full battery cannot be measured
        // for charge speed; the listener is removed and the binding released before the result is
        // reported.
        if (BatteryUtils.getBatteryChargelevel() == 100) {
            if (batteryBinder != null) {
                batteryBinder.removeBatteryChargerListener(this);
                unbindChargerService();
            }
            batteryConnectionMessage.setText(Diagnostics.get().ctx.getString(R.string.BATTERY_FULL_CHARGE_MESSAGE));
            // The full-battery result carries only a comment; data is left as TestResult sets it
            // by default.
            final TestResult testResult = new TestResult();
            testResult.comment = Diagnostics.get().ctx
                    .getString(R.string.BATTERY_FULL_CHARGE_RESULT_MESSAGE);
            test.onCompleted(testResult);
            cleanUp();

        } else {
            // The four resource ids come from the service and are applied through updateUI, then
            // the speed-check button is shown again so the user can start or restart a check.
            updateUI(textId, buttonId, imgId, stateId);
            btnSpeedCheck.setVisibility(View.VISIBLE);
            // While the service is in its calculating mode, the generic state message is
            // overwritten with the speed-check message, in which $VALUE is replaced by nTimeOut,
            // for example "6".
            if (BatteryChargerTestService.bIsCalculateMode) {
                final String messageText = Diagnostics.get().ctx
                        .getString(R.string.BATTERY_SPEED_CHECK_MESSAGE)
                        .replace("$VALUE", String.valueOf(nTimeOut));
                batteryConnectionMessage.setText(messageText);
            }
        }
    }

    @Override public void onNoChargingSource() {
        // Shows the unplugged status, the connect-to-charger button label and the charger message,
        // then hides progress so only the button is offered.
        updateUI(R.string.BATTERY_CHARGER_UNPLUGGED, R.string.BATTERY_CHARGER_BUTTON_CONNECT_TO_CHARGER,
                R.drawable.battey_status_unplugged, R.string.BATTERY_CHARGER_AC_CHARGER_MESSAGE);
        progressBar.setVisibility(View.GONE);
        btnSpeedCheck.setVisibility(View.VISIBLE);
        cleanUp();
    }

    /**
     * Connection object shared by runTest, which binds with it, and unbindChargerService, which
     * releases it.
     */
    private final ServiceConnection batteryChargerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            Timber.d("Service '%s' has connected with IBinder '%s'", className, service);

            // On a reconnect, this procedure is detached from the previous binder before the
            // reference is replaced, so it is not left registered on a stale binder.
            if (batteryBinder != null) {
                batteryBinder.removeBatteryChargerListener(BatteryChargerTestProcedure.this);
            }
            // The cast assumes the service returns its BatteryBinder from onBind.
            batteryBinder = (BatteryChargerTestService.BatteryBinder) service;

            if (batteryBinder == null) {
                Timber.w(new RuntimeException("Could not bind to BatteryChargerTestService"),
                        "batteryBinder is null");
                return;
            }

            btnSpeedCheck.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // Register for Battery Status/Charging status and level changes
            batteryBinder.addBatteryChargerListener(BatteryChargerTestProcedure.this);
            Timber.d("Successfully bound to battery charger service!");
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // The loss is logged only while the hosting activity is still alive; a disconnect
            // during teardown is expected and not reported.
            Activity currentActivity = gui;
            if (null != currentActivity && !currentActivity.isFinishing()) {
                Timber.w("Lost connection to %s", className);
            }
        }
    };

    @Override protected void runTest() {

        // One TestResult is shared by the speed-check and continue handlers below, so whichever
        // completes the test fills this object.
        final TestResult testResult = new TestResult();
        // Views must exist before initCommonGUI looks them up and before progressBar is used
        // below.
        setUpGUIForCustomLayout();
        final boolean bIsCharing = BatteryUtils.isMobileCharging();
        initCommonGUI(bIsCharing);
        try {
            // The bar's maximum is nTimeOut times 60000; with the default of 6 it is 360000.
            final int nMillisecond = nTimeOut * 60000;
            progressBar.setMax(nMillisecond);
        } catch (Exception e) {
            test.onResultImpossible("-");
        }

        // bind to charging battery service
        Logger.dbg(this.getClass().getSimpleName(),
                "checkChargerSpeed - startTimeStamp - " + progressBar.getMax());
        // On the first run no binding exists yet, so the speed-check button is shown and
        // registration waits for onServiceConnected; a binder kept from an earlier binding is
        // registered and started immediately.
        if (batteryBinder != null) {
            batteryBinder.addBatteryChargerListener(BatteryChargerTestProcedure.this);
            batteryBinder.startCheckWithTimeout(nTimeOut);
        } else
        {
            btnSpeedCheck.setVisibility(View.VISIBLE);
        }
        Intent serviceIntent = new Intent(gui.getApplicationContext(), BatteryChargerTestService.class);
        // BIND_AUTO_CREATE starts the service if needed; binding on the application context keeps
        // the connection independent of the activity's own binding lifetime.
        gui.getApplicationContext()
                .bindService(serviceIntent, batteryChargerConnection, Context.BIND_AUTO_CREATE);
        btnSpeedCheck.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {

                if (batteryBinder != null) {
                    // Starts the timed check only if the service is already bound; the charging
                    // state is checked next either way.
                    batteryBinder.startCheckWithTimeout(nTimeOut);
                }
                // Refreshes the cached battery values so isMobileCharging reflects the current
                // plug state rather than the value read when runTest started.
                BatteryUtils.processforFetchingBatteryValues(Diagnostics.get().ctx);
                if (!BatteryUtils.isMobileCharging()) {
                    // No charger connected at press time fails the test with the charger-problem
                    // message.
                    testResult.data = false;
                    testResult.comment = Diagnostics.get().ctx
                            .getString(R.string.BATTERY_CHARGER_PROBLEM_MESSAGE);
                    test.onCompleted(testResult);

                } else {
                    // While charging, the screen switches to measuring mode: progress shown,
                    // button hidden, charging icon and status, and the timeout message.
                    progressBar.setVisibility(View.VISIBLE);
                    btnSpeedCheck.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.battey_status_ok);
                    batteryStatusTxt.setText(gui.getString(R.string.CURRENT_STATUS) + " " + gui.getString(
                            R.string.BATTERY_CHARGERING_STATUS_CHARGING));
                    final String messageText = Diagnostics.get().ctx
                            .getString(R.string.BATTERY_SPEED_CHECK_MESSAGE)
                            .replace("$VALUE", String.valueOf(nTimeOut));
                    batteryConnectionMessage.setText(messageText);
                }

            }
        });
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                test.onSkipped();
            }
        });
        btnContinue.setOnClickListener(new View.OnClickListener() {

            // Passes unless the stored text lacks the fast and fair status strings; the comment
            // is the text onMeasureEnded stored last.
            @Override public void onClick(View v) {
                testResult.data = sTestResult == null || sTestResult.contains(
                        Diagnostics.get().ctx.getString(R.string.BATTERY_CHARGERING_STATUS_FAST)) ||
                                  sTestResult.contains(Diagnostics.get().ctx
                                          .getString(R.string.BATTERY_CHARGERING_STATUS_FAIR));
                testResult.comment = sTestResult;
                test.onCompleted(testResult);
            }
        });

    }

    /**
     * Detaches the listener and releases the service binding.
     */
    @Override public void abort() {

        // Detaches from the binder first so no callback arrives while the binding is being
        // released.
        if (batteryBinder != null) {
            batteryBinder.removeBatteryChargerListener(BatteryChargerTestProcedure.this);
        }
        unbindChargerService();
    }

    @Override public void cleanUp() {}

    @Override public void initialize(Attributes attributes) {
        // Integer.valueOf throws NumberFormatException if the attribute text is not a whole
        // number.
        nTimeOut = Integer.valueOf(
                XMLUtils.getAttribute(attributes, "timeout", "TestBatteryCharger"));
    }

    @Override protected void onNestedXMLElementStarted(String localName, Attributes attributes) {
    }

    @Override protected void onNestedXMLElementEnded(String localName) {}

    @Override protected void verify() throws ConfigurationException {}

    @Override protected void initializeTransientFields() {}

    @Override protected boolean isConfigurationObligatory() {
        return false;
    }

    @Override
    public int getTestImgIconId() {
        return this.imgIconId;
    }

    /**
     * Each argument is a resource id: status text, shown after the CURRENT_STATUS prefix, the
     * speed-check button label, the central image, and the message text.
     */
    private void updateUI(int textId, int buttonId, int imgId, int stateId) {
        batteryStatusTxt.setText(
                Diagnostics.get().ctx.getString(R.string.CURRENT_STATUS) + " " +
                gui.getString(textId));
        btnSpeedCheck.setText(Diagnostics.get().ctx.getString(buttonId));
        imageView.setImageResource(imgId);
        batteryConnectionMessage.setText(Diagnostics.get().ctx.getString(stateId));
    }

    /**
     * With attachToRoot set to true, inflate returns the RelativeLayout passed in, so the cast
     * holds and lin keeps the inflated content.
     */
    public void setUpGUIForCustomLayout() {
        LayoutInflater inflater = LayoutInflater.from(gui);
        lin = new RelativeLayout(gui);
        lin = (RelativeLayout) inflater.inflate(R.layout.test_battery_charger, lin, true);
        setUpGUIForCustomLayout(lin);
        btnSpeedCheck = (Button) lin.findViewById(R.id.btn_continue_charger);
        btnSpeedCheck.setVisibility(View.VISIBLE);

    }

    /**
     * Three cases pick the message and button state: charging at 100 percent disables speed check
     * and shows the full-charge message; charging below full enables it with the speed-check info;
     * not charging enables it with the charger message.
     */
    private void initCommonGUI(boolean isCharging) {
        imageView = (ImageView) lin.findViewById(R.id.img_test_central_icon);
        imageView.setImageResource(isCharging ? R.drawable.battey_status_ok
                : R.drawable.battey_status_unplugged);
        btnSpeedCheck = (Button) lin.findViewById(R.id.btn_continue_charger);
        btnSkip = (Button) lin.findViewById(R.id.btn_back_hardware);
        btnContinue = (Button) lin.findViewById(R.id.btn_hw_continue);
        btnSpeedCheck.setText(isCharging ? Diagnostics.get().ctx
                        .getString(R.string.BATTERY_CHARGER_BUTTON_SPEED_CHECK)
                : Diagnostics.get().ctx
                        .getString(R.string.BATTERY_CHARGER_BUTTON_CONNECT_TO_CHARGER));
        batteryStatusTxt = (TextView) lin.findViewById(R.id.batteryconnectedstatus_txt);
        batteryConnectionMessage = (TextView) lin.findViewById(R.id.batterystatusmessage_txt);
        progressBar = (ProgressBar) lin.findViewById(R.id.battery_charger_progress);
        batteryStatusTxt.setText(
                gui.getString(R.string.CURRENT_STATUS) + " " + (isCharging ? gui.getString(
                R.string.BATTERY_CHARGERING_STATUS_CHARGING) : gui.getString(
                R.string.BATTERY_CHARGERING_STATUS_NOT_CHARGING)));
        if (BatteryUtils.getBatteryChargelevel() == 100 && isCharging) {
            batteryConnectionMessage.setText(Diagnostics.get().ctx.getString(R.string.BATTERY_FULL_CHARGE_MESSAGE));
            btnSpeedCheck.setEnabled(false);
        } else if (isCharging) {
            batteryConnectionMessage.setText(Diagnostics.get().ctx
                    .getString(R.string.BATTERY_CHARGER_SPEED_CHECK_INFO));
            btnSpeedCheck.setEnabled(true);
        } else {
            batteryConnectionMessage.setText(Diagnostics.get().ctx
                    .getString(R.string.BATTERY_CHARGER_AC_CHARGER_MESSAGE));
            btnSpeedCheck.setEnabled(true);
        }

    }

}
