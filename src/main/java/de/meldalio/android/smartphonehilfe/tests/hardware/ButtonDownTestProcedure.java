/*
 * Runs a volume-down hardware button check. runTest resets popup timing, turns the key listener
 * off and shows instructions whose start button calls runButtonTest. runButtonTest fills the
 * inherited fields from initializeParams, creates a fresh Handler, then resets state, schedules
 * the timeout and sets up the running view, in that order. onKeyDown runs cleanUp on Back; while
 * isBtnListenerEnabled is true, the needed key reports success and closes the popup, and any other
 * key reports a wrong button.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.tests.hardware.HardwareButtonTestProcedure;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class ButtonDownTestProcedure extends HardwareButtonTestProcedure
{
	/**
	 * Set in initialize and copied by initializeParams, so initialize must run first or the
	 * instruction image stays at the int default 0.
	 */
	protected int imgIconId;

	private static final long serialVersionUID = -8865696164580327394L;

	@Override
	protected void initializeParams()
	{
		this.nInstructionsMessageResId   = R.string.VOLUME_DOWN_BUTTON_INSTRUCTIONS_MESSAGE;
		this.nNeededKeyCode              = KeyEvent.KEYCODE_VOLUME_DOWN;
		this.nTimeoutMessageResId        = R.string.VOLUME_DOWN_BUTTON_TIMEOUT_MESSAGE;
		this.nInstructionActionImage     = this.imgIconId;
	}
	@Override
	public void initialize(Attributes attributes)
	{
		// Long.valueOf throws NumberFormatException on a null or non-numeric string, and this call
		// is outside the try, so a bad timeout escapes initialize.
		this.nTimeoutToPressButton = Long.valueOf( XMLUtils.getAttribute(attributes, "timeout", "TestHardwareButtonVolumeDown") );
		this.imgIconId = R.drawable.test_button_vol_down;
		
		// Both optional reads share one try, so if the first throws, the second attribute is not
		// read either.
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
    	// Key presses made while the instructions popup is up are ignored until the inherited code
    	// turns the listener back on.
    	this.isBtnListenerEnabled = false;
    	this.showInstructions(R.string.VOLUME_DOWN_BUTTON_INSTRUCTIONS_MESSAGE, this.imgIconId, R.string.HW_START_TEST,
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
		// resume checks this field, and it is set only here, so resume does nothing before the
		// user presses start.
		this.handler = new Handler();
		this.resetTestStateOnRepeat();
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
			// This runs for correct and wrong keys alike, before the key code is compared.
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
		// Returns the drawable directly instead of imgIconId, so the result is valid even before
		// initialize runs.
		return R.drawable.test_button_vol_down;
	}
}
