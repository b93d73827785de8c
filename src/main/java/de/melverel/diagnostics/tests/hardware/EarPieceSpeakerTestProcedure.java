/*
 * Earpiece variant of the speaker test: it sets its own title and starts the speaker test with
 * flags (true, true, false).
 */
package de.melverel.diagnostics.tests.hardware;

import de.melverel.diagnostics.R;

public class EarPieceSpeakerTestProcedure extends SpeakerTestProcedure {

	public EarPieceSpeakerTestProcedure() {
	}

	@Override
	protected void initializeParams() {
		nTitleResId = R.string.EARPIECE_SPEAKER_FREQUENCY_TITLE;
		startSpeakerTest(true, true, false);
	}

	@Override
	public void onPermissionGranted(String permission) {
		if (permission.equals(android.Manifest.permission.RECORD_AUDIO)) {
			startSpeakerTest(true, true, false);
		}
	}

	@Override
	public void onAnswerFromListener(long msgCode, boolean bAnswer) {
		// A yes answer skips the test, a no answer restarts it, and either answer clears the
		// headset popup flag.
		if (msgCode == 79465L) {
			if (bAnswer) {
				skipTestAndUnregisterReceiver();
			} else {
				startSpeakerTest(true, true, false);
			}
			bIsHeadsetInstructionPopupOnTop = false;
		}
	}
}
