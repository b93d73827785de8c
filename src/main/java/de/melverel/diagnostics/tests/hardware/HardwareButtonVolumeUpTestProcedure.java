/*
 * Configures the key test for the volume-up key. initialize reads the timeout, icon and custom
 * view attributes from XML, and initializeParams copies these and the volume-up strings into the
 * base fields on each run.
 */
package de.melverel.diagnostics.tests.hardware;

import android.view.KeyEvent;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class HardwareButtonVolumeUpTestProcedure extends HardwareButtonTestProcedure {
	private static final long serialVersionUID = -8865696164580327394L;

	protected int imgIconId;

	@Override
	protected void initializeParams() {
		nInstructionsMessageResId = R.string.VOLUME_UP_BUTTON_INSTRUCTIONS_MESSAGE;
		nNeededKeyCode            = KeyEvent.KEYCODE_VOLUME_UP;
		nTimeoutMessageResId      = R.string.VOLUME_UP_BUTTON_TIMEOUT_MESSAGE;
		// Unlike the volume-down variant, setUpConfiguredRunningViewOpt is not called here.
		nInstructionActionImage   = imgIconId;
	}

	@Override
	public void initialize(Attributes attributes) {
		nTimeoutToPressButton = Long.valueOf(XMLUtils.getAttribute(attributes, "timeout", "TestHardwareButtonVolumeUp"));
		// getIdentifier returns 0 when no drawable has the configured name.
		imgIconId = Diagnostics.get().ctx.getResources().getIdentifier(XMLUtils.getAttribute(attributes, "test_img_res_name", "TestBrokenPixels"), "drawable", Diagnostics.get().ctx.getPackageName());
		// Any exception while reading the custom view attributes is swallowed.
		try {
		nCustomRunningViewId = XMLUtils.getAttribute(attributes, "custom_layout_id_running", test.getName());
		customTextRunning    = XMLUtils.getAttribute(attributes, "custom_text_when_running", test.getName());
		} catch(Exception e) {}
	}

	@Override
	public int getTestImgIconId() {
		return imgIconId;
	}
}
