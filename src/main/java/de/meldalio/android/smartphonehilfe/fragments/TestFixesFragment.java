/*
 * Shows the fix screen for tests that have solutions. onCreateView hands the button and container
 * ids to Diagnostics and reads an optional fix id from the arguments. onViewCreated then sets the
 * button texts, wires the skip button and starts the fixes in the container. The host activity
 * must be a DiagnosticsFragmentActivity, because it is cast to one for the skip callback and for
 * both start calls.
 */
package de.meldalio.android.smartphonehilfe.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.melverel.diagnostics.engine.Diagnostics;

public class TestFixesFragment extends Fragment {
    private RelativeLayout relFixesContainer;

    /**
     * Stays -1 when the fragment has no arguments, which keeps startFixById from running.
     */
    private int fixId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View diagView = inflater.inflate(R.layout.fragment_fixes, container, false);

        // initialize fixes
        Diagnostics.get().initFixesGUI(R.id.btn_continue_fix, R.id.btn_skip_fix, 0, R.id.diagfixescommongui, R.id.diagfixescontainer);
        relFixesContainer = (RelativeLayout) diagView.findViewById(R.id.diagfixescontainer);

        Bundle extras = getArguments();
        // If arguments exist but hold no "fix_id" entry, Bundle.getInt yields 0, so fix id 0 would
        // then be started.
        if (extras != null) {
            fixId = extras.getInt("fix_id");
        }

        return diagView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getView() == null) {
            return;
        }

        updateFixGUI("");

        // Skipping reports the solution as completed to the host activity, passing null.
        getView().findViewById(R.id.btn_skip_fix).setOnClickListener(view1 -> ((DiagnosticsFragmentActivity) getActivity()).onSolutionCompleted(null));
        GUIUtils.setUpActionBarBackButtonClickListener(getActivity(),"");
        Diagnostics.get().startFixes(false, (DiagnosticsFragmentActivity) getActivity(), Diagnostics.get().getTestsWithSolutions(), relFixesContainer);

        // Called after startFixes with the same test list and container; any id of 0 or more is
        // passed on.
        if (fixId >= 0) {
            Diagnostics.get().startFixById(fixId, (DiagnosticsFragmentActivity) getActivity(), Diagnostics.get().getTestsWithSolutions(), relFixesContainer);
        }
    }

    /**
     * Update skip / continue button text
     *
     * @param btnContinueText text for the continue button
     */
    private void updateFixGUI(String btnContinueText) {
        // Needs getView() to be non-null, which onViewCreated checks before calling this.
        Button btnSkipFix = (Button) getView().findViewById(R.id.btn_skip_fix);
        Button btnContinueFix = (Button) getView().findViewById(R.id.btn_continue_fix);

        btnSkipFix.setText(R.string.SKIP);
        btnContinueFix.setText(btnContinueText);
    }


}
