/*
 * Lists the saved HTML test reports from the app's private files directory, newest first, as
 * tappable rows. fillListItems filters the directory for Report_*.html names, derives each row's
 * title and icon from the file name and modification time, and opens a TestResultsDetailsFragment
 * with the chosen file name on tap. After the rows are added it toggles an empty-state text.
 * onActivityResult clears and rebuilds the list for one request/result pair, so rows are not
 * appended twice.
 */
package de.meldalio.android.smartphonehilfe.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.melverel.diagnostics.utils.os.OSUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public class TestResultsListFragment extends Fragment {



    @Override
    public View onCreateView(LayoutInflater lii, ViewGroup vg, Bundle bundle) {
        final View v = lii.inflate(R.layout.test_reports_list, vg, false);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Called here because fillListItems finds its container through getView(), which is only
        // set once onCreateView has returned.
        fillListItems();

        ((ImageView)v.findViewById(R.id.reltopicon)).setImageResource(R.drawable.group_testreport);
        ((TextView)v.findViewById(R.id.reltoptitle)).setText(R.string.TEST_GROUP_REPORTS_TITLE);

        GUIUtils.setUpActionBarBackButtonClickListener(getActivity(), "");

    }

    private void fillListItems() {
        LinearLayout lLayout = (LinearLayout) getView().findViewById(R.id.list_test_reports);

        // Matches names such as Report_1.Network.html; other files in the directory are ignored.
        FilenameFilter filter = (dir, filename) -> (filename.startsWith("Report_") && filename.endsWith(".html"));

        // Arrays.asList gives a fixed-size list backed by the array, which Collections.sort can
        // still reorder in place.
        List<File> listOfFiles = Arrays.asList(getActivity().getFilesDir().listFiles(filter));

        // Comparing rhs to lhs reverses the order: a file modified at 2000 ms sorts before one
        // modified at 1000 ms, so the newest report comes first.
        Collections.sort(listOfFiles, (lhs, rhs) -> Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified()));

        // One calendar and one locale-dependent formatter are reused for every row.
        GregorianCalendar calendar = new GregorianCalendar();
        DateFormat dateFormat = DateFormat.getDateTimeInstance();

        for (final File file : listOfFiles) {
            calendar.setTimeInMillis(file.lastModified());
            final String lastModifiedString = dateFormat.format(calendar.getTime());
            final String fileName = file.getName();
            // Splits on a literal dot: Report_1.Network.html gives three parts and a title of
            // Network plus the formatted time on a second line; any other part count leaves the
            // title empty.
            final String[] fileNameParts = fileName.split("[.]");
            String title = "";
            if(fileNameParts.length == 3) {
                //testname + .html extension
                final String testName = fileNameParts[1];
                title = testName + "\n" + lastModifiedString;
            }

            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with a null root, so the item has no layout params until addView supplies
            // default ones below.
            View telekomItem = inflater.inflate(R.layout.telekom_item, null);
            ImageView icon = (ImageView) telekomItem.findViewById(R.id.img_menu_item_icon);
            View isnew = telekomItem.findViewById(R.id.img_new_group);
            isnew.setVisibility(View.GONE);
            TextView txt = (TextView) telekomItem.findViewById(R.id.txt_menu_item_text);
            txt.setText(title);

            // The icon depends on whether the title contains a group's localized title, checked in
            // this order; the first match wins and unmatched titles get the generic report icon.
            if (title.contains(getString(R.string.TEST_GROUP_SOFTWARE_TITLE))) {
                icon.setImageResource(R.drawable.group_software);
            } else if (title.contains(getString(R.string.TEST_GROUP_NETWORK_TITLE))) {
                icon.setImageResource(R.drawable.group_network);
            } else if (title.contains(getString(R.string.TEST_GROUP_HARDWARE_TITLE))) {
                icon.setImageResource(R.drawable.group_hardware);
            } else if (title.contains(getString(R.string.TEST_GROUP_BATTERY_TITLE))) {
                icon.setImageResource(R.drawable.group_battery);
            } else if (title.contains(getString(R.string.TEST_GROUP_SPEEDTEST_TITLE))) {
                icon.setImageResource(R.drawable.group_speedtest);
            } else {
                icon.setImageResource(R.drawable.selector_icon_test_report);
            }

            // Each row captures its own fileName; the details fragment receives it as the
            // file_name argument.
            telekomItem.setOnClickListener(view -> {
                Fragment reportDetailsFragment = new TestResultsDetailsFragment();

                // Report Path
                Bundle args = new Bundle();
                args.putString("file_name", fileName);
                reportDetailsFragment.setArguments(args);

                // Switch to Fragment:
                if (isAdded()) {
                    // Only while still added, since a tap may arrive after the fragment has
                    // detached, when getActivity() returns null.
                    FragmentTransaction fragmentTrans = getActivity().getSupportFragmentManager().beginTransaction();
                    // Put on the back stack so Back returns to this list.
                    fragmentTrans.addToBackStack("");
                    fragmentTrans.replace(((WTGActivity) getActivity()).getFragmentFrameID(true), reportDetailsFragment);
                    fragmentTrans.commit();
                }
            });

            lLayout.addView(telekomItem);

            // Params exist only after addView, which is why the height is set here rather than
            // before adding.
            ViewGroup.LayoutParams params = telekomItem.getLayoutParams();

            // The row height is 60 scaled through OSUtils.getDip for this activity.
            params.height = OSUtils.getDip(getActivity(), 60.0F);

        }

        int visibility = View.GONE;

        // Counts the rows just added; with no matching files the no-reports text is shown,
        // otherwise it is hidden.
        if (lLayout.getChildCount() <= 0) {
            visibility = View.VISIBLE;
        }

        getView().findViewById(R.id.txt_reports_list_no_reports).setVisibility(visibility);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reload the list for this request/result code pair.
        if (49204 == requestCode && 2342347 == resultCode) {
            ((LinearLayout) getView().findViewById(R.id.list_test_reports)).removeAllViews();
            // The old rows were removed just before, so the refill does not duplicate them.
            fillListItems();
        }
    }
}
