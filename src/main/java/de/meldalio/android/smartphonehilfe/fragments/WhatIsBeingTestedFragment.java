/*
 * Shows a description text passed in through the fragment arguments and adjusts the host's toolbar
 * while the fragment is visible. The title and desc fields are filled from the arguments in
 * onViewCreated, and title is used again in onDestroyView to restore the action bar. On teardown,
 * a DiagnosticsActivity host with no security test fragment also gets its content frame hidden and
 * its about icon restored.
 */
package de.meldalio.android.smartphonehilfe.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.gui.ProgressView;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;

import java.util.Objects;

public class WhatIsBeingTestedFragment extends Fragment
{
	/**
	 * Both stay "---" when no arguments bundle is supplied; title is never shown by this fragment
	 * and is only handed back to the action bar in onDestroyView.
	 */
	String title = "---", desc = "---";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_what_is_being_tested, container, false);
		return view;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		final ProgressView progressView = (ProgressView) view.findViewById(R.id.progress_indeterminate_popup_bottom);

		((WTGActivity) Objects.requireNonNull(getActivity())).setUpToolbarCloseIcon();

		// getArguments can be null, and each key missing from a present bundle also falls back to
		// "---".
		Bundle safeBundle = getArguments();
		if (safeBundle != null) {
			desc = safeBundle.getString("desc", "---");
			title = safeBundle.getString("title", "---");
		}

		((WTGActivity) getActivity()).setUpActionBar(false, getString(R.string.WHAT_IS_BEING_TESTED));

		((TextView) view.findViewById(R.id.txt_what_is_being_tested)).setText(desc);

		// The bottom progress indicator is hidden because this screen loads nothing.
		progressView.setVisibility(View.GONE);

		GUIUtils.setUpActionBarBackButtonClickListener(getActivity(), "");
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// The content frame is hidden only for a DiagnosticsActivity host with no security test
		// fragment; the cast assumes that host is also a WTGActivity.
		if(getActivity() instanceof DiagnosticsActivity && ((WTGActivity)getActivity()).testSecurityFragment == null) {
			getActivity().findViewById(R.id.content_frame).setVisibility(View.GONE);
			((WTGActivity)getActivity()).setUpToolbarAboutIcon(true, false);
		}

		((WTGActivity) Objects.requireNonNull(getActivity())).setUpActionBar(true, title);
	}
}
