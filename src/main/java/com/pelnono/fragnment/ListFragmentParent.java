/*
 * Generic list fragment base holding an ArrayAdapter plus root, empty, progress and position
 * fields for subclasses to fill. Its adapter helpers post clear and refresh to the UI thread, and
 * onDestroyView hides and drops the root layout.
 */
package com.pelnono.fragnment;

import android.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.syrodex.secondscreen.util.LogUtil;

public class ListFragmentParent<T> extends ListFragment
{
    protected ArrayAdapter<T> mAadapter;
    protected View mRootLayout;
    protected TextView mEmptyView;
    protected ProgressBar mProgressBar;
    protected int mCurrentPosition;

    /**
     * Throws on every call here, so a subclass must override it before anything asks for its kind.
     */
    public int getFragmentKind()
    {
        throw new RuntimeException();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    public void clearAdapter()
    {
        // isAdded guards getActivity, which has no activity to return once the fragment is
        // detached, so calls made then do nothing.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    LogUtil.d("clearAdapter()-run");
                    // The adapter is read when the Runnable runs, not when it was posted, so a
                    // null adapter at that moment is skipped.
                    if (mAadapter != null) {
                        LogUtil.d("clearAdapter()-run : mAadapter.clear();");
                        mAadapter.clear();
                    }
                }
            });
        }
    }

    protected void notifyDataSetChanged()
    {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (mAadapter != null) {
                        LogUtil.d("notifyDataSetChanged.");
                        mAadapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView()
    {
        // Subclasses must have assigned mRootLayout before the view is destroyed.
        mRootLayout.setVisibility(View.GONE);
        mRootLayout = null;
        super.onDestroyView();
    }
}
