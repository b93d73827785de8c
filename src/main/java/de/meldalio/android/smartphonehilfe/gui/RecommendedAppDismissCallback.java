/*
 * Button callback for the offline info dialog of a recommended app; the positive button closes the
 * dialog through DialogUtils.
 */
package de.meldalio.android.smartphonehilfe.gui;

import com.afollestad.materialdialogs.MaterialDialog;

import de.meldalio.android.smartphonehilfe.utils.DialogUtils;

class RecommendedAppDismissCallback extends MaterialDialog.ButtonCallback {

  final RecommendedAppItem owner;

  RecommendedAppDismissCallback(RecommendedAppItem owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onPositive(MaterialDialog dialog) {
    DialogUtils.dismiss();
  }
}
