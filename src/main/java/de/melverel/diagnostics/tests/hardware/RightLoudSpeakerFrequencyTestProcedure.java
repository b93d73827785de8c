/*
 * Runs the right loud speaker check by starting the shared speaker test at once. It restarts the
 * test when the instruction popup is answered with option 2, or when recording permission arrives.
 */
package de.melverel.diagnostics.tests.hardware;

import android.Manifest;

import de.melverel.diagnostics.R;

public class RightLoudSpeakerFrequencyTestProcedure extends SpeakerTestProcedure {

	@Override
	protected void initializeParams() {
		nTitleResId = R.string.RIGHT_LOUD_SPEAKER_FREQUENCY_TITLE;
		startSpeakerTest(false, true, true);
	}
	
	@Override
	public void onAnswerFromListener(long msgId, boolean bSelectedOption1) {
		if(msgId==MSG_ID_HEADPHONE_CONNECTOR_INSTRUCTIONS) { //speaker instructions popup
			if(bSelectedOption1) {
				skipTestAndUnregisterReceiver();
			}
			else {
				startSpeakerTest(false, true, true);
			}
			bIsHeadsetInstructionPopupOnTop = false;
		}
	}
	
	@Override
	public void resume() {
		super.resume();
	}

	@Override
	public void onPermissionGranted(String permission) {
		if(permission.equals(Manifest.permission.RECORD_AUDIO)) {
			// Restarts only while no headset is connected.
			if(!isHeadsetConnected()) {
				startSpeakerTest(false, true, true);
			}
		}
	}
}
