/*
 * Sets up the inherited camera image test for the front camera: it resolves the icon drawable from
 * test_img_res_name and sets backCamera to false, and getTestImgIconId returns that icon.
 */
package de.melverel.diagnostics.tests.hardware;

import de.melverel.diagnostics.engine.Diagnostics;
import de.melverel.diagnostics.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class FrontCameraTestProcedure extends CameraImageTestProcedure {
	private static final long serialVersionUID = -893432832144415333L;

	@Override public void initialize(Attributes trActributes) 
	{
		this.imgIconId = Diagnostics.get().ctx.getResources().getIdentifier(
				XMLUtils.getAttribute(trActributes, "test_img_res_name", "")	, "drawable", Diagnostics.get().ctx.getPackageName());
		this.backCamera = false;
	}

	@Override public int getTestImgIconId() {
		return imgIconId;
	}
}
