/*
 * Presents the security tile screen: on creation it makes sure the shared Diagnostics engine
 * exists, resets its test queue and binds each tile to the model test whose title matches a
 * localized string, with one tile opening an external page instead. Tapping a test tile subscribes
 * the broadcast receiver and runs that test; when the engine broadcasts result_test the receiver
 * stores the test as current, swaps in a TestSecurityFragment and unsubscribes. Back from the
 * toolbar or the activity pops the back stack and, on DiagnosticsActivity, hides the side frame.
 * onDestroy unsubscribes the receiver and restores the activity's action bar and toolbar icon.
 */
package de.meldalio.android.smartphonehilfe.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.engine.Test;

import java.util.List;

/**
 * Implementing WTGActivity.OnBackPressed lets the hosting activity route Back here, where it ends
 * in handleBackEvent(true).
 */
public class TestSecurityGroupsFragment extends Fragment implements WTGActivity.OnBackPressed {

    // Set to the current time whenever a security test is started.
    long callerID = 2;

    @Override
    public View onCreateView(LayoutInflater lii, ViewGroup vg, Bundle bundle) {

        final ViewGroup v = (ViewGroup) lii.inflate(R.layout.fragment_security_groups_grid, vg, false);

        // Set icon to about
        ((WTGActivity) getActivity()).setUpToolbarAboutIcon(false, true);

        // Setup global Diagnostics:
        if (Diagnostics.get() == null) {
            // The calls right after rely on Diagnostics.get() returning an instance once this
            // constructor has run.
            new Diagnostics(getActivity());
        }

        // Reset test queue:
        Diagnostics.get().clearTests();
        // Reset before binding so the queue and finished flag of a previous run do not carry into
        // tests started from this screen.
        Diagnostics.get().allTestsFinished = false;

        Iterable<Test> testList = DiagnosticsModel.get().allTests();
        // Tiles are matched by exact title comparison with localized strings, so a tile whose
        // title matches no test gets no click listener.
        for (Test test : testList) {

            if (test.getTitle().equals(App.get().getString(R.string.TEST_SECURITY_COMMUNICATION_TITLE))) {
                ((LinearLayout) v.findViewById(R.id.lin_sec_comm)).setOnClickListener(new clickListener(test, getString(R.string.TEALIUM_TRACK_SEC_COMM), "TEST_SECURITY_COMMUNICATION"));

            } else if (test.getTitle().equals(App.get().getString(R.string.TEST_SECURITY_DATA_TITLE))) {
                ((LinearLayout) v.findViewById(R.id.lin_sec_privacy)).setOnClickListener(new clickListener(test, getString(R.string.TEALIUM_TRACK_SEC_PRIVACY), "TEST_SECURITY_COMMUNICATION"));

            } else if (test.getTitle().equals(App.get().getString(R.string.TEST_SECURITY_APPS_TITLE))) {
                ((LinearLayout) v.findViewById(R.id.lin_sec_apps)).setOnClickListener(new clickListener(test, getString(R.string.TEALIUM_TRACK_SEC_APPS), "TEST_SECURITY_COMMUNICATION"));

            } else if (test.getTitle().equals(App.get().getString(R.string.TEST_SECURITY_INFOS_TITLE))) {
                ((LinearLayout) v.findViewById(R.id.lin_sec_advisor)).setOnClickListener(new clickListener(null, getString(R.string.TEALIUM_TRACK_SEC_ADVISOR), null));
            }
        }

        // Setup action bar (hide menu icon):
        ((WTGActivity) getActivity()).setUpActionBar(false, getString(R.string.HOME_SECURITY_TITLE));

        return v;
    }

    private class clickListener implements View.OnClickListener {

        public Test test;
        public String testName;
        public String testId;

        /**
         * testId receives the tracking key passed second and testName the label passed third;
         * onClick uses only testId and test.
         */
        public clickListener(Test test, String testId, String testName) {
            this.test = test;
            this.testName = testName;
            this.testId = testId;
        }

        @Override
        public void onClick(View v) {
            // Each tap is tracked first, whether it then starts a test or opens the dialog.
            App.get().track(testId, false);
            if (test != null) {
                startSecurityTest(test);
            } else {
                // A null test marks the advisor tile, which asks for confirmation before leaving
                // the app.
                DialogUtils.showDialog2((AppCompatActivity) getActivity(),
                        getString(R.string.TEST_SECURITY_EXT_LINK_TITLE),
                        getString(R.string.EXTERNAL_LINK_DESC),
                        getString(R.string.OK),
                        getString(R.string.CANCEL),
                        0,
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);

                                // Aborts without opening the browser when the activity's
                                // shouldContinueToUrl check returns false.
                                if (!((WTGActivity) getActivity()).shouldContinueToUrl()) return;

                                Intent i = new Intent(Intent.ACTION_VIEW);
                                // ACTION_VIEW with the configured advisor URL lets the system
                                // choose an app to open it.
                                i.setData(Uri.parse(App.get().sSecurityAdvisorUrl));
                                startActivity(i);
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                                // On Cancel: Resume test (in any status).
                                Diagnostics.get().resume();
                            }
                        }, null);
            }
        }
    }

    /**
     * Subscribed by startSecurityTest; it handles one result_test broadcast and then unsubscribes
     * itself.
     */
    BroadcastReceiver rec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("result_test")) {
                final Test t = (Test) intent.getSerializableExtra("extra_test_result");
                // Navigation is skipped when the activity is gone or finishing, but the receiver
                // still unsubscribes below.
                if (getActivity() != null && !getActivity().isFinishing() && getActivity().getIntent() != null) {
                    //launch fragment
                    Diagnostics.get().currentTest = t;

                    // Navigate to test-fragment:
                    // Switch fragment:
                    TestSecurityFragment testSecurityFragment = new TestSecurityFragment();
                    ((WTGActivity) getActivity()).testSecurityFragment = testSecurityFragment;
                    // The new fragment is also stored on the activity; handleBackEvent and
                    // onDestroy clear that reference again.
                    FragmentTransaction fragmentTrans = getActivity().getSupportFragmentManager().beginTransaction();

                    if (testSecurityFragment.isAdded()) {
                        fragmentTrans.show(testSecurityFragment);

                    } else {
                        // Replaces the content frame and records the transaction so Back returns
                        // to this tile screen.
                        fragmentTrans.replace(((WTGActivity) getActivity()).getFragmentFrameID(true), testSecurityFragment);
                        fragmentTrans.addToBackStack(null);
                    }
                    // commitAllowingStateLoss because the broadcast can arrive after the activity
                    // saved its state, where commit() would throw.
                    fragmentTrans.commitAllowingStateLoss();
                }
                // Unsubscribing after each result_test keeps one tap from opening the result
                // screen more than once.
                Diagnostics.get().unsubscribeFromDiagnostics(rec);
            }
        }
    };

    private void handleBackEvent(boolean fromBackKey) {
        // Hide tablet frame:
        boolean isTablet = getActivity() instanceof DiagnosticsActivity;
        // DiagnosticsActivity is treated as the tablet layout: its side frame is hidden and the
        // app title restored.
        if (isTablet) {
            // Hide frame on tablets:
            getActivity().findViewById(R.id.content_frame).setVisibility(View.GONE);
            ((WTGActivity) getActivity()).setUpActionBar(true, getString(R.string.app_name));
        }

        ((WTGActivity) getActivity()).testSecurityFragment = null;

        // Tealium track:
        App.get().track(getString(R.string.TEALIUM_TRACK_SEC_BACK), false);

        // Show parent fragment (from back-stack):
        if (getActivity() != null && isAdded() && getActivity().getSupportFragmentManager() != null) {
            // Pops only while the fragment is still added, returning to the screen below on the
            // back stack.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void startSecurityTest(Test test) {
        callerID = System.currentTimeMillis();
        // Receive the test result to open the security test screen:
        Diagnostics.get().subscribeToDiagnostics(rec);
        // The receiver is subscribed before runTest so it is registered before the test can
        // broadcast its result.
        Diagnostics.get().runTest(test.getIdaId(), -2L);
    }

    @Override
    public void onBackButtonPressed() {
        this.handleBackEvent(true);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

       /*
        * view set up
        */
        if (v.findViewById(R.id.tablet_content_frame) != null) {
            // On tablets: start the apps security test right away:
            startSecurityTest(DiagnosticsModel.get().getTestByName("TestSecurityApps"));
        }

        // On API 21 and up the Toolbar's navigation listener handles the up arrow; below that the
        // listener goes on the toolbar's second child view instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setNavigationOnClickListener(v1 -> handleBackEvent(false));

        } else {
            ViewGroup toolbar = (ViewGroup) getActivity().findViewById(R.id.toolbar);
            toolbar.getChildAt(1).setOnClickListener(v1 -> handleBackEvent(false));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Diagnostics.get() != null) {
            // Removes the receiver so a result broadcast arriving later does not reach a destroyed
            // fragment.
            Diagnostics.get().unsubscribeFromDiagnostics(rec);
        }
        // Hide tablet frame:
        boolean isTablet = getActivity() instanceof DiagnosticsActivity;
        if (isTablet) {
            // Hide frame on tablets:
            getActivity().findViewById(R.id.content_frame).setVisibility(View.GONE);
        }

        // Show original action bar:
        ((WTGActivity) getActivity()).setUpActionBar(true, getString(R.string.app_name));
        ((WTGActivity) getActivity()).setUpToolbarAboutIcon(true, false);

        ((WTGActivity) getActivity()).testSecurityFragment = null;
    }

    @Override
    public void onResume() {
        // Reapplied each time the screen returns to the foreground, with different flags than in
        // onCreateView.
        super.onResume();
        ((WTGActivity) getActivity()).setUpToolbarAboutIcon(false, false);
    }
}
