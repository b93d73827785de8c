/*
 * Runs an interactive test in which the user must press one hardware key before a timeout, and
 * subclasses supply the key code, messages and image through initializeParams. runTest resets the
 * state, arms the timeout and shows the instructions. onKeyDown then either shows a success popup
 * and completes the test after a delay, or shows a wrong-key popup and re-arms the timeout; the
 * fifth wrong press skips the test instead. All delayed work goes through one shared Handler,
 * whose queue is cleared on every accepted key, on pause and in cleanUp. The tasks it posts are
 * the Runnables built in initializeTransientFields.
 */
package de.melverel.diagnostics.tests.hardware;

import android.os.Handler;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.engine.HardwareTestProcedure;
import de.melverel.diagnostics.utils.io.Logger;
import de.melverel.diagnostics.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public abstract class HardwareButtonTestProcedure extends HardwareTestProcedure {

	private static final long serialVersionUID = -8867116896429945580L;

	private final String TAG = "HardwareButtonTest";

	// CONFIGURABLE PARAMETERS:
	protected long nTimeoutToPressButton = 10000L;
	/**
	 * Delay in ms between showing a result popup and acting on it: completing, skipping or
	 * re-arming the timeout.
	 */
	protected long nPopupDuration = 500L;
	/**
	 * Extra delay after the completion task fires, so success completes 500 + 100 = 600 ms after
	 * the key with the defaults.
	 */
	protected long msCompleteTestAfterClosingPopup = 100L;

	// INITIALIZED IN SUBCLASSES:
	protected int nNeededKeyCode;
	protected int nInstructionActionImage;
	protected int nInstructionsMessageResId, nTimeoutMessageResId;
	/**
	 * Wrong presses since the last reset; reaching 5 skips the test.
	 */
	private long nTimesWrongButtonPressed = 0;

	// TEST STATE:
	protected transient Handler handler;
	/**
	 * Delayed tasks posted on handler; they are created in initializeTransientFields, not
	 * serialized.
	 */
	private transient Runnable runButtonPressTimeout, runClosePopupAndTestCompletion, runClosePopupScheduleButtonTimeout, runClosePopupAndTestSkip;
	protected boolean isTestSuccessful = false;
	/**
	 * Gate for onKeyDown; it is cleared on success, on the fifth wrong press and on timeout.
	 */
	protected boolean isBtnListenerEnabled = true; // has to be true initially

	// LOCAL MESSAGE IDs
	protected static final long
		MSG_ID_BUTTON_OK    = 111235,
		MSG_ID_BUTTON_WRONG =  11235;

	@Override
	protected void runTest() {
		// Subclass fields must be set before the instructions below read nInstructionsMessageResId
		// and nInstructionActionImage.
		initializeParams();

		handler = new Handler();
		resetTestStateOnRepeat();
		scheduleButtonPressTimeout();
		showInstructionsWithoutActionButton(nInstructionsMessageResId, nInstructionActionImage);
	}

	/**
	 * A repeated run starts with the listener enabled, no result and a zero wrong-press count.
	 */
	protected void resetTestStateOnRepeat() {
		resetHandlers();
		isBtnListenerEnabled = true;
		isTestSuccessful = false;
		nTimesWrongButtonPressed = 0;
	}

	/**
	 * A null token removes every pending callback and message of this handler.
	 */
	protected void resetHandlers() {
		if(handler != null)
			handler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onKeyDown(int keyCode) {
		// While disabled, keys are ignored and false is returned, so the event is not consumed.
		if(isBtnListenerEnabled) {
			// reset all button press tasks
			resetHandlers();
			if(nNeededKeyCode == keyCode) {
				// correct button pressed!

				// block user input to buttons
				isTestSuccessful = true;
				isBtnListenerEnabled = false;

				Diagnostics.get().getCurrentListener().onMessageToListener(
					test, MSG_ID_BUTTON_OK,
					DiagMessageType.INFOWITHTIMEOUT,
					"",
					Diagnostics.get().ctx.getString(R.string.TEST_HARDWARE_BUTTON_SUCCESS),
					Diagnostics.get().ctx.getString(R.string.OK),
					"", Diagnostics.img_status_ok);

				// The listener stays disabled, so further keys cannot undo the result during the
				// popup.
				closePopupAndCompleteTestAfter(nPopupDuration);
				return true;
			}

			// WRONG BUTTON PRESSED
			Diagnostics.get().getCurrentListener().onMessageToListener(
				test, MSG_ID_BUTTON_WRONG,
				DiagMessageType.INFOWITHTIMEOUT,
				"",
				Diagnostics.get().ctx.getString(R.string.TEST_HARDWARE_BUTTON_WRONG_BUTTON),
				Diagnostics.get().ctx.getString(R.string.OK),
				"", Diagnostics.img_status_problem);

			// The timeout was cleared above, so checkIfTooManyWrongTries must re-arm it or skip.
			checkIfTooManyWrongTries();
		}
		return false;
	}

	private void checkHandlerAlive() {
		if(handler == null)
			handler = new Handler();
	}

	/**
	 * Presses one to four re-arm the timeout after the popup delay; the fifth disables the
	 * listener and schedules a skip instead.
	 */
	private void checkIfTooManyWrongTries() {
		nTimesWrongButtonPressed+= 1;
		if(nTimesWrongButtonPressed >= 5) {
			// first block user input to buttons
			isBtnListenerEnabled = false;
			closePopupAndSkipTestAfter(nPopupDuration);
		} else {
			// resets handlers and schedules button timeout
			checkHandlerAlive();
			// The listener stays enabled meanwhile, so a press within the delay clears this task
			// and counts again.
			handler.postDelayed(runClosePopupScheduleButtonTimeout, nPopupDuration);
		}
	}

	protected void closePopupAndCompleteTestAfter(long delayMs) {
		checkHandlerAlive();
		handler.postDelayed(runClosePopupAndTestCompletion, delayMs);
	}

	private void closePopupAndSkipTestAfter(long delayMs) {
		checkHandlerAlive();
		handler.postDelayed(runClosePopupAndTestSkip, delayMs);
	}

	protected void scheduleButtonPressTimeout() {
		checkHandlerAlive();
		resetGUIAfterCustomLayout();
		handler.postDelayed(runButtonPressTimeout, nTimeoutToPressButton);
	}

	/**
	 * Keys are ignored while the user answers the timeout question.
	 */
	private void onTimeout() {
		resetGUIAfterCustomLayout();
		askUserFeedbackSkipOrBad(
			nTimeoutMessageResId,
			R.string.NO,
			R.string.YES);
		isBtnListenerEnabled = false;
	}

	@Override
	protected void cleanUp() {
		if(handler != null)
			handler.removeCallbacksAndMessages(null);
		// A null handler makes a pending timeout task return early; checkHandlerAlive creates a
		// new one if work is posted later.
		handler = null;
	}

	@Override
	protected void initializeTransientFields() {
		handler = new Handler();

		runButtonPressTimeout = new Runnable() {
			public void run() {
				Logger.dbg(TAG, "runButtonPressTimeout");

				// check again if handler absent
				if(handler == null) return;

				onTimeout();
			}
		};

		// Completion is posted as a second task, so it runs msCompleteTestAfterClosingPopup after
		// this one.
		runClosePopupAndTestCompletion = new Runnable() {
			public void run() {
				Logger.dbg(TAG, "runClosePopupAndTestCompletion");

				// complete the test after a short delay
				handler.postDelayed(new Runnable() {
					public void run() {
						resetGUIAfterCustomLayout();
						completeTest(isTestSuccessful);
					}
				}, msCompleteTestAfterClosingPopup);
			}
		};

		runClosePopupAndTestSkip = new Runnable() {
			public void run() {
				Logger.dbg(TAG, "runClosePopupAndTestSkip");
				resetGUIAfterCustomLayout();
				skipTest();
			};
		};

		// Each wrong press thus restarts the full nTimeoutToPressButton countdown.
		runClosePopupScheduleButtonTimeout = new Runnable() {
			public void run() {
				Logger.dbg(TAG, "runClosePopupScheduleButtonTimeout");
				// reset all button press tasks
				resetHandlers();
				isBtnListenerEnabled = true;
				// schedule timeout task
				scheduleButtonPressTimeout();
			};
		};
	}

	protected abstract void initializeParams();

	@Override
	public void resume() {
		if(handler != null)
			runTest();
	}

	@Override
	public void pause() {
		// Only pending tasks are dropped; flags and counters stay until resume reruns runTest.
		resetHandlers();
	}

	@Override
	protected boolean isConfigurationObligatory() {
		return true;
	}

	@Override
	public void initialize(Attributes attributes) {
	}

	@Override
	public void onNestedXMLElementEnded(String name) {
	}

	@Override
	public void onNestedXMLElementStarted(String name, Attributes attributes) {
	}

	@Override
	public void verify() throws ConfigurationException {
	}
}
