/*
 * Shows a help screen with an animated expandable list that has one collapsible section per app
 * feature, each holding one descriptive text. onCreate sets up the layout, action bar and fonts,
 * then builds GroupItem entries from string resources and hands them to the inner adapter. The
 * adapter inflates a header row per group and a text row per child. Tapping a header's title or
 * arrow toggles that group with animation through the activity's listView field, so that field
 * must be set before any header row is bound.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.utils.gui.AnimatedExpandableListView;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.melverel.diagnostics.utils.io.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MenusInfoActivity extends WTGActivity {

  private AnimatedExpandableListView listView;
  /**
   * The adapter keeps a reference to this same list object through setData and reads it directly,
   * so its group count follows whatever this list holds.
   */
  private java.util.List<GroupItem> groupsOpt = new ArrayList<>();

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_menus_info);
    setUpActionBar(false, getString(R.string.HELP));
    setUpToolbarAboutIcon(false, false);
    GUIUtils.applyFontsToActivity(this);
    // Must run after setContentView, because setUpExpandableList looks up the list view in the
    // inflated layout.
    setUpExpandableList();
  }

  private void setUpExpandableList() {
    // Stored in a field because the adapter's header click handlers call isGroupExpanded and the
    // expand and collapse methods on it.
    this.listView = (AnimatedExpandableListView) findViewById(R.id.list_more_infos);

    GroupItem diaGroup = new GroupItem();
    // singletonList wraps the one string so addAll adds exactly one child, and the group expands
    // to a single text row.
    diaGroup.items.addAll(Collections.singletonList(getString(R.string.MORE_INFO_DIAGNOSTICS)));
    diaGroup.title = getString(R.string.HOME_DIAGNOSTICS_TITLE);

    GroupItem handyHilfeGroup = new GroupItem();
    handyHilfeGroup.items.addAll(Collections.singletonList(getString(R.string.MORE_INFO_HANDYHILFE)));
    handyHilfeGroup.title = getString(R.string.HOME_HANDY_HILFE_TITLE);

    GroupItem buybackGroup = new GroupItem();
    buybackGroup.items.addAll(Collections.singletonList(getString(R.string.MORE_INFO_HANDYANKAUF)));
    buybackGroup.title = getString(R.string.HOME_BUYBACK_TITLE);

    GroupItem repairGroup = new GroupItem();
    repairGroup.items.addAll(Collections.singletonList(getString(R.string.MORE_INFO_HANDYREPAIR)));
    repairGroup.title = getString(R.string.HOME_REPAIR_TITLE);

    GroupItem securityGroup = new GroupItem();
    securityGroup.items.addAll(Collections.singletonList(getString(R.string.MORE_INFO_SECURITY)));
    securityGroup.title = getString(R.string.HOME_SECURITY_TITLE);

    GroupItem transferGroup = new GroupItem();
    transferGroup.items.addAll(Collections.singletonList(getString(R.string.MORE_INFO_TRANSFER)));
    transferGroup.title = getString(R.string.HOME_TRANSFER_TITLE);

    // Group positions follow the order of these adds, so they run from 0 for diagnostics up to 4
    // for security, with transfer at 5 when present.
    this.groupsOpt.add(diaGroup);
    this.groupsOpt.add(handyHilfeGroup);
    this.groupsOpt.add(buybackGroup);
    this.groupsOpt.add(repairGroup);
    this.groupsOpt.add(securityGroup);
    // On API 28 and above the list ends with five groups, below it with six.
    if (Build.VERSION.SDK_INT < 28) { // transfer info only shown below Android 9
      this.groupsOpt.add(transferGroup);
    }

    ExampleAdapter adapter = new ExampleAdapter(this);
    adapter.setData(this.groupsOpt);
    adapter.notifyDataSetChanged();
    // The data is set before the adapter is attached, so the first layout pass already sees every
    // group.
    this.listView.setAdapter(adapter);
  }

  /**
   * Holds the views of one child row and is stored as that row's tag.
   */
  private static class ChildHolder {
    TextView title;
    ImageView imgStatus;
  }

  private static class GroupHolder {
    TextView title;
    CheckBox checkbox;
    ImageView groupIndicator;
    ImageView imgStatus;
  }

  /**
   * Child rows come from the getRealChildView and getRealChildrenCount overrides of the animated
   * base adapter, and group rows come from getGroupView.
   */
  private class ExampleAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    /**
     * One GroupHolder is shared by every group row. Each getGroupView call overwrites its fields
     * and sets it as that row's tag.
     */
    GroupHolder holder = new GroupHolder();
    private LayoutInflater inflater;
    private List<GroupItem> items;

    public ExampleAdapter(Context context) {
      this.inflater = LayoutInflater.from(context);
    }

    /**
     * Must be called before the adapter is attached, since getGroupCount, getGroup and
     * getRealChildrenCount read items without a null check.
     */
    public void setData(List<GroupItem> items) {
      this.items = items;
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
      // Out-of-range positions give null instead of throwing. For example, with six groups a
      // groupPosition of 6 yields null, and getRealChildView then returns the convert view
      // unchanged.
      if ((groupPosition < items.size()) && (childPosition < items.get(groupPosition).items.size())) {
        return items.get(groupPosition).items.get(childPosition);
      }
      return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      // The child index alone is unique only within a group. With hasStableIds true this holds
      // because the groups never change after setup.
      return childPosition;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View getConvertView, ViewGroup parent) {
      String str = getChild(groupPosition, childPosition);
      if (str == null) {
        return getConvertView;
      }
      ChildHolder holder = new ChildHolder();
      // A new row is inflated on every call and the convert view is not reused, so each visible
      // child is a fresh view.
      View new_test_child_item_layout = inflater.inflate(R.layout.telekom_more_info_layout, parent, false);
      TextView txtAppTitle = (TextView) new_test_child_item_layout.findViewById(R.id.txt_test_item_title);
      txtAppTitle.setText(str);
      ImageView imgStatus = (ImageView) new_test_child_item_layout.findViewById(R.id.img_test_status);
      holder.title = txtAppTitle;
      holder.imgStatus = imgStatus;
      new_test_child_item_layout.setTag(holder);
      holder.title.setText(str);
      return new_test_child_item_layout;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
      // Every group built here holds one text, so this returns 1 for each of them.
      return items.get(groupPosition) == null ? 0 : items.get(groupPosition).items.size();
    }

    @Override
    public GroupItem getGroup(int groupPosition) {
      return items.get(groupPosition);
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
      return true;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
      try {

        // Positions past the last group return the convert view as given, which may be null.
        if (groupPosition > items.size()-1)
          return convertView;

        final GroupItem item = items.get(groupPosition);
        // The freshly inflated view has no tag yet, so the groupIndicator lookup below runs on
        // every call.
        convertView = this.inflater.inflate(R.layout.telekom_test_item_hw, null, true);

        holder.title = (TextView) convertView.findViewById(R.id.txt_test_item_title);
        holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox_test);
        if (convertView.getTag() == null) {
          holder.groupIndicator = (ImageView) convertView.findViewById(R.id.group_indicator);
        }
        holder.imgStatus = (ImageView) convertView.findViewById(R.id.img_test_status);
        convertView.setTag(holder);

        holder.title.setText(item.title);
        holder.imgStatus.setVisibility(View.VISIBLE);
        holder.imgStatus.setImageResource(R.drawable.ic_keyboard_arrow_down_48dp);
        holder.groupIndicator.setVisibility(View.GONE);
        // The arrow is turned 180 degrees while the group is expanded and 0 while it is collapsed,
        // taken from the list state when the row is bound.
        holder.imgStatus.setRotation(listView.isGroupExpanded(groupPosition) ? 180 : 0);
        holder.checkbox.setVisibility(View.GONE);

        // The title and the arrow get the same toggle. groupPosition is captured as a final value,
        // so each listener acts on its own row's group.
        holder.title.setOnClickListener(v -> {
          if (listView.isGroupExpanded(groupPosition)) {
            listView.collapseGroupWithAnimation(groupPosition);
          } else {
            listView.expandGroupWithAnimation(groupPosition);
          }
        });
        holder.imgStatus.setOnClickListener(v -> {
          if (listView.isGroupExpanded(groupPosition)) {
            listView.collapseGroupWithAnimation(groupPosition);
          } else {
            listView.expandGroupWithAnimation(groupPosition);
          }
        });
      } catch (Exception e) {
        // A failure while binding is logged under the adapter's class name, and the partly bound
        // view is still returned.
        Logger.error(this.getClass().getSimpleName(), e + "");
      }
      return convertView;
    }

    @Override
    public long getGroupId(int groupPosition) {
      // The position serves as the id, which stays stable because the group list is fixed once
      // built.
      return groupPosition;
    }

    @Override
    public int getGroupCount() {
      return items.size();
    }
  }

  /**
   * Plain data holder for one section. items is final, so the list instance stays the same while
   * setUpExpandableList fills it.
   */
  public static class GroupItem {
    public String title;
    public boolean recommended = false;
    public final ArrayList<String> items = new ArrayList<>();
  }
}
