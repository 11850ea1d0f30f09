package jp.co.syrodex.secondscreen.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single-line ticker. The text scrolls from startMarquee() until clearMarquee(), whether or not
 * the view has focus.
 */
public class MarqueeView extends TextView {

    public MarqueeView(Context context) {
        super(context);
        init();
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        setHorizontallyScrolling(true);
    }

    public void startMarquee() {
        // A TextView runs its marquee while it is selected.
        setSelected(true);
    }

    public void clearMarquee() {
        setSelected(false);
        setText("");
    }
}
