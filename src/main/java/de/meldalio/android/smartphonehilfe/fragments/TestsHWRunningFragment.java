/*
 * Groups tests from the diagnostics model into four lists (display, audio, buttons, vibration) and
 * wires up to four tiles of the grid layout, so that a tap queues one list in the Diagnostics
 * engine and opens a new TestsRunningFragment for it. onCreateView clears old results and the
 * lists, refills them by group and test id, empties the engine's queue and then attaches one
 * clickListener per tile. Each listener shares its list object with the fragment and picks the
 * tile's icon and texts by comparing list references. Back navigation, from the toolbar or the
 * system key, pauses and aborts the running diagnostics before the activity's own back handling
 * runs.
 */
package de.meldalio.android.smartphonehilfe.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.engine.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implementing OnBackPressed lets the activity forward the system back key to onBackButtonPressed,
 * which takes the same path as the toolbar back arrow.
 */
public class TestsHWRunningFragment extends TestsRunningFragment implements
		WTGActivity.OnBackPressed {

	private ArrayList<Test> itemsDisplay = new ArrayList<>();
	private ArrayList<Test> itemsAudio = new ArrayList<Test>();
	private ArrayList<Test> itemsButtons = new ArrayList<Test>();
	private ArrayList<Test> itemsVibration = new ArrayList<Test>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_hw_tests_grid, container, false);
		// The list fields live as long as the fragment, not its view, so they are cleared before
		// refilling; without this a recreated view would queue every test twice.
		itemsDisplay.clear();
		itemsAudio.clear();
		itemsButtons.clear();
		itemsVibration.clear();
		// Sort the hardware group tests into the display, audio, buttons and vibration tiles
		for (Test test : DiagnosticsModel.get().allTests()) {
			// Each non-null model test loses its previous result, including tests outside group 5.
			if (test != null)
				test.setResult(null);

			// Only tests whose group id is 5 are sorted: id 33, 35 or 36 goes to the display list,
			// 67 or 68 to audio, 44 to 47 to buttons and 38 to vibration, and any other id is left
			// out.
			if (test != null && test.getTestGroup().getIdaId() == 5) {
				if (test.getIdaId() == 33
						|| test.getIdaId() == 35
						|| test.getIdaId() == 36) {

					itemsDisplay.add(test);
				}

				if (test.getIdaId() == 67
						|| test.getIdaId() == 68) {
					itemsAudio.add(test);
				}

				if (test.getIdaId() == 44
						|| test.getIdaId() == 45
						|| test.getIdaId() == 46
						|| test.getIdaId() == 47) {
					itemsButtons.add(test);
				}

				if (test.getIdaId() == 38) {
					itemsVibration.add(test);
				}

			}
		}

		((WTGActivity) Objects.requireNonNull(getActivity())).setUpToolbarAboutIcon(false, false);
		// The engine's queue is emptied here, so it holds only what a tile click adds later.
		Diagnostics.get().clearTests();
		// A tile gets its listener only when some model test carries the matching title string;
		// otherwise the tile has no click handler. Three tiles pass the same literal as the
		// listener's last argument, while the vibration tile passes null.
		for (Test item : DiagnosticsModel.get().allTests()) {
			if (item.getTitle().equals(App.get().getString(R.string.TEST_SECURITY_COMMUNICATION_TITLE))) {
				((LinearLayout) root.findViewById(R.id.lin_sec_comm)).setOnClickListener(new clickListener(itemsDisplay, getString(R.string.TEALIUM_TRACK_HW_DISPLAY_TESTS), "TEST_SECURITY_COMMUNICATION"));
			} else if (item.getTitle().equals(App.get().getString(R.string.TEST_SECURITY_DATA_TITLE))) {
				((LinearLayout) root.findViewById(R.id.lin_sec_privacy)).setOnClickListener(new clickListener(itemsAudio, getString(R.string.TEALIUM_TRACK_HW_AUDIO_TESTS), "TEST_SECURITY_COMMUNICATION"));
			} else if (item.getTitle().equals(App.get().getString(R.string.TEST_SECURITY_APPS_TITLE))) {
				((LinearLayout) root.findViewById(R.id.lin_sec_apps)).setOnClickListener(new clickListener(itemsButtons, getString(R.string.TEALIUM_TRACK_HW_VOLUME_TESTS), "TEST_SECURITY_COMMUNICATION"));
			} else if (item.getTitle().equals(App.get().getString(R.string.TEST_SECURITY_INFOS_TITLE))) {
				((LinearLayout) root.findViewById(R.id.lin_sec_advisor)).setOnClickListener(new clickListener(itemsVibration, getString(R.string.TEALIUM_TRACK_HW_VIBRATION_TESTS), null));
			}
		}

		((WTGActivity) getActivity()).setUpActionBar(false, getString(R.string.TEST_GROUP_HARDWARE_TITLE));
		return root;
	}



	/**
	 * Holds one tile's test list and its tracking key; the constructor's second argument is stored
	 * as testId and is what onClick sends to App.track.
	 */
	private class clickListener implements View.OnClickListener{
		public List<Test> test;
		public String testName;
		public String testId;

		public clickListener(List<Test> test, String testId, String testName){
			this.test = test;
			this.testName = testName;
			this.testId = testId;
		}

		@Override
		public void onClick(View v) {
			// Tracking comes first, so a tap is tracked even when the list is null and nothing
			// else happens.
			App.get().track(testId, false);
			if (test!=null) {
				// Each test is flagged to run together with its solution, tagged with callerID -2
				// and appended to the engine's queue that onCreateView emptied.
				for (Test test : test) {
					test.setSelectedToRun(true);
					test.callerID = -2L;
					test.setSolutionSelectedToRun(true);
					Diagnostics.get().addTestToList(test);
				}
				((DiagnosticsFragmentActivity) getActivity()).testsRunningFragment = new TestsRunningFragment();

				// The new fragment is stored on the activity first, and that stored reference is
				// what receives the arguments and is passed to switchToFragment.
				Bundle arguments = new Bundle();

				// Reference comparison works because the listener was built with the fragment's
				// own list objects; for the vibration tile, test == itemsVibration holds and the
				// vibration icon, title and description are passed. If no branch matches, the
				// bundle stays empty.
				if (test == itemsDisplay) {
					arguments.putInt("icon", R.drawable.hardware_tile_display);
					arguments.putString("title", getString(R.string.HW_GROUP_DISPLAY));
					arguments.putString("desc", getString(R.string.DIAGNOSTICS_HW_DESC_DISPLAY));
				} else if (test == itemsAudio) {
					arguments.putInt("icon", R.drawable.hardware_tile_audio);
					arguments.putString("title", getString(R.string.HW_GROUP_AUDIO));
					arguments.putString("desc", getString(R.string.DIAGNOSTICS_HW_DESC_AUDIO));
				} else if (test == itemsButtons) {
					arguments.putInt("icon", R.drawable.hardware_tile_buttons);
					arguments.putString("title", getString(R.string.HW_GROUP_BUTTONS));
					arguments.putString("desc", getString(R.string.DIAGNOSTICS_HW_DESC_BUTTONS));
				} else if (test == itemsVibration) {
					arguments.putInt("icon", R.drawable.hardware_tile_vibration);
					arguments.putString("title", getString(R.string.HW_GROUP_VIBRATION));
					arguments.putString("desc", getString(R.string.DIAGNOSTICS_HW_DESC_VIBRATION));
				}

				// The engine's finished flag is cleared and the top icon set to size 180 before
				// the running fragment replaces this one.
				Diagnostics.get().allTestsFinished = false;
				GUIUtils.setMainIconSize(getActivity(), 180, R.id.reltopicon);
				((DiagnosticsFragmentActivity) getActivity()).testsRunningFragment.setArguments(arguments);
				((WTGActivity) getActivity()).switchToFragment(((DiagnosticsFragmentActivity) getActivity()).testsRunningFragment, true, true);

			}
		}
	}

	/**
	 * Shared by the toolbar listener and the system back key. In DiagnosticsActivity the content
	 * frame is hidden and the action bar reset to the app name; the activity's
	 * testSecurityFragment reference is cleared and the back event tracked.
	 */
	private void handleBackEvent(boolean onAndroidBackEvent) {

		if (getActivity() instanceof DiagnosticsActivity) {
			getActivity().findViewById(R.id.content_frame).setVisibility(View.GONE);
			((WTGActivity) getActivity()).setUpActionBar(true, getString(R.string.app_name));
		}

		((WTGActivity) getActivity()).testSecurityFragment = null;
		App.get().track(getString(R.string.TEALIUM_TRACK_BACK_5), false);
		// The engine is paused and aborted only while the fragment is added to an activity, and
		// only then does the activity's back handling run.
		if (getActivity()!=null && isAdded() && getActivity().getSupportFragmentManager() != null) {
			Diagnostics.get().pause();
			Diagnostics.get().abortDiagnostics();
			getActivity().onBackPressed();
		}
	}

	@Override
	public void onBackButtonPressed() {
		handleBackEvent(true);
	}


	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {

		// From API 21 the Toolbar's navigation listener is used; below that the toolbar's child at
		// index 1 gets the click listener, so the layout must keep the back control at that
		// position.
		if (Build.VERSION.SDK_INT >= 21) {
			((Toolbar)getActivity().findViewById(R.id.toolbar)).setNavigationOnClickListener(view1 -> TestsHWRunningFragment.this.handleBackEvent(false));
		} else {
			((ViewGroup) getActivity().findViewById(R.id.toolbar)).getChildAt(1).setOnClickListener(view1 -> TestsHWRunningFragment.this.handleBackEvent(false));
		}
	}

	@Override
	public void onDestroy () {
		// The action bar title goes back to the app name and the about icon is shown again when
		// the fragment is destroyed; onResume hides the icon each time this screen becomes
		// visible.
		super.onDestroy();
		((WTGActivity) getActivity()).setUpActionBar(true, getString(R.string.app_name));
		((WTGActivity) getActivity()).setUpToolbarAboutIcon(true, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		((WTGActivity) getActivity()).setUpToolbarAboutIcon(false, false);
	}
}
