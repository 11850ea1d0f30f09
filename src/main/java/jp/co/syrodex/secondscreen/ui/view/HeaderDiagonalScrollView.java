/*
 * Scrolls its single child in both axes at once: GestureDetector drags become scrollBy calls and
 * flings run on an OverScroller stepped in computeScroll. Every position passes through scrollTo,
 * which clamps it between zero and child size minus view size. Added ScrollListenr objects are
 * handed each drag delta, fling and touch event so they can mirror the motion; the
 * ScrollViewListener gets absolute offsets.
 */
package jp.co.syrodex.secondscreen.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Container of one child that scrolls horizontally and vertically at once (drag and fling),
 * within the child's size. Scroll changes go to the ScrollViewListener, so fixed headers can
 * follow.
 */
public class HeaderDiagonalScrollView extends FrameLayout {

    /**
     * Receives the same input this view handles: the unclamped drag delta, the fling velocity
     * already negated into scroll direction, and each touch event reaching onTouchEvent.
     */
    public interface ScrollListenr {
        void scrollBy(int x, int y);

        void onTouchEvent(MotionEvent event);

        void fling(int velocityX, int velocityY);
    }

    public interface ScrollViewListener {
        void onScrollChanged(HeaderDiagonalScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    private final List<ScrollListenr> mScrollListenrs = new ArrayList<ScrollListenr>();
    private ScrollViewListener mScrollViewListener;
    private OverScroller mScroller;
    private GestureDetector mGestureDetector;
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;

    public HeaderDiagonalScrollView(Context context) {
        super(context);
        init(context);
    }

    public HeaderDiagonalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mScroller = new OverScroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling where it is; returning true lets the detector
                // report the scroll and fling that follow.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so dragging the finger 10 px
                // left gives 10 and moves the content left with it; fractions are dropped.
                scrollBy((int) distanceX, (int) distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The finger's velocity points opposite to the scroll direction, hence the
                // negation.
                fling((int) -velocityX, (int) -velocityY);
                return true;
            }
        });
    }

    public void addScrollListenr(ScrollListenr listener) {
        mScrollListenrs.add(listener);
    }

    public void setOnScrollViewListener(ScrollViewListener listener) {
        mScrollViewListener = listener;
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // The child takes its own size in both directions; this view scrolls over it.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    private int getMaxScrollX() {
        // Example: a 1200 px wide child in a 400 px view gives 800; a child narrower than the view
        // gives 0, so it cannot scroll.
        return (getChildCount() == 0) ? 0 : Math.max(0, getChildAt(0).getWidth() - getWidth());
    }

    private int getMaxScrollY() {
        return (getChildCount() == 0) ? 0 : Math.max(0, getChildAt(0).getHeight() - getHeight());
    }

    @Override
    public void scrollTo(int x, int y) {
        // View.scrollBy also lands here, so drags and fling frames stay in range: with a
        // horizontal max of 800, scrollTo(900, -20) becomes (800, 0).
        super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
    }

    @Override
    public void scrollBy(int x, int y) {
        super.scrollBy(x, y);
        // Listeners get the requested delta, which can exceed how far this view moved once clamped
        // at an edge.
        for (ScrollListenr listener : mScrollListenrs) {
            listener.scrollBy(x, y);
        }
    }

    public void fling(int velocityX, int velocityY) {
        mScroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, getMaxScrollX(), 0, getMaxScrollY());
        postInvalidateOnAnimation();
        for (ScrollListenr listener : mScrollListenrs) {
            listener.fling(velocityX, velocityY);
        }
    }

    @Override
    public void computeScroll() {
        // Each fling frame moves to the scroller's current point and asks for another frame; it
        // goes through scrollTo, so mirror listeners get no scrollBy here, only the earlier fling
        // call.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taps stay with the cells; a drag beyond the touch slop is taken over for scrolling.
        mGestureDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true takes the rest of the gesture from the child so onTouchEvent
                // receives it; smaller moves leave taps to the children.
                return Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (ScrollListenr listener : mScrollListenrs) {
            listener.onTouchEvent(event);
        }
        mGestureDetector.onTouchEvent(event);
        // Consuming every event keeps the move and up events coming to this view.
        return true;
    }
}
