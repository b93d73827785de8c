/*
 * Runs a volume-up hardware button check. runTest resets popup timing, turns the key listener off
 * and shows instructions whose start button calls runButtonTest. runButtonTest copies per-button
 * values into the inherited fields, creates a fresh Handler and relabels the skip button. It then
 * schedules the timeout and sets up the running view. onKeyDown runs cleanUp on Back; while
 * isBtnListenerEnabled is true, it reports success for the needed key and a wrong-button message
 * for any other key.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.tests.hardware.HardwareButtonTestProcedure;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class ButtonUpTestProcedure extends HardwareButtonTestProcedure
{
	/**
	 * Assigned in initialize and copied by initializeParams, so an instance that skipped
	 * initialize shows image id 0.
	 */
	protected int imgIconId;

	private static final long serialVersionUID = -8865696164580327394L;

	@Override
	protected void initializeParams()
	{
		this.nInstructionsMessageResId   = R.string.VOLUME_UP_BUTTON_INSTRUCTIONS_MESSAGE;
		this.nNeededKeyCode              = KeyEvent.KEYCODE_VOLUME_UP;
		this.nTimeoutMessageResId        = R.string.VOLUME_UP_BUTTON_TIMEOUT_MESSAGE;
		this.nInstructionActionImage     = this.imgIconId;
	}
	@Override
	public void initialize(Attributes attributes){
		// A null or non-numeric timeout string makes Long.valueOf throw NumberFormatException,
		// which is not caught here.
		this.nTimeoutToPressButton = Long.valueOf( XMLUtils.getAttribute(attributes, "timeout", "TestHardwareButtonVolumeUp") );
		this.imgIconId = R.drawable.test_button_vol_up;
		
		// The two optional reads share one try, so a failure on the first leaves the second unset.
		try{
			this.nCustomRunningViewId = XMLUtils.getAttribute(attributes, "custom_layout_id_running", test.getName());
			this.customTextRunning = XMLUtils.getAttribute(attributes, "custom_text_when_running", test.getName());
		} catch(Exception e) {
			// optional values. Leave them empty
		}
	}
	@Override
    public void runTest() {
    	// reset state before showing the instructions
    	this.nPopupDuration = 0;
    	this.msCompleteTestAfterClosingPopup = 0;
    	// Presses made while the instructions are shown do not count until inherited code
    	// re-enables the listener.
    	this.isBtnListenerEnabled = false;
    	this.showInstructions(R.string.VOLUME_UP_BUTTON_INSTRUCTIONS_MESSAGE, this.imgIconId, R.string.HW_START_TEST,
    			new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					   runButtonTest();
					}
				}
    	);
    }
	private void runButtonTest()
	{
		// run button test
		this.initializeParams();
		// resume tests this field, and it is only assigned here, so resume does nothing before the
		// start button is pressed.
		this.handler = new Handler();
		this.resetTestStateOnRepeat();
		// Requires gui to be set and to hold a btn_skip view that is a TextView, otherwise the
		// cast or setText throws.
		TextView btn_skip = (TextView)this.gui.findViewById(R.id.btn_skip);
		btn_skip.setText(R.string.SKIP_TESTS);
		this.scheduleButtonPressTimeout();
        this.setUpConfiguredRunningViewOpt();
	}
	@Override
	public void resume()
	{
		if (this.handler != null && this.gui != null) {
			// only restart once the test and its graphics are initialized
			runButtonTest();
		}
	}
	
	//*********************************************************
	//       HARDWARE BUTTONS
	//*********************************************************
	
	@Override
	public boolean onKeyDown(int keyCode) {
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			cleanUp();
			return false;
		} else if (this.isBtnListenerEnabled) {
			// Called for any key while listening, before the key code is compared.
			this.resetHandlers();
			if (this.nNeededKeyCode==keyCode) {
				this.isTestSuccessful = true;
				this.isBtnListenerEnabled = false;
				Diagnostics.get().getCurrentListener().onMessageToListener(test, MSG_ID_BUTTON_OK, DiagMessageType.INFOWITHTIMEOUT, "", Diagnostics.get().ctx.getString(R.string.TEST_HARDWARE_BUTTON_SUCCESS), Diagnostics.get().ctx.getString(R.string.OK), "", Diagnostics.img_status_ok);
				// nPopupDuration is 0 from runTest unless inherited code changes it.
				closePopupAndCompleteTestAfter(this.nPopupDuration);
				return true;
			} else {
				// wrong button was pressed: launch popup about incorrect button pressed
				Diagnostics.get().getCurrentListener().onMessageToListener(test, MSG_ID_BUTTON_WRONG, DiagMessageType.INFOWITHTIMEOUT, "", Diagnostics.get().ctx.getString(R.string.TEST_HARDWARE_BUTTON_WRONG_BUTTON), Diagnostics.get().ctx.getString(R.string.OK), "", Diagnostics.img_status_problem);
			}
		}
        return false;
    }
	@Override
	public int getTestImgIconId() {
		// Uses the drawable id directly, so the result does not depend on initialize having run.
		return R.drawable.test_button_vol_up;
	}
}
