// Stand-in for com.costum.android.widget.PullToRefreshListView (android-pulltorefresh-and-loadmore,
// not served by any reachable registry). A ListView whose list position 0 is a refresh header built
// in code: dragging the list down past the whole header and letting go calls onRefresh, and
// onRefreshComplete ends the refresh and tucks the header away.
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {

        void onRefresh();
    }

    private static final String PULL = "引っ張って更新";
    private static final String RELEASE = "離して更新";
    private static final String REFRESHING = "読み込み中…";

    private TextView mHeader;
    private OnRefreshListener mOnRefreshListener;
    private boolean mRefreshing;
    private float mDownY;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Builds the header as a single padded TextView, unlike the library, which inflates a header
     * layout with an arrow, a progress spinner and a last-updated line.
     */
    private void init(Context context) {
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setPadding(padding, padding, padding, padding);
        mHeader.setText(PULL);
        addHeaderView(mHeader, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        mHeader.setText(PULL);
        if (getFirstVisiblePosition() == 0) {
            setSelection(1);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
        } else if (!mRefreshing && getFirstVisiblePosition() == 0) {
            boolean pulled = mHeader.getTop() >= 0 && event.getY() - mDownY > mHeader.getHeight();
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                mHeader.setText(pulled ? RELEASE : PULL);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (pulled && mOnRefreshListener != null) {
                    mRefreshing = true;
                    mHeader.setText(REFRESHING);
                    mOnRefreshListener.onRefresh();
                } else {
                    mHeader.setText(PULL);
                    setSelection(1);
                }
            }
        }
        return handled;
    }
}
