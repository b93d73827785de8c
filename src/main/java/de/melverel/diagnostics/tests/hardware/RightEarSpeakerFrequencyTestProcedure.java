/*
 * Runs the right ear speaker check through popups. With recording permission it shows
 * instructions, and the answer either skips the test or plays the sound once a headset is
 * connected. startEarSpeakerTest and showEarSpeakerInnstructionPopup choose between a short popup
 * and a combined headset popup, and each sets bIsHeadsetInstructionPopupOnTop, which any answer
 * clears.
 */
package de.melverel.diagnostics.tests.hardware;

import android.Manifest;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;

public class RightEarSpeakerFrequencyTestProcedure extends SpeakerTestProcedure {

	@Override
	protected void initializeParams() {
		nTitleResId = R.string.RIGHT_EAR_SPEAKER_FREQUENCY_TITLE;
		//If the audio recording permission is not granted, the app will not be able to use the microphone at all
		if(checkAudioRecordingPermission()) {			
			startEarSpeakerTest(true);		
		}
		else {
			askAudioRecordingPermission();
		}
	}

	@Override
	public void onAnswerFromListener(long msgId, boolean bSelectedOption1) {
		// The instruction popups with the headset hint and with the headset connected
		if(msgId==MSG_ID_HEADPHONE_CONNECTOR_INSTRUCTIONS || msgId==MSG_ID_EAR_SPAKER_TEST_INSTRUCTION) {
			// Option 1 is the SKIP button in both popups.
			if(bSelectedOption1) {
				skipTestAndUnregisterReceiver();
			}
			else {
				if(isHeadsetConnected()) { //If headphones are still disconnected - do not bother to start the test
					new playSoundAsyncTask(true, false).execute();
				}
				else {
					// showReconnectDialog checks the headset again and shows the combined popup
					// again while it is still unplugged.
					showReconnectDialog();
				}
			}
		}
		// Cleared for every message id, not only for the two popups handled above.
		bIsHeadsetInstructionPopupOnTop = false;
	}

	@Override
	public void onPermissionGranted(String permission) {
		if(permission.equals(Manifest.permission.RECORD_AUDIO)) {			
			startEarSpeakerTest(true);
		}
	}

	@Override
	public void showReconnectDialog() {
		if(!isHeadsetConnected()) {					
			showEarSpeakerInnstructionPopup();
		}
		else {
			new playSoundAsyncTask(true, false).execute();
		}
	}

	public void startEarSpeakerTest(boolean bShowInstructions) {
		if(isHeadsetConnected()) {
			bIsHeadsetInstructionPopupOnTop = true;
			Diagnostics.get().getCurrentListener().onMessageToListener(test, MSG_ID_EAR_SPAKER_TEST_INSTRUCTION, DiagMessageType.YESORNO, Diagnostics.get().ctx.getString(R.string.TEST_HEADPHONE_CONNECTOR_TITLE),			
					Diagnostics.get().ctx.getString(R.string.RIGHT_EAR_SPEAKER_TEST_INSTRUCTION_MESSAGE), Diagnostics.get().ctx.getString(R.string.SKIP), Diagnostics.get().ctx.getString(R.string.CONTINUE), 0);
		}
		else { //New instruction popup
			showEarSpeakerInnstructionPopup();
		}
	}
	
	public void showEarSpeakerInnstructionPopup() {
		bIsHeadsetInstructionPopupOnTop = true;
		// Joins the headset hint and the ear speaker instructions, with a space between them, into
		// one message.
		Diagnostics.get().getCurrentListener().onMessageToListener(test, MSG_ID_HEADPHONE_CONNECTOR_INSTRUCTIONS, DiagMessageType.YESORNO, Diagnostics.get().ctx.getString(R.string.TEST_HEADPHONE_CONNECTOR_TITLE),			
				Diagnostics.get().ctx.getString(R.string.HEADSET_INSTRUCTIONS_MESSAGE) +" "+ Diagnostics.get().ctx.getString(R.string.RIGHT_EAR_SPEAKER_TEST_INSTRUCTION_MESSAGE),
				Diagnostics.get().ctx.getString(R.string.SKIP), Diagnostics.get().ctx.getString(R.string.CONTINUE), 0);
	}
}
