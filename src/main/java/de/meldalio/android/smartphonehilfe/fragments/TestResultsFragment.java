/*
 * Builds the closing screen of a diagnostics run: once the view exists it wires the finish and
 * save-report buttons, then turns counters read from the Diagnostics and DiagnosticsModel
 * singletons into one headline, message and status icon. fillStatusMessages walks an ordered chain
 * of conditions where the first match wins, and only one branch also reveals a clickable contact
 * hint handled by showViewAndAddHyperlink. All widgets are looked up through the hosting activity,
 * so the fragment must be attached and its layout in place before initGUI runs. The finish button
 * restarts the diagnostics activity in a new task, while the save button asks Diagnostics to write
 * the report.
 */
package de.meldalio.android.smartphonehilfe.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.gui.ContactActivity;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.utils.gui.ClickSpan;
import de.melverel.diagnostics.utils.io.Logger;

/**
 * Shows summary when all tests finished.
 * Show buttons to write report or finish.
 */
public class TestResultsFragment extends Fragment {

    /**
     * Log tag used by every debug line in this fragment.
     */
    private String TAG = "SmartphoneHilfe / final Screen";

    @Override
    public View onCreateView(LayoutInflater lii, final ViewGroup vg, Bundle bundle) {
        // Inflated without attaching (false) because the fragment manager adds the returned view
        // to the container itself.
        View v = lii.inflate(R.layout.fragment_tests_results, vg, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here rather than in onCreateView because the widgets are found through the activity
        // and initButtons needs the fragment to be added.
        initGUI();
    }

    private void initGUI() {
        initButtons();
        scheduleChangeStatusIcon();
    }

    /**
     * Fill icon+text with status that MUST match overall-result-status.
     */
    private void fillStatusMessages() {

        // GUI entities:
        TextView txtExclamationMessage = (TextView) getActivity().findViewById(R.id.txt_writing_report_exclamation);
        TextView txtOverallMessage = (TextView) getActivity().findViewById(R.id.txt_writing_report_overall_status);
        ImageView imgOverallStatus = (ImageView) getActivity().findViewById(R.id.img_writing_report_overall_status);

        // Get WTG state:
        int numTestsAvailable = Diagnostics.get().getTestListSize();
        // The counters are read once, so the screen reflects the model's state at the moment the
        // view was created, not later changes.
        int numWarningOrProblem = DiagnosticsModel.get().getNumTestsWithIssues();
        int numTestNotOk = DiagnosticsModel.get().getNumTestsNotOk();
        int numSkippedTests = DiagnosticsModel.get().getNumSkippedTests();
        int numOfferedSolutions = DiagnosticsModel.get().getNumOfferedSolutions();
        int numFailedSolutions = DiagnosticsModel.get().getNumFailedSolutions();
        int numSkippedSolutions = DiagnosticsModel.get().getNumSkippedSolutions();
        int numSuccessSolutions = DiagnosticsModel.get().getNumSuccessSolutions();
        int numPartialSuccessSolutions = DiagnosticsModel.get().getNumPartialSuccessSolutions();

        // Partial successes count as success only through this sum; e.g. 1 full plus 2 partial
        // gives 3.
        int numAnySuccessSolutions = numSuccessSolutions + numPartialSuccessSolutions;

        boolean allTestsOK = (numTestNotOk == 0);
        boolean allTestsProblemFree = (numWarningOrProblem == 0);
        // True when no test was skipped (numSkippedTests == 0); the first two branches use it in
        // that sense.
        boolean allTestsSkipped = (numSkippedTests == 0);
        boolean someTestsHaveProblems = (numWarningOrProblem > 0);
        // Excludes the all-skipped case: with 5 tests, 2 skipped gives true, 5 skipped gives false
        // and leaves that case to the later numSkippedTests == numTestsAvailable branch.
        boolean someTestsSkipped = (numSkippedTests > 0) && (numSkippedTests < numTestsAvailable);

        // With no offered solutions this and allSolutionsSkipped are both true when their counts
        // are 0 (0 == 0), which is why every branch using them also requires
        // thereAreOfferedSolutions or a success count.
        boolean allSolutionsSuccessfullyDone = (numSuccessSolutions == numOfferedSolutions);
        boolean thereAreNoSolutionsOffered = (numOfferedSolutions == 0);
        boolean thereAreOfferedSolutions = (numOfferedSolutions > 0);
        boolean allSolutionsSkipped = (numSkippedSolutions == numOfferedSolutions);
        // Same test as someTestsHaveProblems; it does not look at the solution counts.
        boolean someTestsHaveProblemsAndSolutions = (numWarningOrProblem > 0);
        boolean atLeastOneSolutionWasSuccessfullyDone = numOfferedSolutions > 0 && numAnySuccessSolutions > 0 ;

        // Read once before the chain so the p52 and p51 branches, which differ only in this flag,
        // agree on it.
        boolean runningHardwareTestGroup = wasRunningHardwareTestGroup();

        // Every counter is logged before branching, so a log trace can be matched to the Case line
        // logged by the branch that was chosen.
        Logger.dbg(TAG, "numAvailableTests=" + numTestsAvailable);
        Logger.dbg(TAG, "numWarningOrProblem=" + numWarningOrProblem);
        Logger.dbg(TAG, "numTestNotOk=" + numTestNotOk);
        Logger.dbg(TAG, "numSkippedTests=" + numSkippedTests);
        Logger.dbg(TAG, "numOfferedSolutions=" + numOfferedSolutions);
        Logger.dbg(TAG, "numFailedSolutions=" + numFailedSolutions);
        Logger.dbg(TAG, "numSkippedSolutions=" + numSkippedSolutions);
        Logger.dbg(TAG, "numSuccessSolutions=" + numSuccessSolutions);
        Logger.dbg(TAG, "numPartialSuccessSolutions=" + numPartialSuccessSolutions);
        Logger.dbg(TAG, "numAnySuccessSolutions=" + numAnySuccessSolutions);

        // When the headline view is not found, nothing in the status area is changed.
        if (txtExclamationMessage != null) {

            // TOP STATUS.
            if (allTestsSkipped && allTestsOK) {
                // Case p48: Keine Optimierungsmöglichkeit gefunden, alles bereits optimal eingestellt.
                txtExclamationMessage.setVisibility(View.VISIBLE);
                // Branches are tried in order and the first match wins. This one needs no skipped
                // tests and numTestNotOk of 0, whatever the solution counts are; e.g. 0 skipped, 0
                // not OK and 2 offered still lands here.
                txtExclamationMessage.setText(R.string.RESULT_OK_HEADER);
                txtOverallMessage.setText(R.string.RESULT_OK_MESSAGE);
                imgOverallStatus.setImageResource(R.drawable.final_result_ok);

                Logger.dbg(TAG, "Case p48: Keine Optimierungsmöglichkeit gefunden, alles bereits optimal eingestellt.");

            } else if (allTestsSkipped && someTestsHaveProblemsAndSolutions && thereAreOfferedSolutions && allSolutionsSuccessfullyDone) {
                // Case p47: mind. 1 Optimierung gefunden und alle Optimierungsvorschläge durchgeführt.
                txtExclamationMessage.setVisibility(View.VISIBLE);
                // Reached with no skipped tests, at least one issue and every offered solution
                // fully successful, e.g. 2 issues, 2 offered, 2 successes; partial successes do
                // not satisfy allSolutionsSuccessfullyDone.
                txtExclamationMessage.setText(R.string.RESULT_OK_HEADER);
                txtOverallMessage.setText(R.string.RESULT_FIXES_SUCCESSFUL_MESSAGE);
                imgOverallStatus.setImageResource(R.drawable.final_result_ok);

                Logger.dbg(TAG, "Case p47: mind. 1 Optimierung gefunden und alle Optimierungsvorschläge durchgeführt.");

            } else if (atLeastOneSolutionWasSuccessfullyDone && !allSolutionsSuccessfullyDone) {
                // Case p49: mind. 1 Test geskipped und mind. 1 Optimierung erfolgreich durchgeführt.
                txtExclamationMessage.setVisibility(View.GONE);
                // Worked case: 3 offered, 1 success, 1 partial gives numAnySuccessSolutions 2 and
                // 1 != 3, so this neutral result is shown even when other tests were skipped or
                // other solutions failed.
                txtOverallMessage.setText(R.string.RESULT_SMARTPHONE_WAS_OPTIMISED);
                imgOverallStatus.setImageResource(R.drawable.final_result_neutral);

                Logger.dbg(TAG, "Case p49: mind. 1 Test geskipped und mind. 1 Optimierung erfolgreich durchgeführt.");

            } else if (someTestsHaveProblemsAndSolutions && thereAreOfferedSolutions && allSolutionsSkipped) {
                // Case p50: alle Optimierungsvorschläge geskipped.
                txtExclamationMessage.setVisibility(View.GONE);
                // Needs at least one issue and numSkippedSolutions equal to numOfferedSolutions,
                // e.g. 2 offered and 2 skipped; a full or partial success among them would already
                // have matched the previous branch.
                txtOverallMessage.setText(R.string.RESULT_ALL_OPTIMISATIONS_SKIPPED);
                imgOverallStatus.setImageResource(R.drawable.final_result_notok);

                Logger.dbg(TAG, "Case p50: alle Optimierungsvorschläge geskipped.");

            } else if (someTestsSkipped && (allTestsProblemFree || (someTestsHaveProblems && thereAreOfferedSolutions && allSolutionsSuccessfullyDone))) {
                // Some but not all tests skipped, and either no issues or every offered solution
                // fully successful; e.g. 5 tests, 1 skipped, 0 issues.
                txtExclamationMessage.setVisibility(View.GONE);
                txtOverallMessage.setText(R.string.RESULT_SOME_TESTS_SKIPPED_REST_OK);
                imgOverallStatus.setImageResource(R.drawable.final_result_neutral);

                Logger.dbg(TAG, "Case 3: some tests skipped rest ok");

            } else if (runningHardwareTestGroup && numWarningOrProblem > 0 && thereAreNoSolutionsOffered) {
                // Case p52: Optimierung durch App nicht möglich, Screen dürfte nur bei Hardware-Tests relevant sein wenn defekte Hardware gefunden
                txtExclamationMessage.setVisibility(View.GONE);
                // Only for the group that wasRunningHardwareTestGroup detects: issues found but
                // nothing offered, so a failed result plus the contact hint is shown.
                txtOverallMessage.setText(R.string.RESULT_FAIL_MESSAGE);
                imgOverallStatus.setImageResource(R.drawable.final_result_notok);

                // The only branch that reveals the contact hint; every other branch leaves its
                // visibility as the layout set it.
                showViewAndAddHyperlink();

                Logger.dbg(TAG, "Case p52: Optimierung durch App nicht möglich, Screen dürfte nur bei Hardware-Tests relevant sein wenn defekte Hardware gefunden");

            } else if (!runningHardwareTestGroup && someTestsHaveProblemsAndSolutions && thereAreNoSolutionsOffered) {
                // Case p51: Das Gerät kann nicht optimiert werden, da es z.B. einen zu kleinen Arbeitsspeicher hat. Auch eine Hilfe im Shop ist nicht möglich.
                txtExclamationMessage.setVisibility(View.GONE);
                // Same counts as the branch above but outside that group: neutral icon and no
                // contact hint.
                txtOverallMessage.setText(R.string.RESULT_OPTIMISATION_IMPOSSIBLE_NOTHING_BROKEN);
                imgOverallStatus.setImageResource(R.drawable.final_result_neutral);

                Logger.dbg(TAG, "Case p51: Das Gerät kann nicht optimiert werden, da es z.B. einen zu kleinen Arbeitsspeicher hat. Auch eine Hilfe im Shop ist nicht möglich. ");

            } else if (numSkippedTests == numTestsAvailable) {
                // case added: "Alle Tests übersprungen"
                txtExclamationMessage.setVisibility(View.GONE);
                // Reached only when no earlier branch matched, e.g. 4 of 4 tests skipped with no
                // issues; 0 of 0 with no failing test is caught by the first branch instead.
                txtOverallMessage.setText(R.string.RESULT_ALL_TESTS_SKIPPED);
                imgOverallStatus.setImageResource(R.drawable.final_result_neutral);

                Logger.dbg(TAG, "Case added: Alle Tests übersprungen. ");

            } else {
                // Fallback for any other mix, e.g. no test skipped and 2 offered solutions with 1
                // failed and 1 skipped: no success and not all skipped, so only this branch
                // applies.
                txtExclamationMessage.setVisibility(View.GONE);
                txtOverallMessage.setText(R.string.RESULT_OPTIMISATION_IMPOSSIBLE_NOTHING_BROKEN);
                imgOverallStatus.setImageResource(R.drawable.final_result_notok);

                Logger.dbg(TAG, "Case 4: else");
            }
        }
    }

    /**
     * Runs synchronously: the icon is made visible and the status filled within this same call.
     */
    private void scheduleChangeStatusIcon() {

        // Show icon+text
        View iconView = getActivity().findViewById(R.id.img_writing_report_overall_status);
        iconView.setVisibility(View.VISIBLE);

        fillStatusMessages();
    }

    /**
     * Detect if current IdA test group was from hardware test group.
     * @return  If current IdA test group was from hardware test group.
     * */
    private boolean wasRunningHardwareTestGroup() {
        // Stays false when Diagnostics is not set up or no group is current, so the p51 branch
        // rather than p52 is taken then.
        boolean result = false;
        Diagnostics diagnostics = Diagnostics.get();
        if(diagnostics != null && Diagnostics.get().getCurrentTestGroup() != null) {
            // Compares the current group's id with 5, the id this method treats as the hardware
            // group.
            result = Diagnostics.get().getCurrentTestGroup().getIdaId() == 5;
        }
        return result;
    }

    private void showViewAndAddHyperlink() {
        // Only this resource string, not the whole hint, is passed to ClickSpan as the clickable
        // portion.
        String sClickableText = getActivity().getString(R.string.RESULT_CONTACT_TELEKOMSHOP_CLICKABLE_PART);

        // Show hint that technican can find at "Telekom Shop Finder":
        // Example:
        //   +----------------------------------------------+
        //   |  Wenden Sie sich an einen Telekom Techniker! |
        //   |  Unser Shop Finder zeigt Ihnen den nächsten  |
        //   |  Shop in Ihrer Nähe.                         |
        //   +----------------------------------------------+
        final TextView txtShopFinderHint = (TextView) getActivity().findViewById(R.id.txt_contact_shop_finder);
        txtShopFinderHint.setVisibility(View.VISIBLE);
        // The callback runs on each click, so getActivity() inside it is evaluated at click time,
        // not while the hint is set up.
        ClickSpan.clickify(txtShopFinderHint, sClickableText, () -> {
            Logger.dbg(TAG, "link clicked");

            // initialize ContactActivity in order to deliver feedback from user  to developers
            ContactActivity.initForProblemFeedback(getActivity());

            // Use either "show Telekom Shop Finder" or sendFeedbackEmail:
            if (App.get().howToContactSupport == 1) {
                // A howToContactSupport of 1 selects the shop-finder dialog; any other value falls
                // back to the feedback mail.
                Logger.dbg(TAG, "showTelekomShopFinderDialog");
                ContactActivity.showTelekomShopFinderDialog(getActivity());

            } else {
                Logger.dbg(TAG, "sendFeedbackMail");
                ContactActivity.sendFeedback(getActivity());
            }
        });
    }

    /**
     * Buttons for finishing and for saving the report.
     */
    private void initButtons() {
        // Returns early when detached, before any activity lookup is made.
        if (!isAdded()) {
            return;
        }

        // "NO_SAVE_REPORT": Show "Back to home" button (Finish)
        Button btnExit = (Button) getActivity().findViewById(R.id.btn_writing_report_no);
        btnExit.setText(R.string.RESULT_SAVE_REPORT_NO);
        // "YES_SAVE_REPORT":
        Button btnWriteReport = (Button) getActivity().findViewById(R.id.btn_writing_report_yes);
        btnWriteReport.setText(R.string.RESULT_SAVE_REPORT_YES);

        // BUTTON ACTIONS:

        // "Finish" button:
        btnExit.setOnClickListener(v -> {
            // finish() only schedules the close, so getActivity() stays usable for building and
            // starting the intent below.
            getActivity().finish();

            Intent intent = new Intent(getActivity(), DiagnosticsFragmentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        });

        // "Save report" button:
        btnWriteReport.setOnClickListener(v -> Diagnostics.get().writeTestReport());
    }
}
