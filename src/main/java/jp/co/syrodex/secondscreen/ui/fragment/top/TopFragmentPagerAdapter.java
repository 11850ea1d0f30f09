/*
 * Builds one TopPagerFragment_ per TVProgram, handing it the program plus flags marking the first
 * and last pages; with a single program, its only page gets both flags.
 */
package jp.co.syrodex.secondscreen.ui.fragment.top;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;

import java.util.List;

import jp.co.syrodex.secondscreen.model.TVProgram;

public class TopFragmentPagerAdapter extends FragmentStatePagerAdapter {

    List<TVProgram> mTvPrograms;

    public TopFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        TopPagerFragment fragment = new TopPagerFragment_();
        Bundle bundle = new Bundle();
        bundle.putParcelable(TopPagerFragment.TOP_PAGER_FRAGMENT_ARG_TV_PROGRAM, mTvPrograms.get(position));

        if (position == 0)
            bundle.putBoolean(TopPagerFragment.TOP_PAGER_FRAGMENT_ARG_LEFT_EDGE, true);

        if (position == mTvPrograms.size()-1)
            bundle.putBoolean(TopPagerFragment.TOP_PAGER_FRAGMENT_ARG_RIGHT_EDGE, true);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getCount() {
        // Until setTvPrograms supplies a list, the pager has no pages.
        if (mTvPrograms==null)
            return 0;
        return mTvPrograms.size();
    }

    public void setTvPrograms(List<TVProgram> ProgramList) {
        // Keeps the caller's list by reference and does not call notifyDataSetChanged.
        mTvPrograms = ProgramList;
    }
}
