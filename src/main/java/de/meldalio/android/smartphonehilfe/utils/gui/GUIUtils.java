/*
 * Collects static UI helpers for the app's screens: recursive font assignment by view tag, colored
 * clickable text spans, toolbar back handlers that send a tracking event before going back,
 * fragment transactions that start a test group or the report list, and a single popup dialog. The
 * popup lives in one static field. showPopup, showPopupError and showPopupProgress all lead into
 * showPopupCombined, which dismisses any earlier popup, builds the new one from R.layout.popup,
 * shows it and then hands its layouts to LayoutUtils to cap the height once laid out.
 * setProgressInPopup and dismissPopup act on whatever popup that field holds.
 */
package de.meldalio.android.smartphonehilfe.utils.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.fragments.TestResultsListFragment;
import de.meldalio.android.smartphonehilfe.fragments.TestsHWRunningFragment;
import de.meldalio.android.smartphonehilfe.fragments.TestsRunningFragment;
import de.meldalio.android.smartphonehilfe.gui.DiagnosticsFragmentActivity;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.DiagnosticsModel;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.os.OSUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for using for GUI
 *
 */
public abstract class GUIUtils {

    /**
     * The one popup shared by every show method. Each new popup dismisses the previous one first,
     * and getPopup and setProgressInPopup read it. Being static, it keeps the dialog and its
     * Context reachable until dismissPopup clears it.
     */
    private static Dialog dialog;
    /**
     * Reusable listener that closes the shared popup; the error popup uses it for its OK button.
     */
    private static final OnClickListener DISMISS_POPUP = v -> dismissPopup();

    /**
     * Reads the layout params of the view with id resOffset, sets width and height to the same
     * value from OSUtils.getDip for resId, and applies them to R.id.reltopicon, so the icon comes
     * out square. The params must be RelativeLayout params or the cast throws.
     */
    public static void setMainIconSize(Activity context,int resId,int resOffset){

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) context.findViewById(resOffset).getLayoutParams();
        lp.width = OSUtils.getDip(context, resId);
        lp.height = OSUtils.getDip(context, resId);
        context.findViewById(R.id.reltopicon).setLayoutParams(lp);
    }


    /**
     * Maps a hardware test group id to its cancel tracking event and installs that as the
     * back-button handler. The id sets are disjoint, so at most one listener is installed. For
     * example, 38 installs the vibration event, and an id outside all sets leaves the back button
     * as it was.
     */
    public static void trackHWGroupCancelEvent(Activity context,int groupID) {
        // cancel action tracking event
        if ((groupID == 33) || (groupID == 35) || (groupID == 36)) {
            setUpActionBarBackButtonClickListener(context, context.getString(R.string.TEALIUM_TRACK_HW_DISPLAY_TESTS_CANCEL));
        }
        if ((groupID == 67) || (groupID == 68)) {
            setUpActionBarBackButtonClickListener(context, context.getString(R.string.TEALIUM_TRACK_HW_AUDIO_TESTS_CANCEL));
        }
        if ((groupID == 46) || (groupID == 47)) {
            setUpActionBarBackButtonClickListener(context, context.getString(R.string.TEALIUM_TRACK_HW_VOLUME_TESTS_CANCEL));
        }
        if (groupID == 38) {
            setUpActionBarBackButtonClickListener(context, context.getString(R.string.TEALIUM_TRACK_HW_VIBRATION_TESTS_CANCEL));
        }

    }
    /** Sets up onclick listener and colors some part of text a different color which refers to the permissions settings activity
     *
     */
    public static void setUpPermissionsSpan(Context context,TextView text){
        // The resource string is compiled as a regular expression, so any regex metacharacters in
        // it act as pattern syntax, not literal text.
        Pattern pattern = Pattern.compile(context.getString(R.string.HANDYANKAUF_PERMS_WARN_SPAN));
        Matcher matcher = pattern.matcher(text.getText().toString());
        // The builder starts from the plain String, so spans already on the TextView are not
        // carried over.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(text.getText().toString());

        // Every match gets its own color span; with no match the text is set back unchanged apart
        // from the dropped spans.
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            ForegroundColorSpan fcs = new ForegroundColorSpan(context.getResources().getColor(R.color.color_telekom_list_header_on));
            ssb.setSpan(fcs, start, end, 0);
        }
        // The listener sits on the whole TextView, not only the colored words, so a tap anywhere
        // sends the tracking event and opens the system settings page for this app.
        text.setOnClickListener(v -> {
            Intent settings = new Intent();
            settings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            String permissionsText = context.getString(R.string.TEALIUM_TRACK_HOME_PERMISSIONS_LINK);
            App.get().track(permissionsText, false);
            // A package: URI with this app's package name selects the app's own details page in
            // settings.
            Uri uri = Uri.fromParts("package", v.getContext().getPackageName(), null);
            settings.setData(uri);
            v.getContext().startActivity(settings);
        });
        // Setting the text last replaces the original with the spanned copy.
        text.setText(ssb);

    }
    /**Sets UP a link in a textview by applying a colored a span to the referred text.
     */
    public static void setUpLink(  String regExpression    ,URLSpan span,Context context,TextView text){

        Pattern pattern = Pattern.compile(regExpression);
        String textViewText = text.getText().toString();
        // Matching runs on the plain string while spans go onto the builder; both hold the same
        // characters, so match offsets are valid span offsets.
        Matcher matcher = pattern.matcher(textViewText);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(text.getText().toString());

        // The same URLSpan object is used for every match. Removing it and setting it again moves
        // it, so only the last match keeps the link, while each match keeps its own new color
        // span.
        while (matcher.find()) {
            int start = matcher.start();
            // Example: pattern "help" in "Need help?" matches 5 to 9; the character at 9 is '?',
            // so end becomes 10 and the span covers "help?".
            int end;
            // Include a trailing question mark in the span
            if (matcher.end() < textViewText.length() && textViewText.charAt(matcher.end()) == '?'){
                // The check looks at the character right after the match, so only a "?" that
                // directly follows it is taken into the span.
                end = matcher.end()+1;
            }else{
                end = matcher.end();
            }

            ssb.removeSpan(span);
            ssb.removeSpan(regExpression);

            ssb.setSpan(span, start, end, 0);
            // The color comes from a separate span. Tapping a URLSpan also needs a
            // LinkMovementMethod on the TextView, which this method does not set.
            ForegroundColorSpan fcs = new ForegroundColorSpan(context.getResources().getColor(R.color.functional_blue));
            ssb.setSpan(fcs, start, end, 0);
        }
        text.setText(ssb);
    }

    /**
     *  if eventName is not null and  is not empty , sends Tealium event with  given event name
     * @param eventName
     */
    private static void trackTealiumEvent(String eventName){

        if (eventName != null && ! eventName.isEmpty()){
            App.get().track(eventName,false);

        }

    }

    /**
     *  Sets up click listener for back {@link ActionBar} back button.  For varios Android versions different logic here.
     */
    public static void setUpActionBarBackButtonClickListener(Activity rootActivity,String eventName) {
        // From Lollipop on, the view at R.id.toolbar is cast to the support Toolbar and gets a
        // navigation listener. Below that, the second child of that view group is taken as the
        // back button and gets a plain click listener. In both cases a null or empty eventName
        // skips only the tracking.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((Toolbar)rootActivity.findViewById(R.id.toolbar)).setNavigationOnClickListener(v -> {
                trackTealiumEvent(eventName);

                // Delegates to the activity's normal back handling, as if the hardware back key
                // had been pressed.
                rootActivity.onBackPressed();
            });
        } else {
            ((ViewGroup) rootActivity.findViewById(R.id.toolbar)).getChildAt(1).setOnClickListener(v -> {
                trackTealiumEvent(eventName);
                rootActivity.onBackPressed();
            });

        }
    }


    /**
     * Applies the correct common or header font according to the tag applied to the View.
     *
     * @param activity the activity to whose layout the font should be applied to
     */
    public static void applyFontsToActivity(Activity activity) {
        // android.R.id.content is the parent of the activity's set layout, so every view of that
        // layout is visited.
        View content = activity.findViewById(android.R.id.content);
        applyFonts(content);
    }


    /**
     * Applies the correct common or header font according to the tag applied to the View.
     *
     * @param child the top level of the view hierarchy, where from the fonts should be applied to.
     */
    static void applyFontsToViewHierarchy(View child) {
        applyFonts(child);
    }


    /**
     * Walks the hierarchy depth first. Groups only recurse into their children, and only non-group
     * TextViews (Buttons and EditTexts included, as TextView subclasses) get a typeface. A view
     * tagged "header" gets the header font; any other tag or no tag gets the common font.
     */
    private static void applyFonts(View view) {
        try {

            if (view instanceof ViewGroup) {
                ViewGroup gp = (ViewGroup) view;

                for (int i = 0; i < gp.getChildCount(); i++) {
                    applyFonts(gp.getChildAt(i));
                }
            } else if (view instanceof TextView) {

                String tag = getViewTag(view);

                if ((tag != null) && tag.equals("header")) {
                    ((TextView) view).setTypeface(App.get().fontHeader);
                } else {
                    ((TextView) view).setTypeface(App.get().fontCommon);
                }

                // Marks the view for a new measure pass, since a different typeface can change its
                // size.
                view.forceLayout();
            }
        } catch (Exception e) {
            // The try wraps each call, so an exception in one child is logged there and the
            // parent's loop goes on with the remaining siblings.
            Logger.error("GUIUtils", String.format("Error occured when trying to apply font for %s view", view));
            e.printStackTrace();
        }
    }


    // Android standard functions return actually objects of different type, but common parent-class Object:
    private static String getViewTag(View view) {

        // Tags may be any object; toString lets a non-String tag still be compared with "header".
        Object o = view.getTag();

        if (o == null) {
            return null;
        }

        return o.toString();

    }


    /**
     * Dismisses the currently shows popup.
     */
    public static void dismissPopup() {

        // Does nothing when no popup is shown. A failing dismiss is only logged, and the field is
        // cleared either way, so the next popup starts from null.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                Logger.error("WTGDiagnostics", "Error: " + ex.getMessage());
            }
            dialog = null;
        }
    }

    /**
     * Builds and shows the shared popup: heading, message, icon, up to three buttons, an optional
     * determinate bar (sliding), an optional spinner (infinity) and an optional key listener.
     * wtgPopup selects a full-screen window without a title and bold texts.
     */
    @SuppressWarnings({"unused", "SameParameterValue"})
    private static void showPopupCombined(Context context, int bkgResId, String strHeading, String strMessage, int imgResId,
                                          String strCbText, String strBtn0Text, int btn0StyleResId, OnClickListener btn0Listener,
                                          String strBtn1Text, int btn1StyleResId, OnClickListener btn1Listener, String strBtn2Text,
                                          int btn2StyleResId, OnClickListener btn2Listener, boolean sliding, boolean infinity,
                                          OnKeyListener backListener, boolean wtgPopup) {

        // Closes any earlier popup first, so at most one is open and the static field always holds
        // the newest.
        dismissPopup();

        // Shows nothing without a context or for an activity that is finishing, since its window
        // is going away; the field stays null after the dismiss above.
        if ((context == null) || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }

        CharSequence text = strMessage;

        dialog = new Dialog(context, R.style.telekom_dialog_style);

        // requestWindowFeature must run before setContentView, which is why this branch comes
        // before the layout is set.
        if (wtgPopup) {

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() == null)
                return;
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        dialog.setContentView(R.layout.popup);


        if (dialog == null || dialog.findViewById(android.R.id.content) == null) {
            return;
        }

        // Back key and outside taps do not close the popup; only buttons, a key listener or
        // dismissPopup do.
        dialog.setCancelable(false);

        // The first child of the content frame is the inflated root of R.layout.popup; background
        // and fonts are applied to it.
        final View root =
                ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);

        root.setBackgroundResource(bkgResId);

        GUIUtils.applyFontsToViewHierarchy(root);

        TextView tv = (TextView) dialog.findViewById(R.id.txt_popup_header);

        // A null or empty heading hides both the header text and its divider line.
        if ((strHeading != null) && (strHeading.length() >= 1)) {
            tv.setText(strHeading);
        } else {
            tv.setVisibility(View.GONE);
            dialog.findViewById(R.id.top_dividing_line_popup).setVisibility(View.GONE);
        }

        tv = (TextView) dialog.findViewById(R.id.txt_popup_message);

        // LinkMovementMethod makes link spans produced by Html.fromHtml respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        tv.setText(strMessage==null || strMessage.isEmpty() || !(strMessage.contains("www.")||strMessage.contains("https:")) ? text : Html.fromHtml(strMessage));

        ImageView iv = (ImageView) dialog.findViewById(R.id.img_popup_icon);

        // An image id of 0 means no icon and hides the image view.
        if (imgResId == 0) {
            iv.setVisibility(View.GONE);
        } else {
            iv.setImageResource(imgResId);
        }

        // Button 0 shows only with a listener; without one it and the bottom divider are hidden.
        // Buttons 1 and 2 are made visible only when they have listeners and are otherwise left as
        // the layout defines them.
        if (btn0Listener != null) {

            Button btn = (Button) dialog.findViewById(R.id.btn_popup_0);

            btn.setVisibility(View.VISIBLE);
            btn.setText(strBtn0Text);
            btn.setOnClickListener(btn0Listener);


        } else {
            dialog.findViewById(R.id.btn_popup_0).setVisibility(View.GONE);
            dialog.findViewById(R.id.bottom_dividing_line_popup).setVisibility(View.GONE);
        }

        if (btn1Listener != null) {

            Button btn = (Button) dialog.findViewById(R.id.btn_popup_1);

            btn.setVisibility(View.VISIBLE);
            btn.setText(strBtn1Text);
            btn.setOnClickListener(btn1Listener);

        }

        if (btn2Listener != null) {

            Button btn = (Button) dialog.findViewById(R.id.btn_popup_2);
            btn.setVisibility(View.VISIBLE);
            btn.setText(strBtn2Text);
            btn.setOnClickListener(btn2Listener);

        }

        // Here tv still refers to the message view. setTypeface(null, Typeface.BOLD) selects the
        // default bold typeface for each view it is called on.
        if (wtgPopup) {
            tv.setTypeface(App.get().fontHeader);
            tv = (TextView) dialog.findViewById(R.id.txt_popup_header);
            tv.setTypeface(null, Typeface.BOLD);
            tv = (TextView) dialog.findViewById(R.id.txt_popup_message);
            tv.setTypeface(null, Typeface.BOLD);
        }

        // Starts at 0 of 100; setProgressInPopup changes these later, but only while the bar is
        // visible, which requires sliding.
        ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progress_popup);
        pb.setVisibility(sliding ? View.VISIBLE : View.GONE);
        pb.setMax(100);
        pb.setProgress(0);

        dialog.findViewById(R.id.progress_indeterminate_popup).setVisibility(infinity ? View.VISIBLE : View.GONE);

        // With the popup not cancelable, a key listener is the way to react to the back key.
        if (backListener != null) {
            dialog.setOnKeyListener(backListener);
        }

        dialog.show();

        // Dimming is cleared after show for the transparent background, so the screen behind is
        // not darkened.
        if (bkgResId == R.drawable.bg_popup_transparent) {

            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        }

        // Runs after show because LayoutUtils waits until the root layout has a height before
        // capping it.
        centerPopupRemoveEmptyspace();

    }
    /**
     * Reads the three layout views from the current popup, so it relies on dialog being set; it is
     * only called right after show.
     */
    private static void centerPopupRemoveEmptyspace(){

        LayoutUtils.scheduleWrapContent(     (LinearLayout) dialog.findViewById(R.id.dialog_root_layout),
                (ScrollView) dialog.findViewById(R.id.scrl_popup_content),(LinearLayout) dialog.findViewById(R.id.layout_popup_content));
    }

    /**
     * Fixes the options three-button callers never need: no checkbox text, no progress bar or
     * spinner, no key listener.
     */
    @SuppressWarnings({"unused", "SameParameterValue"})
    private static void showPopupBtn3(Context context, int bkgResId, String strHeading, String strMessage,
                                      int imgResId, String strBtn0Text, int btn0StyleResId, OnClickListener btn0Listener,
                                      String strBtn1Text, int btn1StyleResId, OnClickListener btn1Listener, String strBtn2Text,
                                      int btn2StyleResId, OnClickListener btn2Listener, boolean wfmPopup) {

        showPopupCombined(context, bkgResId, strHeading, strMessage, imgResId, null, strBtn0Text, btn0StyleResId, btn0Listener,
                strBtn1Text, btn1StyleResId, btn1Listener, strBtn2Text, btn2StyleResId, btn2Listener, false, false, null, wfmPopup);
    }


    /**
     * An empty heading becomes null so the header and divider are hidden, and messageResId 0 gives
     * a null message. No listener is passed, so button 0 is hidden and closing relies on
     * dismissPopup or on the next popup.
     */
    public static void showPopup(Context context, int bkgResId, String strHeading, int messageResId, int imgResId) {

        if ("".equals(strHeading))
            strHeading = null;

        String strMessage = (messageResId == 0) ? null : context.getString(messageResId);
        showPopupBtn3(context, bkgResId, strHeading, strMessage, imgResId, null, 0, null, null, 0, null, null, 0, null, false);
    }


    /**
     * Puts the single button in slot 0, the only slot that also hides its divider when empty.
     */
    @SuppressWarnings("SameParameterValue")
    private static void showPopupBtn1(Context context, int bkgResId, String strHeading, String strMessage, int imgResId,
                                      String strBtnText, int btnStyleResId, OnClickListener btnListener) {

        showPopupBtn3(context, bkgResId, strHeading, strMessage, imgResId, strBtnText, btnStyleResId, btnListener, null, 0, null, null, 0, null, false);
    }


    /**
     * Shows an wfm error popup.
     *
     * @param context        Context
     * @param strErrorString The error string loaded from the XML resource
     */
    public static void showPopupError(Context context, String strErrorString) {
        // Logs the error with an empty tag, then shows a neutral popup with the error heading, a
        // problem icon and an OK button that dismisses it.
        Logger.error("", strErrorString);
        GUIUtils.showPopupBtn1(context, R.drawable.bg_popup_neutral, context.getString(R.string.ERROR), strErrorString, R.drawable.status_problem, context.getString(R.string.OK), R.drawable.button_neutral, DISMISS_POPUP);
    }

    /**
     * Returns null when no popup is open or after dismissPopup.
     */
    public static Dialog getPopup() {
        return dialog;
    }

    /**
     * Ignored when no popup exists, or when its progress bar is missing or hidden. Example:
     * progress 3 with max 12 fills a quarter of the bar.
     */
    public static void setProgressInPopup(int progress, int max) {

        if (dialog == null)
            return;
        ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progress_popup);
        if (pb == null || (pb.getVisibility() == View.GONE))
            return;

        pb.setMax(max);
        pb.setProgress(progress);
    }

    /**
     * Heading and button text are optional through a 0 resource id, but messageResId is always
     * resolved, so it must name an existing string. sliding is passed as true, so the bar starts
     * visible at 0 of 100.
     */
    @SuppressWarnings("SameParameterValue")
    public static void showPopupProgress(Context context, int bkgResId, int headerResId, int messageResId, int imgResId,
                                         int buttonResId, int btnStyleResId, OnClickListener btnListener) {

        String strHeading = (headerResId == 0) ? null : context.getString(headerResId);
        String strMessage = context.getString(messageResId);
        String strBtnText = (buttonResId == 0) ? null : context.getString(buttonResId);

        GUIUtils.showPopupCombined(context, bkgResId, strHeading, strMessage, imgResId,
                null, strBtnText, btnStyleResId, btnListener, null, 0, null, null, 0, null, true, false, null, false);
    }

    /**
     * Looks up the framework's internal config_showNavigationBar boolean by name. A missing
     * resource (id 0) gives false, and any exception gives true.
     */
    public static boolean hasNavBar(Context c) {
        try {
            int id = c.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
            return id > 0 && c.getResources().getBoolean(id);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Both side margins come from the same dimension, read as pixels and truncated to int. The
     * button's params must be LinearLayout params or the cast throws.
     */
    public static void setSingleButtonLayoutParams(Context c, Button b) {
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) b.getLayoutParams();
        p.leftMargin = (int) c.getResources().getDimension(R.dimen.bottom_button_side_margin);
        p.rightMargin = (int) c.getResources().getDimension(R.dimen.bottom_button_side_margin);
        b.setLayoutParams(p);
    }

    /**
     * A freshly created fragment is not yet added, so the replace branch runs: the frame returned
     * by getFragmentFrameID(true) gets the report list, and the step goes on the back stack so
     * back returns to the previous fragment. context must be both a FragmentActivity and a
     * WTGActivity for the casts.
     */
    public static void startReportListFragment(Activity context) {

        Fragment testResultsListFragment;


        final FragmentManager fm;
        final FragmentTransaction ft;

            testResultsListFragment = new TestResultsListFragment();


            fm = ((FragmentActivity) context).getSupportFragmentManager();
            ft = fm.beginTransaction();

            if (testResultsListFragment.isAdded()) {
                ft.show(testResultsListFragment);
            } else {
                int frameID = ((WTGActivity) context).getFragmentFrameID(true);
                ft.replace(frameID, testResultsListFragment);
                ft.addToBackStack(null);
            }


            // commitAllowingStateLoss lets the commit happen even after the activity saved its
            // state, at the risk of the change being lost on restore.
            ft.commitAllowingStateLoss();

    }

    /**
     * Stacks c above s in a new ARGB_8888 bitmap as wide as s and as tall as both. Example: c
     * 100x40 and s 120x60 give 120x100 with s drawn from y=40; any part of c wider than s is cut
     * off.
     */
    public static Bitmap combineImages(Bitmap c, Bitmap s) {
        Bitmap cs = null;

        int width = 0, height;

        width = s.getWidth();
        height = c.getHeight() + s.getHeight();

        cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas comboImage = new Canvas(cs);

        comboImage.drawBitmap(c, 0f, 0f, null);
        comboImage.drawBitmap(s, 0f, c.getHeight(), null);

        return cs;
    }

    /**
     * Resets the diagnostics model, builds a new Diagnostics for the activity and loads the test
     * list for groupID. It then sends two tracking events and puts a running-tests fragment into
     * the content frame, or into the tablet frame when rootView has one. mActivity must be a
     * DiagnosticsFragmentActivity and an AppCompatActivity for the casts.
     */
    public static void startTestGroupWithIDAId(Activity mActivity, View rootView, int groupID) {

        FragmentTransaction ft = null;

        DiagnosticsModel.purge();
        new Diagnostics(mActivity);

        DiagnosticsModel.get().setTestListFromGroupID(groupID);
        final DiagnosticsFragmentActivity diagnosticsActivity = (DiagnosticsFragmentActivity) mActivity;

        diagnosticsActivity.resetFragmentView = true;

        diagnosticsActivity.testsRunningFragment = null;

            String skinName = "normal";
            // skinName is fixed to "normal", so skinUnknown is always true and displayHW depends
            // only on groupID.
            boolean skinUnknown = skinName.equals("normal");
            // group 5 runs in the hardware test fragment
            boolean displayHW = (groupID == 5) && skinUnknown;

        if (displayHW) {

            diagnosticsActivity.testsRunningFragment = new TestsHWRunningFragment();

        } else {
            diagnosticsActivity.testsRunningFragment = null;
        }

        if (diagnosticsActivity.testsRunningFragment == null) {

            diagnosticsActivity.testsRunningFragment = !displayHW ? new TestsRunningFragment() : new TestsHWRunningFragment();
        }

        int containerId = R.id.content_frame;

        // The tablet frame is preferred when present; the same check later decides whether the
        // step goes on the back stack.
        if (rootView.findViewById(R.id.tablet_content_frame) != null) {
            containerId = R.id.tablet_content_frame;
        }

        ft = diagnosticsActivity.fragmentManager.beginTransaction();

        String trackEventKey = "TEALIUM_TRACK_GROUP_EVENT_" + groupID;
        // The string resource is found by its built name. For group 5 the two names end in
        // _EVENT_5 and _5.
        int resId = OSUtils.getResId(trackEventKey, R.string.class);
        String trackEventValue = mActivity.getString(resId);
        App.get().track(trackEventValue, false);


        trackEventKey = "TEALIUM_TRACK_GROUP_" + groupID;
        resId = OSUtils.getResId(trackEventKey,R.string.class);
        trackEventValue = mActivity.getString(resId);

        App.get().track(trackEventValue,true);



        // On phones the replace goes on the back stack, so back returns to the previous screen; on
        // tablets it does not.
        if (diagnosticsActivity.testsRunningFragment.isAdded()) {
            ft.show(diagnosticsActivity.testsRunningFragment);
        } else {
            ft.replace(containerId, diagnosticsActivity.testsRunningFragment);

            if (rootView.findViewById(R.id.tablet_content_frame) == null) {
                ft.addToBackStack(null);
            }
        }

        ((AppCompatActivity) mActivity).getSupportFragmentManager().popBackStack();

        // Plain commit runs asynchronously and throws IllegalStateException if the activity has
        // already saved its state, unlike commitAllowingStateLoss in startReportListFragment.
        ft.commit();
    }

}
