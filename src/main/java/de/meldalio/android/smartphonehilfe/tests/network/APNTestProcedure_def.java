/*
 * Replaces the APN fix prompt with a yes/no dialog shown on the current activity. Yes calls
 * askToResetAPN and no marks the test skipped; run only delegates to the inherited procedure.
 */
package de.meldalio.android.smartphonehilfe.tests.network;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.DialogUtils;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.tests.network.APNTestProcedure;

public class APNTestProcedure_def extends APNTestProcedure
{
	private static final long serialVersionUID = 7204347279838776907L;
	
	@Override
	public void run()
	{
		// run default procedure
		super.run();
	}
	@Override
	protected void askIfWantsToFixApn()
	{
		// The current activity must be an AppCompatActivity, or this cast throws
		// ClassCastException.
		DialogUtils.showDialog2(
				(AppCompatActivity) Diagnostics.get().getCurrentActivity(),
				App.get().getString(R.string.APN_BAD_INSTRUCTIONS_HEADER),
				App.get().getString(R.string.APN_BAD_INSTRUCTIONS_MESSAGE),
				App.get().getString(R.string.YES),
				App.get().getString(R.string.NO),
				0,
				new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						askToResetAPN();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						super.onNegative(dialog);
						// The qualified this reaches the outer procedure's test field from inside
						// the anonymous callback.
						APNTestProcedure_def.this.test.onSkipped();
					}
				},
				null
		);
	}
}
