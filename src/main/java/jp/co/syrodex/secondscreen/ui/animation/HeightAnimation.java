/*
 * Animates a view's layout height linearly from fromHeight to toHeight over the duration by
 * rewriting its LayoutParams on each frame.
 */
package jp.co.syrodex.secondscreen.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
	protected final int originalHeight;
	protected final View view;
	protected float perValue;

	public HeightAnimation(View view, int fromHeight, int toHeight, long duration) {
		this.view = view;
		this.originalHeight = fromHeight;
		this.perValue = toHeight - fromHeight;
		this.setDuration(duration);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		// Example: going from 100 to 300 at interpolated time 0.5 gives 100 + 200 * 0.5 = 200, and
		// the int cast drops any fraction.
		view.getLayoutParams().height = (int)(originalHeight + perValue * interpolatedTime);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
