/*
 * Animates a view's layout width linearly from fromWidth to toWidth over the duration by rewriting
 * its LayoutParams on each frame.
 */
package jp.co.syrodex.secondscreen.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class WidthAnimation extends Animation {
	protected final int originalWidth;
	protected final View view;
	protected float perValue;

	public WidthAnimation(View view, int fromWidth, int toWidth, long duration) {
		this.view = view;
		this.originalWidth = fromWidth;
		this.perValue = toWidth - fromWidth;
		this.setDuration(duration);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		// Example: going from 40 to 120 at interpolated time 0.25 gives 40 + 80 * 0.25 = 60, and
		// the int cast drops any fraction.
		view.getLayoutParams().width = (int)(originalWidth + perValue * interpolatedTime);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
