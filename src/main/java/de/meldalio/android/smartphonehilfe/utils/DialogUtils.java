/*
 * Shows one app-wide MaterialDialog at a time through static helpers that share the alertDialog
 * field. Each show call creates a new GenericDialogFragment and stores it in that field.
 * setDialogCommonPart then packs the texts and layout id into a Bundle and hands the callback to
 * the stored fragment. checkAndShowDialogWithBundle attaches the Bundle and shows the fragment.
 * The fragment builds the dialog from those arguments and fills in the description when it starts.
 * setDialogProgress, dismiss and getDialog act on whichever fragment was stored last.
 */
package de.meldalio.android.smartphonehilfe.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.melverel.diagnostics.utils.io.Logger;

public class DialogUtils {

    /**
     * Overwritten by every show call, so the progress, dismiss and getDialog helpers reach only
     * the newest fragment.
     */
    static private DialogFragment alertDialog;

    /**
     * Passes layout id 0, so onCreateDialog uses the default layout; the id parameter is not read.
     */
    public static void showDialog2(AppCompatActivity appCompatActivity, String title, String desc,
                                   String okText, String cancelText, int id, MaterialDialog.ButtonCallback callback) {
        alertDialog = new GenericDialogFragment();
        Bundle args = setDialogCommonPart(title, desc, okText, cancelText, callback, 0);
        checkAndShowDialogWithBundle(appCompatActivity, args);
    }

    public static void showDialog2(AppCompatActivity appCompatActivity, String title, String desc,
                                   String okText, String cancelText, int id, MaterialDialog.ButtonCallback callback, View customView) {
        // The old fragment is dismissed before the field is replaced, because afterwards dismiss()
        // could no longer reach it; any exception here is ignored so the new dialog is still
        // shown.
        try {
            if (DialogUtils.alertDialog != null) {
                DialogUtils.alertDialog.dismiss();
            }
        } catch(Exception e) {

        }
        alertDialog = new GenericDialogFragment();
        // The cast is needed because the field is typed as DialogFragment; the view is held in a
        // plain field, not in the Bundle.
        if (customView != null) {
            ((GenericDialogFragment) alertDialog).setCustomView(customView);
        }
        Bundle args = setDialogCommonPart(title, desc, okText, cancelText, callback, 0);
        checkAndShowDialogWithBundle(appCompatActivity, args);
    }

    /**
     * A non-zero layoutID wins over customView in onCreateDialog: given both a layout id and a
     * view, the layout is shown and the view is ignored.
     */
    public static void showDialog1(AppCompatActivity activity, String title, String desc,
                                   String okText, MaterialDialog.ButtonCallback callback, View customView, int layoutID) {
        alertDialog = new GenericDialogFragment();
        if (customView != null) {
            ((GenericDialogFragment) alertDialog).setCustomView(customView);
        }
        Bundle args = setDialogCommonPart(title, desc, okText, "", callback, layoutID);
        checkAndShowDialogWithBundle(activity, args);
    }

    /**
     * alertDialog must already hold the new fragment, because the callback is stored on it; the
     * keys must match those read in onCreateDialog and onStart.
     */
    private static Bundle setDialogCommonPart(String title, String desc,
                                             String okText, String cancelText, MaterialDialog.ButtonCallback callback, int layoutID) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("desc", desc);
        args.putString("yesText", okText);
        args.putString("noText", cancelText);
        // 0 means no layout id, which makes onCreateDialog fall back to the custom view or the
        // default layout.
        args.putInt("customViewID", layoutID);
        ((GenericDialogFragment)alertDialog).setCallback(callback);
        return args;
    }

    private static void checkAndShowDialogWithBundle(AppCompatActivity appCompatActivity, Bundle bundle) {
        // With a null or finishing activity nothing is shown and no error is raised, though
        // alertDialog already points to the unshown fragment.
        if (alertDialog != null && appCompatActivity != null && !appCompatActivity.isFinishing()) {
            alertDialog.setArguments(bundle);
            // Back press and outside touches cannot close it; only the buttons or dismiss() can.
            alertDialog.setCancelable(false);
            try {
                // Any exception is only logged, and the caller is not told that nothing appeared.
                alertDialog.show(appCompatActivity.getSupportFragmentManager(), "dialog");
            } catch (Exception e) {
                Logger.dbg("Exception while showing generic dialog: "+e);
            }
        }
    }

    /**
     * Has an effect only while the shown layout contains progress_popup; otherwise it does
     * nothing. Max is set before progress because ProgressBar clamps progress to max: with the
     * default max of 100, calling (150, 200) the other way round would first clip progress to 100.
     */
    public static void setDialogProgress(int current, int max) {
        if (alertDialog != null && alertDialog.getDialog() != null && alertDialog.isAdded() &&
                alertDialog.getDialog().findViewById(R.id.progress_popup) != null) {
            ((ProgressBar) alertDialog.getDialog().findViewById(R.id.progress_popup)).setMax(max);
            ((ProgressBar) alertDialog.getDialog().findViewById(R.id.progress_popup)).setProgress(current);
        }
    }

    public static void dismiss() {
        // When no dialog is attached, this call does nothing.
        if (alertDialog != null && alertDialog.getDialog() != null && alertDialog.isAdded()) {
            try {
                // make the dialog cancelable again before dismissing it
                alertDialog.setCancelable(true);
                alertDialog.dismiss();
            } catch (Exception e) {
                Logger.dbg("Exception while hiding generic dialog: "+e);
            }
        }
    }

    /**
     * May return a fragment that was dismissed or never shown.
     */
    public static DialogFragment getDialog() {
        return alertDialog;
    }

    public static class GenericDialogFragment extends DialogFragment {

        MaterialDialog.ButtonCallback cb;
        View customView;
        public void setCallback(MaterialDialog.ButtonCallback cb) {
            this.cb = cb;
        }

        public void setCustomView(View customView) {
            this.customView = customView;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getArguments() is non-null here because checkAndShowDialogWithBundle sets it before
            // show.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                    .title(getArguments().getString("title"))
                    .typeface(App.get().fontCommon, App.get().fontCommon)
                    .titleColor(getResources().getColor(R.color.text_dark))
                    .positiveText(getArguments().getString("yesText"))
                    .negativeText(getArguments().getString("noText"))
                    .negativeColorRes(R.color.text_magenta)
                    .positiveColorRes(R.color.text_magenta)
                    .callback(cb);

            // layout id from the arguments first, then the custom view, then the default layout
            if (getArguments().getInt("customViewID") != 0) {
                builder.customView(getArguments().getInt("customViewID"), true);
            } else if (customView != null) {
                builder.customView(customView, true);
            } else {
                builder.customView(R.layout.dialogtitle, true); // default layout
            }


            return builder.build();
        }

        public void onStart() {
            super.onStart();
            // safety first
            if (getDialog() == null || getDialog().getWindow() == null || getActivity() == null) {
                return;
            }
            // onStart runs after the dialog is built, so this lookup finds the view inside the
            // inflated layout.
            TextView txtDesc = (TextView) getDialog().findViewById(R.id.txt_dialog_desc);
            if (txtDesc != null) {
                // Links become clickable for every title except the HANDYANKAUF_TITLE string.
                if (getArguments().getString("title") != null && !getArguments().getString("title").equals(getString(R.string.HANDYANKAUF_TITLE))) {
                    txtDesc.setMovementMethod(LinkMovementMethod.getInstance());
                    Linkify.addLinks(txtDesc, Linkify.ALL);
                }
                String desc = getArguments().getString("desc");
                txtDesc.setText(desc.contains("www.") || desc.contains("https:") ? Html.fromHtml(desc) : desc);
            }
        }
    }
}
