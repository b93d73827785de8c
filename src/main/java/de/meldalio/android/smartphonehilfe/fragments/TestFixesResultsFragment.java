/*
 * Shows the results of the fix run. onCreateView lets Diagnostics fill the results list from the
 * tests with solutions, using the given item layout and view ids. onViewCreated then fills the
 * header title, icon and description and wires the done button. The header views and the done
 * button are looked up on the host activity, not on this fragment's view, so the activity's layout
 * must hold them when onViewCreated runs. The description counts failed plus skipped solutions.
 */
package de.meldalio.android.smartphonehilfe.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;

import java.util.Locale;

public class TestFixesResultsFragment extends Fragment {
    /**
     * Set by initTexts and read by showNumNonOkSolutions, so initTexts must run before it, as
     * onViewCreated does.
     */
    TextView topDesc = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup diagView = (ViewGroup) inflater.inflate(R.layout.fragment_fixes_results, container, false);

        // initialize fixes
        Diagnostics.get().initFixesResultsView(Diagnostics.get().getTestsWithSolutions(), (LinearLayout) diagView.findViewById(R.id.list_fixes_results), R.layout.telekom_test_item, R.id.txt_test_item_title, R.id.txt_test_item_desc, R.id.img_test_status);

        return diagView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // init texts
        initTexts();

        // init images
        initImages();

        // init buttons
        initButtons();

        // show number of not okay solutions
        showNumNonOkSolutions();
    }

    /**
     * Init texts
     */
    private void initTexts() {

        // initialize app header
        TextView txtTitle = (TextView) getActivity().findViewById(R.id.reltoptitle);

        // The title view may be missing from the activity layout; in that case the title text and
        // header font are skipped.
        if (txtTitle != null) {
            txtTitle.setText(Diagnostics.get().getCurrentTestGroup().getTitle());
            txtTitle.setTypeface(App.get().fontHeader);
        }

        topDesc = (TextView) getActivity().findViewById(R.id.reltopdesc);
    }

    /**
     * Init images
     */
    private void initImages() {
        ImageView imgSubtask = (ImageView) getActivity().findViewById(R.id.reltopicon);
        // The drawable is found by the current test group's name in lower case. For example, a
        // group named "Battery" loads the drawable resource "battery". getIdentifier returns 0
        // when no such drawable exists.
        imgSubtask.setImageResource(getActivity().getResources().getIdentifier(Diagnostics.get().getCurrentTestGroup().getName().toLowerCase(Locale.getDefault()), "drawable", getActivity().getPackageName()));
    }

    /**
     * Init button
     */
    private void initButtons() {
        // done btn
        Button btnDone = (Button) getActivity().findViewById(R.id.btn_fixes_results_done);
        btnDone.setOnClickListener(view -> {
            // A new results fragment is built on every tap of the done button.
            TestResultsFragment fragment = new TestResultsFragment();

            FragmentManager fm = ((DiagnosticsFragmentActivity) getActivity()).fragmentManager;
            FragmentTransaction transaction = fm.beginTransaction();
            if (fragment.isAdded()) {
                transaction.show(fragment);
            } else {
                // Replaces the frame given by getFragmentFrameID(true) and puts the transaction on
                // the back stack, so Back returns to these results.
                transaction.replace(((WTGActivity) getActivity()).getFragmentFrameID(true), fragment);
                transaction.addToBackStack(null);
            }
            transaction.commit();
        });

        GUIUtils.setUpActionBarBackButtonClickListener(getActivity(),"");
    }

    /**
     * Update top description text
     */
    private void showNumNonOkSolutions() {
        // Skipped solutions count as problems too. For example, 2 failed and 1 skipped give 3,
        // which picks the multi-problem text with "$PROBLEMS" replaced by "3". Exactly 1 picks the
        // single-problem text, and 0 picks the no-problem text.
        int failed = DiagnosticsModel.get().getNumFailedSolutions() + DiagnosticsModel.get().getNumSkippedSolutions();

        // problems exist
        String text;
        if (failed > 0) {
            if (1 == failed) {
                text = getString(R.string.FIXES_RESULTS_1_PROBLEM);
            } else {
                text = getString(R.string.FIXES_RESULTS_NUM_PROBLEMS).replace("$PROBLEMS", "" + failed);
            }
        } else {
            // no problems
            text = getString(R.string.FIXES_RESULTS_FOLLOWING_FIXES);
        }

        topDesc.setText(text);
    }

}
