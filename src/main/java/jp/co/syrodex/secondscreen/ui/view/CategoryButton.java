package jp.co.syrodex.secondscreen.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Category filter button of the timeline and clipping lists. The selector set as background
 * carries the look (and for image-only categories the label), so the button adds no caps, no
 * minimum size and no press animation of its own.
 */
public class CategoryButton extends Button {

    public CategoryButton(Context context) {
        super(context);
        init();
    }

    public CategoryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setAllCaps(false);
        setMinWidth(0);
        setMinHeight(0);
        setMinimumWidth(0);
        setMinimumHeight(0);
        setStateListAnimator(null);
    }
}
