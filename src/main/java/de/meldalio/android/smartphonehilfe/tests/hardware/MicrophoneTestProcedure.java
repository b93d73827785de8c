package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;

import java.io.FileNotFoundException;

public class MicrophoneTestProcedure extends de.melverel.diagnostics.tests.hardware.MicrophoneTestProcedure
{
	@Override
	protected void showPlaybackInstructions() {
		// A layout without the running image, or a finished test, gets no playback step.
		if (this.gui.findViewById(R.id.img_hw_running_test)==null || this.hasTestFinished()) {
			// nothing to do
			return;
		}
		((ImageView)this.gui.findViewById(R.id.img_hw_running_test)).setImageResource(R.drawable.hardware_test_mic);
		((TextView)this.gui.findViewById(R.id.txt_hw_running_test)).setText(R.string.HW_MIC_INSTRUCTION_2);
		try {
			this.handler = new Handler();
			this.btnAction.setEnabled(false);
			// playback test after 1s
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run()
				{
					// Fresh handler for scheduleStopPlayback inside the delayed run.
					handler = new Handler();
					try {
						// A playback failure is reported; stopping is only scheduled after a successful start.
						startPlayback();
						scheduleStopPlayback();
					} catch(Exception e) {
						// Only a missing file fails the test outright; any other failure is reported.
						if (e instanceof FileNotFoundException) {
							completeTest(false);
						} else {
							onException(e);
						}
					}
				}
			}, 1000);
		} catch(Exception e) {
			onException(e);
			// Only a missing file fails the test outright.
			if (e instanceof FileNotFoundException) {
				this.completeTest(false);
			}
		}
	}
}
