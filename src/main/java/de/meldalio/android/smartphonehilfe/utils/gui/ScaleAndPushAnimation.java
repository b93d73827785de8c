/*
 * Animates a view between a base size of 120 dp and one and a half times that by writing its
 * ConstraintLayout params directly on each frame. Width is always set equal to height, so the view
 * stays square. Forward grows from the base size; reverse shrinks from the view's current height
 * and snaps to the base size at the end.
 */
package de.meldalio.android.smartphonehilfe.utils.gui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ScaleAndPushAnimation extends Animation {
	private View mView;
	private int mEndHeight;
	private boolean mReverse;
	private ConstraintLayout.LayoutParams mLayoutParams;

	public ScaleAndPushAnimation(View view, int duration, boolean reverse) {
		setDuration(duration);
		this.mView = view;
		mReverse = reverse;
		// Reverse starts from the view's current pixel height; forward starts from the base size.
		mEndHeight = (reverse) ? mView.getHeight() : getHeight();
		mLayoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
		// WRAP_CONTENT holds only until the first frame, which overwrites it with an exact size.
		mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		view.setVisibility(View.VISIBLE);
	}

	public int getHeight() {
		// Converts 120 dp to pixels: at 480 dpi, 120 × 480 / 160 = 360 px.
		return (int) (120 * ((float) mView.getResources().getDisplayMetrics().densityDpi / 160));
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		super.applyTransformation(interpolatedTime, transformation);
		if (interpolatedTime < 1.0f) {
			if (mReverse) {
				// Example at 480 dpi, reverse from 540 px: halfway gives 540 - 360 × 0.5 / 2 = 450
				// px.
				mLayoutParams.height = (int) (mEndHeight - (getHeight() * interpolatedTime / 2));
				mLayoutParams.width = (int) (mEndHeight - (getHeight() * interpolatedTime / 2));
			} else {
				// Forward from 360 px: halfway gives 360 + 90 = 450 px, and the last frame sets
				// 540 px.
				mLayoutParams.height = (int) (mEndHeight + (mEndHeight * interpolatedTime / 2));
				mLayoutParams.width = (int) (mEndHeight + (mEndHeight * interpolatedTime / 2));
			}
			mView.requestLayout();
		} else {
			// The last frame writes exact target sizes so truncation in the frames above cannot
			// leave the view a pixel off.
			if (mReverse) {
				mLayoutParams.height = getHeight();
				mLayoutParams.width = getHeight();
			} else {
				mLayoutParams.height = mEndHeight + (mEndHeight / 2);
				mLayoutParams.width = mEndHeight + (mEndHeight / 2);
			}
			mView.requestLayout();
		}
	}
}
