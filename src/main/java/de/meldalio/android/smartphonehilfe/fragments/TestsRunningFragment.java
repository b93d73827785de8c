/*
 * Drives one diagnostics test group screen through three phases: the intro with the group's title,
 * description and a start button, the running state after the button starts the tests, and the
 * results, where the list and header texts are rebuilt from the solutions and failures held by
 * Diagnostics.get() and DiagnosticsModel.get(). onViewCreated binds the cached widget fields, and
 * resetFixesView, setUpViewForResults and the other helpers read those fields without null checks,
 * so they must run after the binding. The inflated root is kept in view, and onCreateView hands it
 * back on recreation unless the activity's resetFragmentView flag asks for a fresh layout.
 * ClickableSpan turns link text into either a shop finder dialog or an explanation screen for a
 * group.
 */
package de.meldalio.android.smartphonehilfe.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.gui.ContactActivity;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.meldalio.android.smartphonehilfe.gui.WhatIsBeingTestedActivity;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.engine.Test;
import de.melverel.diagnostics.utils.battery.BatteryUtils;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.network.SIMUtils;
import de.melverel.diagnostics.utils.os.OSUtils;

import java.util.Locale;

/**
 * The fragment reads the current test group and the result state from the Diagnostics and
 * DiagnosticsModel singletons instead of its own arguments, so the same instance can rebuild its
 * screen after rotation or a language change.
 */
public class TestsRunningFragment extends Fragment
{
    /**
     * Cached root layout; once it is set, onCreateView returns it again instead of inflating while
     * the activity's resetFragmentView is false.
     */
    protected ViewGroup view;
    LinearLayout testsView;
    /**
     * These widgets are bound once in onViewCreated and reused by every helper below; calling a
     * helper before the binding dereferences null.
     */
    Button btnContinue;
    ImageView icon;
    TextView topTitle, topDesc, txtLink, txtFixesDesc;

    // cached vars
    boolean areTestsRunning = false;

    /**
     * Rebuilds the result list and the header texts. With isHWTests true, every row is styled as a
     * problem with an arrow whatever its solution result is; otherwise each row is styled from
     * solutions.get(i), so row i is assumed to match solution i.
     */
    public void resetFixesView(boolean isHWTests)
    {
        // Nothing is touched while the fragment is detached, since getResources and getActivity
        // casts further down need an attached activity.
        if (getActivity() == null || !isAdded())
            return;

        ((ViewGroup) view.findViewById(R.id.list_confirming_tests)).removeAllViews();

        // testsView is only assigned for the hardware group 5; for other groups it stays null, and
        // the list_confirming_tests container cleared just above is used instead.
        if (testsView != null)
            testsView.removeAllViews();

        txtFixesDesc.setVisibility(View.VISIBLE);

        Diagnostics.get().resetGUIAfterHWTest();

        LinearLayout testsView = this.testsView;
        if (testsView == null)
            testsView = (LinearLayout) view.findViewById(R.id.list_confirming_tests);

        // Inflates one telekom_test_item row per test that has a solution into the chosen
        // container, which the loop below then restyles by child index.
        Diagnostics.get().initFixesResultsView(Diagnostics.get().getTestsWithSolutions(), testsView, R.layout.telekom_test_item,
                 R.id.txt_test_item_title, R.id.txt_test_item_desc, R.id.img_test_status);

        topDesc.setVisibility(View.GONE);

        // Across all solutions, hasFixed ends true if any result is 1; skipped stays true only if
        // every result is 2, and also when there are no solutions.
        boolean hasFixed = false;
        boolean skipped = true;

        for(int i=0; i < testsView.getChildCount(); i++) {

            testsView.getChildAt(i).findViewById(R.id.txt_test_item_desc).setSelected(true);

            if (isHWTests) {
                testsView.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.color_telekom_list_item_problem));
                ((ImageView) testsView.getChildAt(i).findViewById(R.id.img_test_status)).setImageResource(R.drawable.arrow);
            } else {
                // Result 0 gets the problem background and arrow, and result 2 keeps the default
                // look. Result 1, or an empty solution list, takes the else branch and shows the
                // skipped icon; for result 1 that icon is replaced by status_ok just below.
                // Example: results [1, 0] give row 0 status_ok and row 1 the problem style.
                if (Diagnostics.get().solutions.size() > 0 && Diagnostics.get().solutions.get(i).getSolutionResult() != 1) {
                    if (Diagnostics.get().solutions.get(i).getSolutionResult() == 0) {
                        testsView.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.color_telekom_list_item_problem));
                        ((ImageView) testsView.getChildAt(i).findViewById(R.id.img_test_status)).setImageResource(R.drawable.selector_arrow);
                    }
                } else {
                    setUpViewForResults();
                    ((ImageView) testsView.getChildAt(i).findViewById(R.id.img_test_status)).setImageResource(R.drawable.skipped);
                }
            }

            // check whether all fixes were skipped and whether any fix was performed
            if (Diagnostics.get().solutions.size() > 0 ) {

                // Example: results [2, 2] leave skipped true, while [2, 1] set it false and also
                // set hasFixed.
                if (Diagnostics.get().solutions.get(i).getSolutionResult() != 2)
                    skipped = false;

                if (Diagnostics.get().solutions.get(i).getSolutionResult() == 1) {
                    hasFixed = true;
                    ((ImageView) testsView.getChildAt(i).findViewById(R.id.img_test_status)).setImageResource(R.drawable.status_ok);
                }
            }

            // The loop counter is copied because the click lambda may only capture an effectively
            // final value.
            final int fixId = i;

            // Each row opens TestFixesFragment with its index as fix_id and pushes it onto the
            // back stack.
            testsView.getChildAt(i).setOnClickListener(v ->
            {
                setUpViewForResults();
                Fragment f = new TestFixesFragment();
                Bundle b = new Bundle();
                b.putInt("fix_id", fixId);
                f.setArguments(b);

               ((WTGActivity) getActivity()).switchToFragment(f, true, false);
            });
        }

        // The group id comes from the activity, not from the current test group, and it picks the
        // header texts below.
        int groupId = ((DiagnosticsFragmentActivity) getActivity()).getDiagnosticsTestGroupIdaId();

        setUpTestsDoneTitleAndDesc(groupId);

        // test failed -> search shop
        if (DiagnosticsModel.get().getNumTestsWithFailures() > 0) {
            // With any failed test, the link switches from "what is tested" to the shop search; a
            // ClickableSpan with id 0 opens the shop finder dialog.
            txtLink.setText(R.string.DIAGNOSTICS_FIND_SHOPS);
            txtLink.setVisibility(View.VISIBLE);
            GUIUtils.setUpLink(getString(R.string.DIAGNOSTICS_FIND_SHOPS), new ClickableSpan(0, getActivity()), getActivity(), txtLink);

            // remove test list view below recommendation
            testsView.removeAllViews();

            // show result icon
            ((ImageView) view.findViewById(R.id.reltopicontests)).setImageResource(R.drawable.ic_tests_error);

            // Set only when test 201 failed, and then ends the whole method early.
            boolean testGroupFailed = false;

            for(Test t : DiagnosticsModel.get().allTests())
            {
                System.out.println("@@@@@@@@@@@@ test id: " + t.getIdaId());

                // check if tests failed
                if (t.getResultEvaluation() == 6) {

                    // Test 69 failing replaces the title and icon with the battery-broken state;
                    // other failed tests only add a row.
                    if (t.getIdaId() == 69) {
                        topTitle.setText(R.string.DIAGNOSTICS_BATTERY_BROKEN);
                        ((ImageView) view.findViewById(R.id.reltopicontests)).setImageResource(R.drawable.ic_diag_battery_nok);
                    }

                    // A failed test 201 turns the screen into an error view. The yes button is
                    // relabelled REPEAT, and its click pops this fragment and starts group 200
                    // again. The speed test gauge views are hidden.
                    if (t.getIdaId() == 201) {

                        // The title change is posted to the view's message queue, so it runs after
                        // the current layout pass and after any earlier setText on topTitle in
                        // this method.
                        topTitle.post(() ->
                        {
                            topTitle.setVisibility(View.VISIBLE);
                            topTitle.setText(t.getReadableResult());
                        });

                        txtFixesDesc.setVisibility(View.GONE);
                        txtLink.setVisibility(View.GONE);
                        topDesc.setText(getString(R.string.UNKNOWN_ERROR));
                        ((ImageView) view.findViewById(R.id.reltopicontests)).setImageResource(R.drawable.ic_tests_error);

                        // If the view is gone, the method stops here without setting
                        // testGroupFailed or setting up the result buttons.
                        if (getView() == null)
                            return;
                        ((Button) (getView().findViewById(R.id.btn_writing_report_yes))).setText(getString(R.string.REPEAT));
                        // This listener survives only because the failure path returns before the
                        // setUpViewForResults call at the end of this block; that call would
                        // overwrite it with the report listener.
                        getView().findViewById(R.id.btn_writing_report_yes).setOnClickListener(v1 -> {
                            getActivity().getSupportFragmentManager().popBackStack();
                            GUIUtils.startTestGroupWithIDAId(getActivity(), getView(), 200);
                        });

                        getView().findViewById(R.id.prg_speedtest_results_info).setVisibility(View.GONE);
                        getView().findViewById(R.id.txt_speedtest_result_info).setVisibility(View.GONE);
                        getView().findViewById(R.id.lin_speedtest_status_icons).setVisibility(View.GONE);

                        testGroupFailed = true;
                    }

                    // Returns from resetFixesView, not just the loop, so later tests get no rows
                    // and the result buttons are not set up again.
                    if (testGroupFailed)
                        return;

                    // Inflating against a throwaway RelativeLayout gives the row layout params
                    // without attaching it; the row is added to testsView explicitly.
                    ViewGroup itemView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.telekom_test_item, new RelativeLayout(getActivity()), false);
                    TextView txtTitle = (TextView) itemView.findViewById(R.id.txt_test_item_title);
                    ImageView img = (ImageView) itemView.findViewById(R.id.img_test_status);
                    img.setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.img_test_icon).setVisibility(View.GONE);

                    img.setImageResource(R.drawable.status_problem);
                    txtTitle.setText(t.getTitle());
                    testsView.addView(itemView);
                }

                // Runs on every loop pass, including for tests that passed, so the description
                // text is set as soon as there is one test.
                txtFixesDesc.setText(R.string.DIAGNOSTICS_FAILED_TESTS);
            }

            setUpViewForResults();
            return;
        }

        // no fixes found -> all ok
        if (Diagnostics.get().getTestsWithSolutions().size() < 1) {
            // Group 200 keeps the speed test layout that setUpTestsDoneTitleAndDesc already built,
            // so the all-ok icon is not shown.
            if (groupId == 200)
                return;

            view.findViewById(R.id.imgalltestsok).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.imgalltestsok)).setImageResource(R.drawable.status_ok);

            setUpViewForResults();
            return;
        }

        // fixes found -> set subtitle depending on skipped/performed fixes
        btnContinue.setText(R.string.DIAGNOSTICS_OPTIMIZATIONS_SKIP);

        // If every fix was skipped, hardware runs show the group's optimize hint and other runs
        // show the all-skipped text; if any fix was not skipped, the hint is shown.
        if (skipped) {
            if (isHWTests)
                setFixSubTitle(groupId);
            else
                txtFixesDesc.setText(R.string.RESULT_ALL_OPTIMISATIONS_SKIPPED);
        } else {
            setFixSubTitle(groupId);
        }

        // Runs after the subtitle logic, so when any fix succeeded the "was optimized" text
        // replaces the subtitle set just above.
        if (hasFixed) {
            setUpFixedTexts(groupId);
        }
    }

    /**
     * Only groups 2, 3 and 6 have a text; for any other id, txtFixesDesc keeps whatever text it
     * had before.
     */
    private void setFixSubTitle(int testGroupId) {
        if (testGroupId == 2)
            txtFixesDesc.setText(R.string.DIAGNOSTICS_OPTIMIZE_SOFTWARE);
        else if (testGroupId == 3)
            txtFixesDesc.setText(R.string.DIAGNOSTICS_OPTIMIZE_NETWORK);
        else if (testGroupId == 6)
            txtFixesDesc.setText(R.string.DIAGNOSTICS_OPTIMIZE_BATTERY);
    }

    /**
     * Same group mapping as setFixSubTitle, but with the texts shown after a fix was performed.
     */
    private void setUpFixedTexts(int testGroupId) {
        if (testGroupId == 2)
            txtFixesDesc.setText(R.string.DIAGNOSTICS_WAS_OPTIMIZED_SOFTWARE);
        else if (testGroupId == 3)
            txtFixesDesc.setText(R.string.DIAGNOSTICS_WAS_OPTIMIZED_NETWORK);
        else if (testGroupId == 6)
            txtFixesDesc.setText(R.string.DIAGNOSTICS_WAS_OPTIMIZED_BATTERY);
    }

    /**
     * Sets the header title for groups 3, 6 and 2, then picks the description. Group 200 goes to
     * the speed test layout, and every other id gets the all-ok description.
     */
    private void setUpTestsDoneTitleAndDesc(int idaId) {
        if (idaId == 3) {
            // The template has two placeholders: the operator name replaces @@@, and the network
            // type replaces %%%, with the literal UNKNOWN shown as "?".
            String doneText = getString(R.string.HW_NETWORK_TESTS_DONE_TITLE)
                    .replace("@@@", SIMUtils.getOperatorName(getActivity()))
                    .replace("%%%", SIMUtils.getNetworkType(null).replace("UNKNOWN", "?"));

            topTitle.setText(doneText);
        } else if(idaId == 6) {
            // Example: a charge level of 12 picks the low-level label and gives "…\n<low label>
            // 12%", and the check below also swaps in the low-battery icon. The level is read up
            // to three times, so the label, the number and the icon each use their own reading.
            String txtTests = getString(R.string.DIAGNOSTICS_BATTERY_OK) + "\n" +
                    getString(BatteryUtils.getBatteryChargelevel() < 15 ? R.string.DIAGNOSTICS_BATTERY_LOW_LEVEL : R.string.DIAGNOSTICS_BATTERY_LEVEL) + " " +
                    BatteryUtils.getBatteryChargelevel() + "%";

            topTitle.setText(txtTests);

            if (BatteryUtils.getBatteryChargelevel() < 15) {
                ((ImageView) view.findViewById(R.id.reltopicontests)).setImageResource(R.drawable.ic_diag_battery_low);
            }
        } else if (idaId == 2) {
            // Capitalizes the manufacturer, for example "SAMSUNG" becomes "Samsung", then appends
            // the model and the Android release on a second line.
            String txtTests = Build.MANUFACTURER.substring(0, 1).toUpperCase() + Build.MANUFACTURER.substring(1).toLowerCase();
            txtTests += " " + Build.MODEL + "\nAndroid " + Build.VERSION.RELEASE;

            topTitle.setText(txtTests);
        }

        if (idaId == 200) {
            setUpForSpeedTestResult();
        }
        else
            txtFixesDesc.setText(R.string.DIAGNOSTICS_ALL_OK_SOFTWARE);
    }

    /**
     * Builds the speed test result view. It adds a details header, finds test 201, shows the first
     * line of its readable result as the description and maps the numeric result onto a gauge,
     * then adds one key/value row per result line.
     */
    private void setUpForSpeedTestResult() {
        topTitle.setVisibility(View.GONE);

        setUpViewForResults();

        LinearLayout testsView = this.testsView;
        if (testsView == null)
            testsView = (LinearLayout) view.findViewById(R.id.list_confirming_tests);

        TextView t = new TextView(getActivity());
        t.setText(R.string.HEADER_DETAILS_SPEEDTEST);
        t.setTypeface(App.get().fontHeader);
        t.setTextColor(getResources().getColor(R.color.black));
        t.setPadding((int) getResources().getDimension(R.dimen.doubleDefaultSpacing), (int) getResources().getDimension(R.dimen.doubleDefaultSpacing), 0, 0);
        testsView.addView(t);

        // If no test 201 is found, this stays empty. The line loop below then gets a single empty
        // line, its [1] access throws, and the catch clears the list, including the header added
        // above.
        String testResult = "";

        if (getView() == null)
            return;

        for(Test test : DiagnosticsModel.get().allTests()) {
            if (test.getIdaId() != 201)
                continue;
            // The readable result is expected to be newline-separated "key:value" lines; when it
            // has no newline, the test's result message is used as the description instead.
            testResult = test.getReadableResult();

            // parse results text for in view format
            if (testResult.contains("\n"))
                txtFixesDesc.setText(testResult.split("\n")[0]);
            else
                txtFixesDesc.setText(test.getResultMessage());

            // The result data is unboxed as a Double, so a missing or non-Double value throws
            // here.
            double result = (Double) test.getResult().data;

            ProgressBar progress = (ProgressBar) getView().findViewById(R.id.prg_speedtest_results_info);
            TextView txtResult = (TextView) getView().findViewById(R.id.txt_speedtest_result_info);

            progress.setVisibility(View.VISIBLE);
            txtResult.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lin_speedtest_status_icons).setVisibility(View.VISIBLE);

            // Gauge bands: below 5 shows 5%, 5 to under 10 shows 35%, 10 to under 25 shows 65%,
            // and 25 or more shows 100%. Example: 12.3 falls in the third band, so the gauge shows
            // 65 with the good text.
            if (result < 5.0) {
                progress.setProgress(5);
                txtResult.setText(R.string.SPEEDTEST_EVALUATION_BAD_DESC);
            } else if (result >= 5 && result < 10) {
                progress.setProgress(35);
                txtResult.setText(R.string.SPEEDTEST_EVALUATION_AVG_DESC);
            } else if (result >= 10 && result < 25) {
                progress.setProgress(65);
                txtResult.setText(R.string.SPEEDTEST_EVALUATION_GOOD_DESC);
            } else {
                progress.setProgress(100);
                txtResult.setText(R.string.SPEEDTEST_EVALUATION_VERY_GOOD_DESC);
            }

            break; // only 1 test
        }

        // Example: "Download: 12.3" gives the row key "Download" and the value " 12.3". Text after
        // a second colon is dropped. A line without a colon throws, and the catch removes all rows
        // added so far, including the header; the lines after it are still added.
        for (String s : testResult.split("\n")) {
            try {
                testsView.addView(makeResultListItem(s.split(":")[0], s.split(":")[1]));
            } catch (Exception e) {
                testsView.removeAllViews();
            }
        }
    }

    /**
     * Inflates a result row with the title on the left and the value in the end text view, which
     * is normally hidden and made visible here.
     */
    private ViewGroup makeResultListItem(String key, String value) {
        ViewGroup resultsItem = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.telekom_test_item, new RelativeLayout(getActivity()), false);
        TextView txtTitle = (TextView) resultsItem.findViewById(R.id.txt_test_item_title),
                endText = (TextView) resultsItem.findViewById(R.id.txt_end_text);

        endText.setVisibility(View.VISIBLE);
        txtTitle.setText(key);
        endText.setText(value);

        return resultsItem;
    }

    /**
     * Clears the activity's custom hardware container and resets the diagnostics GUI, so a later
     * test group starts from an empty hardware view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        ((ViewGroup) getActivity().findViewById(R.id.custom_hw_view)).removeAllViews();
        Diagnostics.get().resetGUIAfterHWTest();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // check if after finish hw test and device rotates -> just re-create view
        if (Diagnostics.get().getCurrentTestGroup() != null && view != null && !((DiagnosticsFragmentActivity) getActivity()).resetFragmentView) {

            // The cached view may still be attached to the old container; it is detached because a
            // view can have only one parent and adding it again would throw.
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);

           // After all tests have finished the about icon is hidden; otherwise the back button
           // cancel tracking is registered again for the new action bar.
           if (Diagnostics.get().allTestsFinished)
               getActivity().findViewById(R.id.img_about).setVisibility(View.INVISIBLE);
           else
                setUpCancelEventForActionBar();

            resetFixesView(false);
            return view;
        }

        // Fresh layout path. It clears resetFragmentView so a later recreation can reuse this
        // view, and marks the tests as not running.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_running_tests, container, false);
        ((DiagnosticsFragmentActivity) getActivity()).resetFragmentView = false;
        areTestsRunning = false;

        if (Diagnostics.get().getCurrentTestGroup() != null){
            ((WTGActivity) getActivity()).setUpActionBar(false, Diagnostics.get().getCurrentTestGroup().getTitle());

            // Only the hardware group 5 binds testsView and hands the hardware GUI ids to the
            // Diagnostics engine.
            if (Diagnostics.get().getCurrentTestGroup().getIdaId() == 5) {
                testsView = (LinearLayout) rootView.findViewById(R.id.list_confirming_tests);
                Diagnostics.get().initHardwareTestsGUI(R.id.diaghardwaretestscommongui, R.id.diaghardwaretestscontainer, R.id.content_frame, R.id.btn_continue, R.id.test_repeat, R.id.btn_skip,
                        R.id.reltopicon, R.id.txt_test_counter, R.id.reltoptitle, R.id.reltoptitle);
            }
        }

        setUpCancelEventForActionBar();

        return rootView;
    }

    // for reset if device orientation changed/ language changed
    private void setUpCancelEventForActionBar() {
        // Builds a string resource name from a fixed prefix and the group id (group 3 gives
        // …_CANCEL_3) and resolves it reflectively against R.string. A missing resource throws,
        // and the exception is logged rather than crashing the screen.
        if (Diagnostics.get().getCurrentTestGroup() != null) {
            try {
                GUIUtils.setUpActionBarBackButtonClickListener(getActivity(),
                        getString(OSUtils.getResId("TEALIUM_TRACK_CANCEL_" +
                                Diagnostics.get().getCurrentTestGroup().getIdaId(), R.string.class)));
            } catch (Exception e) { Logger.warn(getClass().getSimpleName(), "Exception when setting up cancel event: " + e); }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // On reuse only the button text is reset. Otherwise the widgets are bound from the new
        // view and the intro texts are filled.
        super.onViewCreated(view, savedInstanceState);

       // check if after finish hw test and device rotates -> use initialized vars
        if (this.view != null && !((DiagnosticsFragmentActivity) getActivity()).resetFragmentView)
            ((TextView) this.view.findViewById(R.id.btn_cont)).setText(R.string.CONTINUE);
        else { // init vars if normal finish test group or live point started

            this.view = (ViewGroup) view;

            topTitle = (TextView) view.findViewById(R.id.reltoptitletests);
            topDesc = (TextView) view.findViewById(R.id.reltopdesctests);
            txtLink = (TextView) view.findViewById(R.id.txt_find_last_results);
            txtFixesDesc = (TextView) view.findViewById(R.id.txt_fixes_desc);
            btnContinue = (Button) view.findViewById(R.id.btn_cont);
            icon = (ImageView) view.findViewById(R.id.reltopicontests);

            initTexts();
        }

        // set up button look
        GUIUtils.setSingleButtonLayoutParams(getActivity(), btnContinue);

        // set up click listener for tests start or cancelling tests
        btnContinue.setOnClickListener(v ->
        {
            // The first click starts the tests and switches to the running view. Later clicks
            // either cancel, by tracking the cancel event except for group 5 and going back, or,
            // once all tests have finished, show the abort dialog. areTestsRunning is set after
            // either path.
            int testGroupId = Diagnostics.get().getCurrentTestGroup().getIdaId();
            ((WTGActivity) getActivity()).setUpToolbarAboutIcon(true, true);

            if (areTestsRunning) {
                if (!Diagnostics.get().allTestsFinished) {
                    if(testGroupId != 5)
                        App.get().track(getString((OSUtils.getResId("TEALIUM_TRACK_CANCEL_" + testGroupId, R.string.class))), false);
                    getActivity().onBackPressed();
                }
                else
                    ((DiagnosticsFragmentActivity) getActivity()).showAbortDialog(true);
            } else {
                // Above API 20 a drawable background is used. Older releases tint instead, and the
                // cast relies on AppCompat inflating the Button as an AppCompatButton.
                if (Build.VERSION.SDK_INT > 20)
                    btnContinue.setBackgroundResource(R.drawable.mtrl_default_button_negative);
                else
                    ((AppCompatButton) btnContinue).setSupportBackgroundTintList(getResources().getColorStateList(R.color.bg_light_gray));

                btnContinue.setTextColor(getResources().getColor(R.color.bg_telekom_header));
                if(testGroupId != 5)
                    App.get().track(getString((OSUtils.getResId("TEALIUM_TRACK_START_" + testGroupId, R.string.class))), false);
                // setUpViewForRunning must follow startTests so the running texts replace the
                // intro texts.
                Diagnostics.get().startTests(getActivity(), -2L);
                setUpViewForRunning();
            }

            areTestsRunning = true;
        });

        // check if orientation of device changed on test description/fixes screen
        Bundle bundle = getArguments();

        // Arguments restore the state after rotation. hw_tests rebuilds the hardware result list;
        // a nonzero icon restores the icon, title and description, falling back to the current
        // group's title and description. Without them, the group's drawable is loaded.
        if (bundle != null) {

            if (bundle.getBoolean("hw_tests"))
                resetFixesView(true);

            int icon = bundle.getInt("icon");

            if (icon != 0) {
                ((ImageView) getActivity().findViewById(R.id.reltopicontests)).setImageResource(icon);
                topTitle.setText(bundle.getString("title", Diagnostics.get().getCurrentTestGroup().getTitle()));
                topDesc.setText(bundle.getString("desc", Diagnostics.get().getCurrentTestGroup().getDescription()));
            } else
                initImages();
        } else
            initImages();
    }

    /**
     * Switches the bottom area from the continue button to the report buttons. Yes writes the test
     * report, and no asks first. Each call sets both listeners again, replacing any earlier ones.
     */
    private void setUpViewForResults()
    {
        btnContinue.setVisibility(View.GONE);
        topDesc.setVisibility(View.GONE);
        view.findViewById(R.id.lin_btn_cont).setVisibility(View.GONE);

        view.findViewById(R.id.run_bottom_buttons).setVisibility(View.VISIBLE);
        view.findViewById(R.id.btn_writing_report_yes).setOnClickListener(v -> {
            Diagnostics.get().writeTestReport();
        });

        view.findViewById(R.id.btn_writing_report_no).setOnClickListener(v -> showSaveReportDialogOnQuit());
    }

    /**
     * Yes dismisses the popup and writes the report; no leaves the screen through the activity's
     * back handling.
     */
    private void showSaveReportDialogOnQuit() {
        DialogUtils.showDialog2((AppCompatActivity) getActivity(), getString(R.string.DIAGNOSTICS_EXIT_DIALOG_HEADER),
                getString(R.string.DIAGNOSTICS_EXIT_DIALOG_CONTENT), getString(R.string.YES), getString(R.string.NO), 0, new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        GUIUtils.dismissPopup();
                        Diagnostics.get().writeTestReport();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        getActivity().onBackPressed();
                    }
                }, null);
    }

    /**
     * Shows the progress indicator and the running texts, and turns the start button into a cancel
     * button; the click handler reads areTestsRunning to tell the two apart.
     */
    private void setUpViewForRunning()
    {
        txtLink.setVisibility(View.GONE);

        view.findViewById(R.id.progress_tests).setVisibility(View.VISIBLE);
        topTitle.setText(R.string.DIAGNOSTICS_RUNNING_TITLE);
        topDesc.setText(R.string.DIAGNOSTICS_RUNNING_DESC);
        btnContinue.setText(R.string.CANCEL);
    }

    /**
     * The drawable is looked up by the lowercased group name. getIdentifier returns 0 when no
     * drawable has that name.
     */
    private void initImages() {
        ImageView img = (ImageView) getActivity().findViewById(R.id.reltopicontests);

        if (Diagnostics.get().getCurrentTestGroup() == null)
            return;

        int resID = getActivity().getResources().getIdentifier(Diagnostics.get().getCurrentTestGroup().getName().toLowerCase(Locale.getDefault()), "drawable", getActivity().getPackageName());

        if (img != null)
            img.setImageResource(resID);
    }

    /**
     * The button text is set before the null checks, so it changes even when there is no current
     * group or no title view.
     */
    protected void initTexts() {
        btnContinue.setText(R.string.CONFIRM_START_TESTS);

        if (topTitle == null || Diagnostics.get().getCurrentTestGroup() == null)
            return;

        topTitle.setText(Diagnostics.get().getCurrentTestGroup().getTitle());
        int idaId = Diagnostics.get().getCurrentTestGroup().getIdaId();

        // Only groups 2, 3, 6 and 200 have an intro description; other groups keep the layout's
        // text.
        if (idaId == 2)
            topDesc.setText(getString(R.string.TEST_GROUP_SOFTWARE_DESC));
        else if (idaId == 3)
            topDesc.setText(getString(R.string.TEST_GROUP_NETWORK_DESC));
        else if (idaId == 6)
            topDesc.setText(getString(R.string.TEST_GROUP_BATTERY_DESC));
        else if (idaId == 200)
            topDesc.setText(getString(R.string.TEST_GROUP_SPEEDTEST_DESC));

        setupWhatIsTestedView();

        // The hardware group 5 hides the link, since its ClickableSpan would open an explanation
        // screen with an empty description.
        if (idaId == 5)
            getView().findViewById(R.id.txt_find_last_results).setVisibility(View.INVISIBLE);
    }

    /**
     * LinkMovementMethod is needed for the span's onClick to receive taps on the TextView.
     */
    protected void setupWhatIsTestedView() {
        txtLink.setMovementMethod(LinkMovementMethod.getInstance());
        GUIUtils.setUpLink(getString(R.string.WHAT_IS_BEING_TESTED), new TestsRunningFragment.ClickableSpan(((DiagnosticsFragmentActivity) getActivity()).getDiagnosticsTestGroupIdaId(), getActivity()), getActivity(), txtLink);
    }

    // custom clickable span class
    public static class ClickableSpan extends URLSpan {
        /**
         * Id 0 selects the shop finder dialog; any other value is treated as a test group id.
         */
        private int idaId = 0;
        private Activity act;

        public ClickableSpan(int idaId, Activity act) {
            // The URL passed to URLSpan is just the id as text, for example "3". onClick is
            // overridden, so that URL is never opened.
            super(idaId + "");
            this.idaId = idaId;
            this.act = act;
        }

        @Override
        public void onClick(View listView) {

            // Groups 2, 3, 6 and 200 get a title and a description, group 5 gets only a title, and
            // any other id opens the explanation screen with both extras empty.
            if (idaId == 0)
                ContactActivity.showTelekomShopFinderDialog(act);
            else {
                String title = "";
                String desc = "";

                if (idaId == 2) {
                    title = act.getString(R.string.ISSUE_GROUP_SOFTWARE_TITLE);
                    desc = act.getString(R.string.WHAT_IS_BEING_TESTED_SOFTWARE);
                }
                else if (idaId == 5)
                    title = act.getString(R.string.TEST_GROUP_HARDWARE_TITLE);
                else if (idaId == 3) {
                    title = act.getString(R.string.TEST_GROUP_NETWORK_TITLE);
                    desc = act.getString(R.string.WHAT_IS_BEING_TESTED_NETWORK);
                }
                else if (idaId == 6) {
                    title = act.getString(R.string.TEST_GROUP_BATTERY_TITLE);
                    desc = act.getString(R.string.WHAT_IS_BEING_TESTED_BATTERY);
                }
                else if (idaId == 200) {
                    title = act.getString(R.string.TEST_GROUP_SPEEDTEST_TITLE);
                    desc = act.getString(R.string.WHAT_IS_BEING_TESTED_SPEEDTEST);
                }

                // The explanation activity receives its content only through the title and desc
                // extras.
                Intent intent = new Intent(act, WhatIsBeingTestedActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("desc", desc);
                act.startActivity(intent);
            }
        }
    }
}
