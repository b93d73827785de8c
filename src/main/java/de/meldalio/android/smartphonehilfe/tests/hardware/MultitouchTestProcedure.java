/*
 * Extends the inherited finger detection by switching the background of multitouch_img_bottom:
 * overlay2 while more than one finger remains to detect, overlay1 otherwise, and nothing if that
 * view is absent.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import de.meldalio.android.smartphonehilfe.R;

public class MultitouchTestProcedure extends de.melverel.diagnostics.tests.hardware.MultitouchTestProcedure {

	@Override
	protected void detectOneMoreFinger() {
		super.detectOneMoreFinger();
		if (this.gui.findViewById(R.id.multitouch_img_bottom)==null) {
			return;
		}
		if (this.numFingersToDetect > 1) {
			this.gui.findViewById(R.id.multitouch_img_bottom).setBackgroundResource(R.drawable.hardware_test_multitouch_overlay2);
		} else {
			this.gui.findViewById(R.id.multitouch_img_bottom).setBackgroundResource(R.drawable.hardware_test_multitouch_overlay1);
		}
	}
}
