/*
 * Builds LinearLayout parameters in which each flag chooses between filling the parent and
 * wrapping the content in that direction.
 */
package jp.co.syrodex.secondscreen.util;

import android.widget.LinearLayout;

public class LayoutUtil {

	/**
	 * get LayoutParams
	 * @param width width
	 * @param height height
	 * @return {@link LinearLayout.LayoutParams} LayoutParams
	 */
	public static LinearLayout.LayoutParams getLinearLayoutParams(boolean width, boolean height) {
		int variWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
		int variHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
		if (width) {
			variWidth = LinearLayout.LayoutParams.FILL_PARENT;
		}
		if (height) {
			variHeight = LinearLayout.LayoutParams.FILL_PARENT;
		}
		// For example, (true, false) gives a FILL_PARENT width and a WRAP_CONTENT height.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(variWidth, variHeight);

		return layoutParams;
	}
}
