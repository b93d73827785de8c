/*
 * Shows one stored diagnostics report as an expandable list: the first group expands to donut
 * charts of internal storage, SD card and RAM use plus the device name and Android version, and
 * the second group expands to a WebView that loads the report HTML from the app's files directory.
 * The report is named by the "file_name" argument or, failing that, is the newest Report_*.html
 * file. The adapter keeps the donut view, the WebView and both group header views in fragment
 * fields. The send path screenshots those views, stitches them into a PDF and hands the PDF to a
 * mail app. Deleting removes the report files, sets a result on the host activity and restarts the
 * diagnostics screen.
 */
package de.meldalio.android.smartphonehilfe.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.meldalio.android.smartphonehilfe.tests.network.ui.DonutProgressView;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.AnimatedExpandableListView;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.ScreenShooter;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;
import de.melverel.diagnostics.utils.io.Formatting;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.os.MemoryUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Fragment to show a single test report
 * The file name of the report is passed in the fragment arguments; without it the newest report is shown.
 */
public class TestResultsDetailsFragment extends Fragment {
    /**
     * Public request code for callers; the share chooser below passes its own literal code
     * instead.
     */
    public static final int REQUEST_CODE = 49204;
    /**
     * Result code set on the host activity after a report is deleted, so the caller can tell a
     * deletion from a plain close.
     */
    public final static int RESULT_REPORT_DELETED = 2342347;
    /**
     * Report file name relative to the files directory. It holds the .html name until submitReport
     * switches it to .pdf on KitKat and above, which is why showReport and the delete path map it
     * back with replace calls.
     */
    String fileName;
    static String SUBMISSION_EMAIL = ""; // E-Mail address to which test reports should be sent
    /**
     * Filled from string resources just before each use, so it is never read before a send starts.
     */
    static String MAIL_SUBJECT;
    /**
     * Created lazily by the adapter the first time the report group's child view is requested;
     * null until then.
     */
    WebView webviewReport;

    /**
     * Donut-chart child of group 0, cached by the adapter so it is built once and can be
     * screenshotted when sending.
     */
    RelativeLayout circlesView;
    /**
     * Backing list handed to the adapter; index 0 is the device-info group and index 1 is the HTML
     * report group.
     */
    private List<GroupItem> groups = new ArrayList();
    private AnimatedExpandableListView listView;

    /**
     * Header views of group 0 and group 1, recorded by getGroupView so submitReport can include
     * them in the PDF.
     */
    private ViewGroup header1, header2;

    /**
     * Picks the report file before the layout is inflated. Without an argument it sorts the
     * Report_*.html files newest first by lastModified and takes the first, so at least one such
     * file must exist.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run before any WebView is created; it lets a WebView draw its whole document rather
        // than only the visible part, which the PDF screenshot of the report needs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

        Bundle extra = getArguments();
        if (extra != null) {
            fileName = extra.getString("file_name");
        }

        // Covers both a missing arguments bundle and a bundle without the "file_name" key.
        if (extra == null || fileName == null) {
            //get the newest report
            File[] files = getActivity().getFilesDir().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith("Report_") && filename.endsWith(".html");
                }
            });
            List<File> list = Arrays.asList(files);
            // The operands are swapped (file2 against file1), so the order is descending and index
            // 0 is the most recently modified file.
            Collections.sort(list, new Comparator<File>() {
                public int compare(File file1, File file2) {
                    return ((Long) file2.lastModified()).compareTo(file1.lastModified());
                }
            });
            fileName = list.get(0).getName();
        }
        return inflater.inflate(R.layout.test_report, container, false);
    }

    /**
     * Wiring happens here rather than in onCreateView because initializeButtons and
     * setUpExpandableList look views up through getView(), which is only set once onCreateView has
     * returned.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        initializeButtons();

        TextView txtTitle = (TextView) v.findViewById(R.id.txt_report_title);
        txtTitle.setText(getReportTitle());

        TextView txtAppVersion = (TextView) v.findViewById(R.id.txt_app_version);
        // Fixed version text followed by a build timestamp in milliseconds, formatted as
        // yyyyMMddkkmmss (kk gives hours 1 to 24).
        txtAppVersion.setText(getString(R.string.VERSION) + " 3.4 DE (" + DateFormat.format("yyyyMMddkkmmss", 1583850484540L) + ")");

        setUpExpandableList();

        ((WTGActivity) Objects.requireNonNull(getActivity())).setUpActionBar(false, getString(R.string.REPORT_TITLE_DIAGNOSTICS));
        ((WTGActivity) Objects.requireNonNull(getActivity())).showCloseButton();
    }

    /**
     * Builds the title from a name shaped like "Report_<millis>.<model>.html". Splitting on dots
     * gives, for "Report_5000.M1.html", the parts ["Report_5000", "M1", "html"]. The text after
     * the first underscore, 5000, is parsed as epoch milliseconds and shown as dd.MM.yyyy after
     * the model. A model containing dots contributes only its first segment.
     */
    private String getReportTitle() {
        String[] fileParts = fileName.split("\\.");
        System.out.println("@@@@@@@@@@@ " + fileName);
        Long unixTimeInMillis = Long.valueOf(fileParts[0].substring(fileParts[0].indexOf("_") + 1));
        String model = fileParts[1];
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Date date = new Date(unixTimeInMillis);
        String formattedDate = sdf.format(date);
        return model.replace(".html", "") + " Test: " + formattedDate;
    }

    /**
     * The adapter serves child 0 of position 0 as the donut view and the children of any other
     * position as the WebView. The single item string in each group only makes the child count 1.
     */
    private void setUpExpandableList() {
        listView = (AnimatedExpandableListView) getView().findViewById(R.id.list_test_report_details);

        GroupItem group1 = new GroupItem();
        group1.title = getString(R.string.REPORT_INFO_TITLE);

        GroupItem group2 = new GroupItem();
        group2.items.addAll(Collections.singletonList(getString(R.string.MORE_INFO_DIAGNOSTICS)));
        group2.title = getString(R.string.REPORT_INFO_TITLE);

        GroupItem group3 = new GroupItem();
        group3.items.addAll(Collections.singletonList(getString(R.string.MORE_INFO_HANDYHILFE)));
        group3.title = getString(R.string.REPORT_INFO_REPORT_TITLE);

        groups.add(group2);
        groups.add(group3);

        ReportDetailsAdapter adapter = new ReportDetailsAdapter(getContext());
        adapter.setData(groups);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);

        // Expanding group 1 is what first creates the WebView and loads the report. It is posted
        // with a delay so the list is laid out before the child is built.
        listView.postDelayed(() -> {
            listView.expandGroup(1);
            listView.invalidate();
            listView.requestLayout();
        }, 500);

    }

    /**
     * Sets the ring to the used percentage and colours it by the free percentage. Example: free 30
     * of total 120 gives overallPercent 3000/120 = 25, so progress is 75 and the colour is orange.
     * Free below 25 % is dark red, 25 to 49 % orange, and 50 % or more green. A total of 0 gives 0
     * % free and 0 progress.
     */
    public void setCircleProgressBarValues(DonutProgressView diview, long free, long total) {
        int overallPercent = (int) ((total != 0) ? (free * 100) / total : 0);
        int calculatedPercentage = (total != 0) ? (100 - overallPercent) : 0;

        diview.setProgress(calculatedPercentage);

        int failed = R.color.wtg_dark_red;
        int warned = R.color.wtg_orange;
        int success = R.color.green;

        // Outside the range 25 to 49 the ">= 30" test can only hold for values of 50 or more, so
        // it separates green from red.
        int barColor = overallPercent >= 25 && overallPercent < 50 ? warned : (overallPercent >= 30 ? success : failed);
        int textColor = overallPercent < 25 || overallPercent >= 50 ? (overallPercent >= 30 ? success : failed) : warned;
        diview.setFinishedStrokeColor(getResources().getColor(barColor));
        diview.setTextColor(getResources().getColor(textColor));
    }

    /**
     * Called again each time the adapter hands out the WebView, so the settings are reapplied
     * before every reload.
     */
    private void initWebView() {
        webviewReport.getSettings().setDatabaseEnabled(false);

        // Keeps link navigation inside this WebView instead of passing the URL to another app.
        webviewReport.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // return false to let the web-view component load the page itself
                return false;
            }
        });

        WebSettings webSettings = webviewReport.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
    }

    /**
     * Maps a .pdf name back to its .html counterpart so the report still loads after submitReport
     * has renamed fileName.
     */
    private void showReport() {
        String reportPath = getActivity().getFilesDir().getAbsolutePath() + "/" + fileName.replace(".pdf", ".html");
        webviewReport.loadUrl("file://" + reportPath);
    }

    /**
     * The click listener on the parent of R.id.img_about finishes this activity and starts a fresh
     * DiagnosticsFragmentActivity. The null check covers clicks that arrive after the fragment is
     * detached.
     */
    private void initializeButtons() {
        Button btn_sendReport = (Button) getView().findViewById(R.id.btn_test_report_send);
        Button btn_deleteReport = (Button) getView().findViewById(R.id.btn_test_report_delete);
        btn_sendReport.setText(getString(R.string.SEND));
        btn_deleteReport.setText(getString(R.string.DELETE_REPORT));

        btn_deleteReport.setOnClickListener((v) -> showDeleteConfirmDialog());
        btn_sendReport.setOnClickListener((v) -> submitReport());
        GUIUtils.setUpActionBarBackButtonClickListener(getActivity(), "");
        ((View) getActivity().findViewById(R.id.img_about).getParent()).setOnClickListener((v) -> {
            if (getActivity() == null) return;
            getActivity().finish();
            getActivity().startActivity(new Intent(getActivity(), DiagnosticsFragmentActivity.class));
        });
    }

    /**
     * On KitKat and above it renders the on-screen report to a PDF before sharing. Below KitKat it
     * shares straight away using the .html name. The emailIntent built here is not the one that
     * gets started; initShareIntent builds its own.
     */
    private void submitReport() {
        MAIL_SUBJECT = getString(R.string.MAIL_TESTREPORT_SUBJECT);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{SUBMISSION_EMAIL});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, MAIL_SUBJECT);

        if (isAtLeastKitKat()) {
            // From here on fileName names the PDF for both the save and the attachment URI.
            fileName = fileName.replace(".html", ".pdf");

            // Zooms the report out so the screenshot shows it at a small scale (fully out from
            // Lollipop on: the factor is clamped to the smallest scale; WebView refuses factors
            // of 0.01 and below).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webviewReport.zoomBy(0.02f);
            } else if (webviewReport.canZoomOut()) {
                webviewReport.zoomOut();
            }

            // Expands the donut group so circlesView and header1 exist. The screenshots are posted
            // to the list so they run after that expansion has been processed.
            listView.expandGroup(0);
            listView.post(() -> {
                Bitmap headerBitmap = GUIUtils.combineImages(ScreenShooter.INSTANCE.takeScreenshot(getView().findViewById(R.id.lin_reportHeader)),
                        ScreenShooter.INSTANCE.takeScreenshot(getView().findViewById(R.id.txt_report_title)));

                // If the donut view or first header has never been built, nothing is saved or
                // shared. The saved image stacks, top to bottom, the report header, the title,
                // header 1, the donut view, header 2 and the WebView.
                if (header1 != null && circlesView != null) {
                    Bitmap combined = GUIUtils.combineImages(headerBitmap, ScreenShooter.INSTANCE.takeScreenshot(header1));

                    combined = GUIUtils.combineImages(combined, ScreenShooter.INSTANCE.takeScreenshot(circlesView));
                    combined = GUIUtils.combineImages(combined, ScreenShooter.INSTANCE.takeScreenshot(header2));
                    combined = GUIUtils.combineImages(combined, ScreenShooter.INSTANCE.takeScreenshot(webviewReport));
                    try {
                        ScreenShooter.INSTANCE.saveToPdf(combined, new File(getActivity().getFilesDir() + File.separator + fileName));
                    } catch (IOException e) {
                        // On a save failure the error is logged and no share is started.
                        Logger.error(getClass().getSimpleName(), "" + e);
                        return;
                    }
                    initShareIntent("mail");
                }
            });
        } else {
            initShareIntent("mail");
        }
    }

    /**
     * Looks for the first app accepting a text/html SEND whose package or activity name,
     * lower-cased, contains the given type. It then fills subject, body and attachment and pins
     * the intent to that package. If no installed activity matches, it returns without any
     * feedback.
     */
    private void initShareIntent(String type) {
        boolean found = false;
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/html");

        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains(type) ||
                        info.activityInfo.name.toLowerCase().contains(type)) {
                    MAIL_SUBJECT = getString(R.string.MAIL_TESTREPORT_SUBJECT);
                    share.putExtra(Intent.EXTRA_EMAIL, new String[]{SUBMISSION_EMAIL});
                    share.putExtra(Intent.EXTRA_SUBJECT, MAIL_SUBJECT);
                    share.putExtra(Intent.EXTRA_TEXT, getString(R.string.MAIL_TESTREPORT_BODY) + "");
                    // The attachment is a content URI under the "<package>.gmailattach.provider"
                    // authority, with fileName as its path.
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + getActivity().getPackageName() + ".gmailattach.provider" + File.separator + fileName));
                    share.setPackage(info.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            if (!found)
                return;
            // Started from the host activity, so the chooser result (request code 243) is
            // delivered to the activity rather than to this fragment.
            getActivity().startActivityForResult(Intent.createChooser(share, getString(R.string.SEND_REPORT)),
                    243);
        } else {
            return;
        }
    }

    /**
     * Deletes the HTML copy and, on KitKat and above, the PDF copy, whichever extension fileName
     * currently has. Deleting a PDF that was never created is allowed.
     */
    private void deleteReportAndClose() {
        getActivity().deleteFile(fileName.replace(".pdf", ".html"));

        if (isAtLeastKitKat()) {
            getActivity().deleteFile(fileName.replace(".html", ".pdf"));
        }

        Activity parentActivity = getActivity();
        parentActivity.setResult(RESULT_REPORT_DELETED);
        // Pops this fragment; the dialog callback then also finishes and restarts the activity.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public void showDeleteConfirmDialog() {
        // Only the positive button acts; the negative button just dismisses the dialog.
        DialogUtils.showDialog2((WTGActivity) getActivity(), getString(R.string.REPORT_DELETE_CONFIRM_TITLE),
                getString(R.string.REPORT_DELETE_CONFIRM_Q), getString(R.string.YES),
                getString(R.string.NO), 0, new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        deleteReportAndClose();
                        getActivity().finish();
                        getActivity().startActivity(new Intent(getActivity(), DiagnosticsFragmentActivity.class));
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }
                }, null
        );
    }

    /**
     * Restores the diagnostics home title on the action bar when the report view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((WTGActivity) Objects.requireNonNull(getActivity())).setUpActionBar(false, getString(R.string.HOME_DIAGNOSTICS_TITLE));
    }

    /**
     * One list group: its title and its child strings. Only the count of items is used for layout;
     * recommended is not read in this fragment.
     */
    public static class GroupItem {
        public String title;
        public boolean recommended = false;
        public final ArrayList<String> items;

        {
            items = new ArrayList<>();
        }
    }

    /**
     * References to the views inside one group row; a single instance is shared and refilled for
     * every group row.
     */
    private static class GroupHolder {
        CheckBox checkbox;
        ImageView imgStatus;
        ImageView groupIndicator;
        TextView title;
    }

    /**
     * Adapter for the two-group report list. It caches the heavy child views in fragment fields
     * instead of recycling convertView, because submitReport screenshots those exact instances.
     */
    private class ReportDetailsAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        GroupHolder holder = new GroupHolder();
        private List<GroupItem> items;
        private LayoutInflater inflater;

        public ReportDetailsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setData(List<GroupItem> items) {
            this.items = items;
        }

        /**
         * Returns null for an out-of-range group or child index, which getRealChildView treats as
         * nothing to build.
         */
        @Override
        public String getChild(int groupPosition, int childPosition) {
            if (groupPosition >= items.size() || childPosition >= items.get(groupPosition).items.size()) {
                return null;
            }
            return items.get(groupPosition).items.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Group 0 always returns the same donut view, built on the first call. Every other group
         * returns the shared WebView, which is reconfigured and reloaded on each call.
         */
        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (getChild(groupPosition, childPosition) == null) return convertView;

            View returnContainer = convertView;

            if (groupPosition == 0) {
                // the header of test report with hw and sw specs.
                if (circlesView != null) {
                    return circlesView;

                } else {
                    returnContainer = inflater.inflate(R.layout.device_info_donut_layout, parent, false);
                    circlesView = (RelativeLayout) returnContainer;

                    DonutProgressView pr_status_internal = (DonutProgressView) returnContainer.findViewById(R.id.pr_status_internal);
                    DonutProgressView pr_status_sd = (DonutProgressView) returnContainer.findViewById(R.id.pr_status_sd);
                    DonutProgressView pr_status_ram = (DonutProgressView) returnContainer.findViewById(R.id.pr_status_ram);

                    // Used percentage by integer division: 100 minus free*100/total. For example 3
                    // GB free of 12 GB gives 100 - 25 = 75 %.
                    pr_status_internal.setText((100 - (int) (MemoryUtils.getAvailableInternalMemoryBytes() * 100 / MemoryUtils.getTotalInternalMemoryBytes()))
                            + " %");

                    // With no free external bytes this shows 0 %. A zero SD total is replaced by 1
                    // so the division cannot throw.
                    pr_status_sd.setText(((MemoryUtils.getAvailableExternalMemoryBytes() != 0) ?
                            100 - (int) (MemoryUtils.getAvailableExternalMemoryBytes() * 100 / ((MemoryUtils.getTotalSDCardBytes() == 0) ? 1 : MemoryUtils.getTotalSDCardBytes())) :
                            0) + " %");

                    pr_status_ram.setText((100 - (int) (MemoryUtils.getAvailableRAMBytes() * 100 / MemoryUtils.getTotalRAMBytes())) + " %");

                    TextView tvhardware = (TextView) returnContainer.findViewById(R.id.txtheaderhardware_desc);
                    tvhardware.setText(OSUtils.getDeviceName());

                    TextView tvos = (TextView) returnContainer.findViewById(R.id.txtheaderos_desc);
                    tvos.setText("Android " + Build.VERSION.RELEASE);

                    // The text set just above is kept, while the ring progress and colours come
                    // from setCircleProgressBarValues.
                    setCircleProgressBarValues(pr_status_internal, MemoryUtils.getAvailableInternalMemoryBytes(), MemoryUtils.getTotalInternalMemoryBytes());
                    setCircleProgressBarValues(pr_status_sd, MemoryUtils.getAvailableExternalMemoryBytes(), MemoryUtils.getTotalExternalMemoryBytes());
                    setCircleProgressBarValues(pr_status_ram, MemoryUtils.getAvailableRAMBytes(), MemoryUtils.getTotalRAMBytes());

                    TextView txtinternalDesc = (TextView) returnContainer.findViewById(R.id.txtheaderinternaldesc);
                    txtinternalDesc.setText(getString(R.string.REPORT_INFO_TOTAL_TEXT) + " "
                            + Formatting.printBytesReadably(MemoryUtils.getTotalInternalMemoryBytes(), getContext())
                            + "\n" + Formatting.printBytesReadably(MemoryUtils.getAvailableInternalMemoryBytes(), getContext())
                            + " " + getString(R.string.REPORT_INFO_FREE_TEXT)
                    );

                    TextView txtsdDesc = (TextView) returnContainer.findViewById(R.id.txtheadersddesc);
                    txtsdDesc.setText(getString(R.string.REPORT_INFO_TOTAL_TEXT) + " "
                            + Formatting.printBytesReadably(MemoryUtils.getTotalExternalMemoryBytes(), getContext())
                            + "\n" + Formatting.printBytesReadably(MemoryUtils.getAvailableExternalMemoryBytes(), getContext())
                            + " " + getString(R.string.REPORT_INFO_FREE_TEXT)
                    );

                    TextView txtramDesc = (TextView) returnContainer.findViewById(R.id.txtheaderramdesc);
                    txtramDesc.setText(getString(R.string.REPORT_INFO_TOTAL_TEXT) + " "
                            + Formatting.printBytesReadably(MemoryUtils.getTotalRAMBytes(), getContext())
                            + "\n" + Formatting.printBytesReadably(MemoryUtils.getAvailableRAMBytes(), getContext())
                            + " " + getString(R.string.REPORT_INFO_FREE_TEXT)
                    );
                }

            } else {
                // other groups containing html details.
                if (webviewReport != null) {
                    // Reusing the existing WebView keeps a single instance, so submitReport
                    // screenshots the one that is on screen.
                    initWebView();
                    showReport();
                    return webviewReport;
                } else {
                    returnContainer = new WebView(getContext());
                    webviewReport = (WebView) returnContainer;
                    // AbsListView layout params are needed because the view becomes a child of the
                    // list.
                    webviewReport.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.MATCH_PARENT));
                    webviewReport.setPadding((int) getResources().getDimension(R.dimen.doubleDefaultSpacing), 0, 0, 0);
                    initWebView();
                    showReport();
                }
            }
            return returnContainer;
        }

        /**
         * A null group entry counts as having no children.
         */
        @Override
        public int getRealChildrenCount(int groupPosition) {
            GroupItem children = items.get(groupPosition);
            return children == null ? 0 : children.items.size();
        }

        @Override
        public GroupItem getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Inflates a fresh row on every call and ignores convertView. It records the row as
         * header1 for position 0 and as header2 for any other position. An exception is logged and
         * the method falls through, returning whatever returnContainer holds at that point.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            View returnContainer = convertView;

            try {
                // A position past the end returns convertView unchanged.
                if (groupPosition > items.size() - 1) return returnContainer;
                final GroupItem group = items.get(groupPosition);

                returnContainer = inflater.inflate(R.layout.telekom_test_item_hw, null, true);
                holder.title = (TextView) returnContainer.findViewById(R.id.txt_test_item_title);
                holder.checkbox = (CheckBox) returnContainer.findViewById(R.id.checkbox_test);

                if (returnContainer.getTag() == null)
                    holder.groupIndicator = (ImageView) returnContainer.findViewById(R.id.group_indicator);

                holder.imgStatus = (ImageView) returnContainer.findViewById(R.id.img_test_status);

                returnContainer.setTag(holder);

                holder.title.setText(group.title);

                holder.imgStatus.setVisibility(View.VISIBLE);
                holder.imgStatus.setImageResource(R.drawable.ic_keyboard_arrow_down_48dp);
                holder.groupIndicator.setVisibility(View.GONE);
                // The arrow is rotated 180 degrees while its group is expanded.
                holder.imgStatus.setRotation(listView.isGroupExpanded(groupPosition) ? 180 : 0);
                holder.checkbox.setVisibility(View.GONE);

                // Title and arrow toggle the group the same way. The animated change is posted so
                // it runs after the current click has been handled.
                holder.title.setOnClickListener(v -> {
                    if (getOuter().listView.isGroupExpanded(groupPosition)) {
                        getOuter().listView.post(() -> getOuter().listView.collapseGroupWithAnimation(groupPosition));
                    } else {
                        getOuter().listView.post(() -> getOuter().listView.expandGroupWithAnimation(groupPosition));
                    }
                });

                holder.imgStatus.setOnClickListener(v -> {
                    if (getOuter().listView.isGroupExpanded(groupPosition)) {
                        getOuter().listView.post(() -> getOuter().listView.collapseGroupWithAnimation(groupPosition));
                    } else {
                        getOuter().listView.post(() -> getOuter().listView.expandGroupWithAnimation(groupPosition));
                    }
                });

            } catch (Exception e) {
                Logger.error(getClass().getSimpleName(), "" + e);
            }

            if (groupPosition == 0) {
                header1 = (ViewGroup) returnContainer;
            } else {
                header2 = (ViewGroup) returnContainer;
            }

            return returnContainer;
        }

        /**
         * Group and child ids are their positions, which stay stable because the group list is
         * fixed once it is set.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            // Children of group 0, the donut view, cannot be selected; all other children can.
            if (arg0 == 0) {
                return false;
            }
            return true;
        }

        /**
         * Gives the click lambdas explicit access to the enclosing fragment's listView.
         */
        private TestResultsDetailsFragment getOuter() {
            return TestResultsDetailsFragment.this;
        }
    }

}
