/*
 * Shows the grid of test groups and starts the chosen group when a tile is tapped. Each group tile
 * gets a listener holding a numeric id that is passed on to GUIUtils.startTestGroupWithIDAId,
 * while the reports tile switches to the test results list. When the layout has a tablet detail
 * frame, the fragment registers itself with the host DiagnosticsFragmentActivity and places that
 * activity's TestsRunningFragment in the detail frame, creating it on first use. The inflated view
 * is kept in a field and returned again on later calls while the tablet frame is present.
 */
package de.meldalio.android.smartphonehilfe.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.utils.network.NetworkUtils;

public class TestGroupsFragment extends Fragment {

    /**
     * Cached root view; it outlives a single onCreateView call for as long as this fragment
     * instance lives.
     */
    protected ViewGroup view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // prevent destroyed views from restart again
        if (container.findViewById(R.id.content_frame) == null) {
            // findViewById searches the container and its descendants, so null is returned unless
            // content_frame is the container or lies inside it; a non-null container is required.
            return null;
        }

        // The cached view is reused only when it holds the tablet frame; otherwise a fresh grid is
        // inflated each time.
        if (view != null) {
            // setup master detail fragment
            // ensure that tablet frame still exists
            if (view.findViewById(R.id.tablet_content_frame) != null) {
                if (((DiagnosticsFragmentActivity) getActivity()).testsRunningFragment != null) {
                    ((TestsRunningFragment) ((DiagnosticsFragmentActivity) getActivity()).testsRunningFragment).resetFixesView(false);
                }
                return view;
            }
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_test_groups_grid, container, false);

        // store we are in set up mode and allow to test everything
        Diagnostics.get().allTestsFinished = true;

        // register onclick handlers
        rootView.findViewById(R.id.lin_diag_software).setOnClickListener(new DiagnosticeGroupClickListener(2));
        rootView.findViewById(R.id.lin_diag_network).setOnClickListener(new DiagnosticeGroupClickListener(3));
        rootView.findViewById(R.id.lin_diag_battery).setOnClickListener(new DiagnosticeGroupClickListener(6));
        rootView.findViewById(R.id.lin_diag_hardware).setOnClickListener(new DiagnosticeGroupClickListener(5));
        // In the listener only id 200 gets an offline check; the other ids go straight to
        // startTestGroupWithIDAId.
        rootView.findViewById(R.id.lin_diag_speedtest).setOnClickListener(new DiagnosticeGroupClickListener(200));
        rootView.findViewById(R.id.lin_diag_reports).setOnClickListener(view1 -> {
            // The tap is tracked through App before switching to the results list fragment.
            App.get().track(getString(R.string.TEALIUM_TRACK_TEST_REPORTS), false);
            ((WTGActivity) getActivity()).switchToFragment(new TestResultsListFragment(), true, true);
        });


        // set up master detail frames
        if (rootView.findViewById(R.id.tablet_content_frame) != null) {
            // register this fragment as master fragment for groups
            ((DiagnosticsFragmentActivity) getActivity()).testsGroupsFragment = this;

            // Both branches replace the detail frame and push onto the back stack; they differ
            // only in whether the running fragment is created first.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            if (((DiagnosticsFragmentActivity) getActivity()).testsRunningFragment == null) {
                // On first use the test list is set from group id 2, the same id as the first
                // group tile, and the activity is flagged to reset its fragment view.
                DiagnosticsModel.get().setTestListFromGroupID(2);

                ((DiagnosticsFragmentActivity) getActivity()).resetFragmentView = true;
                ((DiagnosticsFragmentActivity) getActivity()).testsRunningFragment = new TestsRunningFragment();
                transaction.replace(R.id.tablet_content_frame, ((DiagnosticsFragmentActivity) getActivity()).testsRunningFragment);

                transaction.addToBackStack(null);
            } else {
                transaction.replace(R.id.tablet_content_frame, ((DiagnosticsFragmentActivity) getActivity()).testsRunningFragment);
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }

        // Caching here lets a later onCreateView return this same view in the tablet layout.
        view = rootView;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initTexts();
    }

    /**
     * init non dynamic texts
     */
    private void initTexts() {
        // initialize app header
        ((WTGActivity) getActivity()).setUpActionBar(false, getString(R.string.SELECT_TESTS_HEADER));

        // getView() is the view returned by onCreateView, so the grid layout must contain
        // diag_test_groups_title.
        TextView subTitle = getView().findViewById(R.id.diag_test_groups_title);
        // set font family and text
        subTitle.setTypeface(App.get().fontCommon);
        subTitle.setText(getActivity().getString(R.string.TOP_SUBTITLE_WHAT_TO_TEST));
    }

    private class DiagnosticeGroupClickListener implements View.OnClickListener {
        private int ida_id;

        DiagnosticeGroupClickListener(int ida_id) {
            this.ida_id = ida_id;
        }

        @Override
        public void onClick(View v) {

            // check if we are offline
            if ((200 == ida_id) && (!NetworkUtils.isOnline(App.get()))) {
                DialogUtils.showDialog1((AppCompatActivity) getActivity(), getString(R.string.OFFLINE_TITLE), getString(R.string.INFO_POPUP_NETWORK_DESC), getString(R.string.OK), new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        DialogUtils.dismiss();
                    }
                }, null, 0);
                return;
            }
            // Passes the host activity and this fragment's view along with the stored id.
            GUIUtils.startTestGroupWithIDAId(getActivity(), getView(), ida_id);
        }
    }
}
