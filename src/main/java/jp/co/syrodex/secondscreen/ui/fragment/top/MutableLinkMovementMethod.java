/*
 * Replaces LinkMovementMethod's touch handling so taps on URL links can go to an optional listener
 * as a Uri instead of running the span's own click action. A touch position is converted into a
 * text offset. The clickable span at that offset is highlighted on press and activated on release.
 * Touches elsewhere clear the selection and fall through to the base class.
 */
package jp.co.syrodex.secondscreen.ui.fragment.top;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class MutableLinkMovementMethod extends LinkMovementMethod {

    OnUrlClickListener listener = null;

    public interface OnUrlClickListener {
        public void onUrlClick(TextView widget, Uri uri);
    }

    public void setOnUrlClickListener(OnUrlClickListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Padding is subtracted and scroll added to turn view coordinates into layout
            // coordinates; a touch at x 120 with 20 px left padding and no scroll becomes x 100.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // Without a listener, or for a non-URL span, the first span's own onClick
                    // runs.
                    if (link[0] instanceof URLSpan && listener != null) {
                        Uri uri = Uri.parse(((URLSpan)link[0]).getURL());
                        listener.onUrlClick(widget, uri);
                    } else {
                        link[0].onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
