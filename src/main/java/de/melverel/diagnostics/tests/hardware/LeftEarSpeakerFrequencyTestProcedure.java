/*
 * Prepares the left ear-speaker frequency test. initializeParams sets the title and, once
 * RECORD_AUDIO is granted, shows a yes/no prompt: the plain test instruction if a headset is
 * connected, otherwise a plug-in request joined with it. Continue starts playSoundAsyncTask when a
 * headset is connected and prompts again when it is not; Skip calls skipTestAndUnregisterReceiver.
 */
package de.melverel.diagnostics.tests.hardware;

import android.Manifest;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.DiagMessageType;
import de.melverel.diagnostics.engine.Diagnostics;

public class LeftEarSpeakerFrequencyTestProcedure extends SpeakerTestProcedure {


	@Override
	protected void initializeParams () {
		nTitleResId = R.string.LEFT_EAR_SPEAKER_FREQUENCY_TITLE;

		// Without the permission the test waits; onPermissionGranted resumes it.
		if( checkAudioRecordingPermission() )
			startEarSpeakerTest ( false );
		else
			askAudioRecordingPermission ();

	}

	@Override
	public void onAnswerFromListener(long messageId, boolean answer) {
		// The headset instruction popup and the prompt shown when a headset is already connected
		// are handled the same way.
		if(messageId == MSG_ID_HEADPHONE_CONNECTOR_INSTRUCTIONS
		|| messageId == MSG_ID_EAR_SPAKER_TEST_INSTRUCTION)
		{
			if( answer ){	// skip
				skipTestAndUnregisterReceiver ();
			}else {		// run
				if( isHeadsetConnected() ) {
					new playSoundAsyncTask ( false, false ).execute();
				}
				else
					showReconnectDialog();
			}
			// The flag is cleared after any answer to either prompt.
			bIsHeadsetInstructionPopupOnTop = false;
		}

	}

	@Override
	public void onPermissionGranted(String permission) {
		if ( permission.equals ( Manifest.permission.RECORD_AUDIO ) ) {
			startEarSpeakerTest( false );
		}
	}

	@Override
	public void showReconnectDialog() {
		// With no headset the plug-in prompt is shown again instead of playing.
		if (!isHeadsetConnected()){
			showEarSpeakerInnstructionPopup();
		}else{
			new playSoundAsyncTask ( false, false ).execute();
		}

	}

	public void startEarSpeakerTest( boolean isHeadsetPlugged ){
		if(isHeadsetConnected()){
			// The flag stays set until onAnswerFromListener handles the answer.
			bIsHeadsetInstructionPopupOnTop = true;
			Diagnostics.get().getCurrentListener().onMessageToListener(
					test, 79468L,
					DiagMessageType.YESORNO,
					Diagnostics.get().ctx.getString(R.string.TEST_HEADPHONE_CONNECTOR_TITLE),
					Diagnostics.get().ctx.getString(R.string.LEFT_EAR_SPEAKER_TEST_INSTRUCTION_MESSAGE),
					Diagnostics.get().ctx.getString(R.string.SKIP),
					Diagnostics.get().ctx.getString(R.string.CONTINUE), 0);
		}
		else {
			showEarSpeakerInnstructionPopup();
		}
	}

	/**
	 * The plug-in request and the left ear instruction are joined with a space into one message.
	 */
	public void showEarSpeakerInnstructionPopup (){
		bIsHeadsetInstructionPopupOnTop = true;
		Diagnostics.get().getCurrentListener().onMessageToListener(
				test, 79465L,
				DiagMessageType.YESORNO,
				Diagnostics.get().ctx.getString(R.string.TEST_HEADPHONE_CONNECTOR_TITLE),
				Diagnostics.get().ctx.getString(R.string.HEADSET_INSTRUCTIONS_MESSAGE)
						+ " "
						+ Diagnostics.get().ctx.getString(R.string.LEFT_EAR_SPEAKER_TEST_INSTRUCTION_MESSAGE),
				Diagnostics.get().ctx.getString(R.string.SKIP),
				Diagnostics.get().ctx.getString(R.string.CONTINUE), 0);
	}
}
