/*
 * Configures the shared hardware-button test for the Menu key. initialize reads the timeout and
 * resolves the instruction image from XML attributes, and initializeParams copies the message ids,
 * key code and image into the parent's fields.
 */
package de.melverel.diagnostics.tests.hardware;

import android.view.KeyEvent;

import de.melverel.diagnostics.R;
import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class HardwareButtonMenuTestProcedure extends HardwareButtonTestProcedure {

	/**
	 * Keeps the serialized form of this class stable.
	 */
	private static final long serialVersionUID = -6971989021897864011L;
	
	protected int imgIconId;
	
	@Override
	protected void initializeParams() {	
		// imgIconId is copied here, so initialize must have run first; otherwise the image id is
		// 0.
		this.nInstructionsMessageResId = R.string.MENU_BUTTON_INSTRUCTIONS_MESSAGE;
		this.nNeededKeyCode = KeyEvent.KEYCODE_MENU;
		this.nTimeoutMessageResId = R.string.MENU_BUTTON_TIMEOUT_MESSAGE;
		this.nInstructionActionImage = imgIconId;
	}

	@Override
	public void initialize(Attributes attrs) {
			// super.initialize is not called; only the timeout and image attributes are read.
			this.nTimeoutToPressButton = Long.valueOf(XMLUtils.getAttribute(attrs, "timeout", "TestHardwareButtonMenu"));		
			
			//resolve name of the test image and get its res id
			this.imgIconId = Diagnostics.get().ctx.getResources().getIdentifier
			(
				XMLUtils.getAttribute(attrs, "test_img_res_name", "TestBrokenPixels"),
				"drawable", 
				Diagnostics.get().ctx.getPackageName()
			);				
	}

	@Override
	public int getTestImgIconId() {
		return imgIconId;
	}
}
