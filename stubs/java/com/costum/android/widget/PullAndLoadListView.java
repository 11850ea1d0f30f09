// Stand-in for com.costum.android.widget.PullAndLoadListView (android-pulltorefresh-and-loadmore,
// not served by any reachable registry). A PullToRefreshListView that calls onLoadMore when the
// user scrolls to its last row, once until onLoadMoreComplete.
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

public class PullAndLoadListView extends PullToRefreshListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {

        void onLoadMore();
    }

    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean mLoadingMore;
    private int mScrollState = SCROLL_STATE_IDLE;

    public PullAndLoadListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public PullAndLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public PullAndLoadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    public void onLoadMoreComplete() {
        mLoadingMore = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a scroll the user makes loads more; a short list that shows its last row at once
        // does not.
        if (mOnLoadMoreListener != null && !mLoadingMore && mScrollState != SCROLL_STATE_IDLE
                && totalItemCount > getHeaderViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mLoadingMore = true;
            mOnLoadMoreListener.onLoadMore();
        }
    }
}
