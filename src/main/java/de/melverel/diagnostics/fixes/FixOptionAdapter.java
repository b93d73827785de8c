/*
 * Adapter that shows FixOption rows and keeps each option's isSelected flag in step with its row
 * control, a select-all checkbox and the enabled state of the activity's fix button, found by
 * FixProcedure.btnFixID. In multi-select mode a row has a checkbox whose tag holds the option it
 * currently shows. In single-select mode a row has a radio button, and each selection first clears
 * every other option. onRefresh swaps the list, redraws, toggles the empty-list placeholder, and
 * then syncs select-all and the button.
 */
package de.melverel.diagnostics.fixes;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.FixOption;
import de.melverel.diagnostics.engine.FixProcedure;
import de.melverel.diagnostics.utils.gui.FontUtils;
import de.melverel.diagnostics.utils.io.Formatting;

import java.util.ArrayList;
import java.util.List;

public class FixOptionAdapter extends BaseAdapter {


    private List<FixOption> fixOptions = new ArrayList<>();
    /**
     * True switches rows to radio buttons and disables row recycling in getView.
     */
    private boolean bSingleSelect = false;

    public FixOptionAdapter(final Activity act,
                            List<FixOption> fixOptions, CheckBox allAppsCheckBox, ViewGroup fix,
                            boolean bSingleSelect) {
        super();
        this.act = act;
        this.fixOptions = fixOptions;
        this.checkboxSelectAll = allAppsCheckBox;
        this.fixView = fix;
        this.bSingleSelect = bSingleSelect;


        // A user toggle sets every option. When updateSelectAllCheckbox caused the change, the
        // flag skips that step, so one deselected row does not clear the whole list. Passing 0 to
        // checkIfAppsListEmpty keeps the placeholder text unchanged.
        this.checkboxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isUpdatingSelectAllProgrammatically == false) {
                    setAllAppsSelected(isChecked);
                }
                notifyDataSetChanged();
                checkIfAppsListEmpty(0);
                // This runs after checkIfAppsListEmpty because that method enables the button for
                // any non-empty list, whatever the selection.
                if (act.findViewById(FixProcedure.btnFixID)!=null)
                act.findViewById(FixProcedure.btnFixID).setEnabled(isAtLeastOneAppSelected());
            }
        });
    }

    /**
     * Only the reference is replaced, so callers must redraw afterwards, as onRefresh does.
     */
    public void setOptions(ArrayList<FixOption> fixOptions) {
        this.fixOptions = fixOptions;
    }

    @Override
    public int getCount() {
        return fixOptions.size();
    }

    @Override
    public FixOption getItem(int position) {
        return fixOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private Activity act;
    private boolean isUpdatingSelectAllProgrammatically;
    private transient CheckBox checkboxSelectAll;
    private ViewGroup fixView;


    /**
     * A non-null empty list shows diag_scrl_fix, hides the select-all row and disables the button,
     * and it sets the text only for a non-zero resIDAppInfo. Any other list, including null, hides
     * diag_scrl_fix, shows select-all and enables the button.
     */
    private void checkIfAppsListEmpty(int resIDAppInfo) {
        ScrollView scrollView = (ScrollView) fixView.findViewById(R.id.diag_scrl_fix);
        TextView textViewNoAppAvailable = (TextView) fixView.findViewById(R.id.diag_txt_fix_none);
        LinearLayout checkboxLayout = (LinearLayout) fixView.findViewById(R.id.diag_layout_check_select_all);
        if (fixOptions != null && fixOptions.isEmpty()) {
            scrollView.setVisibility(View.VISIBLE);
            if (act.findViewById(FixProcedure.btnFixID)!=null)
            act.findViewById(FixProcedure.btnFixID).setEnabled(false);
            checkboxLayout.setVisibility(View.GONE);
            if (resIDAppInfo != 0) {
                textViewNoAppAvailable.setText(resIDAppInfo);
            }
        } else {
            scrollView.setVisibility(View.GONE);
            if (act.findViewById(FixProcedure.btnFixID)!=null)
                act.findViewById(FixProcedure.btnFixID).setEnabled(true);
            checkboxLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The list must be swapped before the checks read it. The last step overrides the
     * unconditional enable done by checkIfAppsListEmpty.
     */
    public void onRefresh(ArrayList<FixOption> options, int resIDAppInfo) {
        setOptions(options);
        notifyDataSetChanged();
        checkIfAppsListEmpty(resIDAppInfo);
        updateSelectAllCheckbox();
        if (act.findViewById(FixProcedure.btnFixID)!=null)
            act.findViewById(FixProcedure.btnFixID).setEnabled(isAtLeastOneAppSelected());
    }

    /**
     * The flag tells the select-all listener, which runs synchronously when the state changes, not
     * to copy the value to every option. An empty list counts as all selected, so the box ends up
     * checked.
     */
    private void updateSelectAllCheckbox() {
        isUpdatingSelectAllProgrammatically = true;
        checkboxSelectAll.setChecked(fixOptions != null && areAllAppsSelected());
        isUpdatingSelectAllProgrammatically = false;
    }

    /**
     * Returns false for an empty list and expects a non-null list.
     */
    private boolean isAtLeastOneAppSelected() {
        for (FixOption a : fixOptions) {
            if (a.isSelected) {
                return true;
            }
        }
        return false;
    }

    private boolean areAllAppsSelected() {
        for (FixOption a : fixOptions) {
            if (!a.isSelected) {
                return false;
            }
        }
        return true;
    }

    private void updateUninstallButton() {
        if (act.findViewById(FixProcedure.btnFixID)!=null)
        act.findViewById(FixProcedure.btnFixID).setEnabled(fixOptions != null && isAtLeastOneAppSelected());
    }

    private void setAllAppsSelected(boolean selected) {
        for (FixOption app : fixOptions) {
            app.isSelected = selected;
        }
        notifyDataSetChanged();
        updateUninstallButton();
    }

    /**
     * Builds the package name, the permissions title, and then each entry of additionalData
     * numbered from 1; entries "A" and "B" give lines "1. A" and "2. B". The popup is wired only
     * when additionalData is a List.
     */
    private String makePopupBody(FixOption app) {

        StringBuilder permsBuilder = new StringBuilder();

        int ctr = 1;

        permsBuilder.append("ID: ");
        permsBuilder.append(app.packageName);
        permsBuilder.append("\n\n");

        permsBuilder.append(act.getString(R.string.TEST_APPS_PERMISSIONS_DIALOG_TITLE));
        permsBuilder.append(" : ");
        permsBuilder.append("\n");

        for (String o : (ArrayList<String>) app.additionalData) {
            permsBuilder.append(ctr);
            permsBuilder.append(". ");
            permsBuilder.append(o);
            permsBuilder.append("\n");
            ctr++;
        }

        return permsBuilder.toString();
    }

    private View.OnClickListener makeOnClickListener(final FixOption app) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String message = makePopupBody(app);

                // Sends an INFO message whose heading is the option title, with the localized OK
                // label and an empty second label.
                Diagnostics.get().getCurrentListener().onMessageToListener
                        (null,
                                328L,
                                DiagMessageType.INFO,
                                app.title,
                                message,
                                Diagnostics.get().ctx.getString(R.string.OK),
                                "",
                                0);
            }
        };
    }

    /**
     * Stored as the row view's tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        protected CheckBox checkbox;
        protected TextView title;
        protected TextView desc;
        protected ImageView icon;
    }

    @Override
    public View getView(int position, View targetView, ViewGroup parent) {

        View view;
        // In single-select mode every call inflates a new row. A recycled row keeps its holder and
        // listener and only gets a new option tag.
        if ((targetView == null) || bSingleSelect) {

            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.diag_fix_item, null);
            ViewHolder vHolder = new ViewHolder();

            vHolder.title = (TextView) view.findViewById(R.id.diag_txt_fix_item_title);
            vHolder.desc = (TextView) view.findViewById(R.id.diag_txt_fix_item_subtitle);
            vHolder.checkbox = (CheckBox) view.findViewById(R.id.diag_fix_item_checkbox);
            vHolder.icon = (ImageView) view.findViewById(R.id.diag_fix_item_icon);

            vHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean state) {

                    // The option is read from the tag when the event fires, so a recycled row
                    // updates the option it currently shows.
                    FixOption o = (FixOption) vHolder.checkbox.getTag();
                    o.isSelected = buttonView.isChecked();
                    updateUninstallButton();
                   updateSelectAllCheckbox();
                }
            });
            view.setTag(vHolder);
            vHolder.checkbox.setTag(fixOptions.get(position));
        } else {
            view = targetView;
            ViewHolder vHolder = (ViewHolder) view.getTag();
            vHolder.checkbox.setTag(fixOptions.get(position));
        }

        final FixOption app = fixOptions.get(position);
        ViewHolder vHolder = (ViewHolder) view.getTag();
        // The tag must be set before this call, because setChecked fires the listener on a state
        // change and the listener writes to the tagged option.
        vHolder.checkbox.setChecked(fixOptions.get(position).isSelected);


        if (app.icon != null) {
            vHolder.icon.setImageDrawable(app.icon);
        } else {
            // A row without a drawable picks an icon by matching its title against localized
            // connection names. If nothing matches, imgResID keeps its earlier value and is
            // applied only when non-zero.
            if (app.title.equals(act.getString(R.string.BATTERY_ACTIVE_CONNECTION_BLUETOOTH))) {
                app.imgResID = R.drawable.c_bluetooth;
            } else if (app.title.equals(act.getString(R.string.BATTERY_ACTIVE_CONNECTION_WIFI))) {
                app.imgResID = R.drawable.c_wlan;
            } else if (app.title.equals(act.getString(R.string.BATTERY_ACTIVE_CONNECTION_GPS))) {
                app.imgResID = R.drawable.c_gps;
            } else if (app.title.equals(act.getString(R.string.BATTERY_ACTIVE_CONNECTION_NETLOCATION))) {
                app.imgResID = R.drawable.c_netlocation;
            } else if (app.title.equals(act.getString(R.string.BATTERY_ACTIVE_CONNECTION_NFC))) {
                app.imgResID = R.drawable.c_wlan;
            }

            if (app.imgResID != 0) {
                vHolder.icon.setImageResource(app.imgResID);
            }
        }


        // The radio listener clears every option and then stores its own state. It is registered
        // before setChecked, so a change from that call goes through it too.
        if (bSingleSelect) {
            vHolder.icon.setVisibility(View.GONE);
            view.findViewById(R.id.diag_fix_item_radio).setVisibility(View.VISIBLE);
            view.findViewById(R.id.diag_fix_item_checkbox).setVisibility(View.GONE);

            ((RadioButton)view.findViewById(R.id.diag_fix_item_radio)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    for (FixOption option: fixOptions) {
                        option.isSelected = false;
                    }

                    app.isSelected = isChecked;

                    notifyDataSetChanged();

                }
            });
            ((RadioButton)view.findViewById(R.id.diag_fix_item_radio)).setChecked(app.isSelected);

        }


        TextView textView = (TextView) view.findViewById(R.id.diag_txt_fix_item_title);
        if (bSingleSelect) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    for (FixOption option: fixOptions) {
                        option.isSelected = false;
                    }

                    app.isSelected = true;

                    notifyDataSetChanged();

                }
            });
        }



        vHolder.title.setText(app.title);
        // A Long in additionalData is shown as a readable byte size; any other value shows the
        // subtitle instead.
        vHolder.desc.setText(
                app.additionalData instanceof Long ?
                        Formatting.printBytesReadably((Long) app.additionalData, act)
                        :
                        app.subTitle
        );

        // Text shorter than 3 characters, such as "ab", hides the subtitle line.
        if (vHolder.desc.getText().length() < 3) {
            vHolder.desc.setVisibility(View.GONE);
        } else {
            vHolder.desc.setVisibility(View.VISIBLE);
        }

        if (Diagnostics.get().fontCommon != null)
            FontUtils.applyFontsToViewHierarchy(view);

        // The List check also guards the cast inside makePopupBody.
        if (app.additionalData instanceof List) { // only open popup if permissions are available
            view.setOnClickListener(makeOnClickListener(app));
        }


        return view;
    }
}
