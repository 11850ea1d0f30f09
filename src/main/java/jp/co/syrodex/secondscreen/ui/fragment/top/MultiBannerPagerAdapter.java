/*
 * Feeds a ViewPager with one BannerFragment per entry of an internal list that holds the supplied
 * banners three times in a row, so a pager parked on the middle copy can be swiped either way.
 * tvBanners keeps the caller's list, tvBannersInner backs the pages, and currentVirtualIndex is
 * the position within tvBanners of the page last reported.
 */
package jp.co.syrodex.secondscreen.ui.fragment.top;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.co.syrodex.secondscreen.model.TVBanner;

public class MultiBannerPagerAdapter extends FragmentStatePagerAdapter {

    List<TVBanner> tvBanners;
    List<TVBanner> tvBannersInner;
    int currentVirtualIndex;

    public MultiBannerPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        BannerFragment_.FragmentBuilder_ builder = BannerFragment_.builder();
        TVBanner banner = tvBannersInner.get(position);
        if (banner != null)
            builder.banner(banner);

        return builder.build();
    }

    @Override
    public int getCount() {
        if (tvBannersInner == null)
            return 0;
        return tvBannersInner.size();
    }

    public void setTvBanners(List<TVBanner> tvBanners) {
        // An equal list is ignored. Null and empty lists clear the pages, and a single banner gets
        // one copy without the tripling.
        if (tvBanners != null && tvBanners.equals(this.tvBanners))
            return;

        this.tvBanners = tvBanners;

        if (tvBanners == null || tvBanners.size() == 0) {
            if (tvBannersInner != null)
                tvBannersInner.clear();
            notifyDataSetChanged();
            return;
        }

        else if (tvBanners.size() == 1) {
            tvBannersInner = new ArrayList<>(tvBanners);
            notifyDataSetChanged();
            return;
        }

        if (tvBannersInner == null)
            tvBannersInner = new ArrayList<>();
        else {
            tvBannersInner.clear();
            notifyDataSetChanged();
        }

        // three copies so the pager can wrap around in both directions
        tvBannersInner.addAll(tvBanners);
        tvBannersInner.addAll(tvBanners);
        tvBannersInner.addAll(tvBanners);
        notifyDataSetChanged();
    }

    public int getRealIndex() {
        // Maps the current banner to its page in the middle copy: with three banners and virtual
        // index 1, this returns 3 + 1 = 4.
        return tvBanners.size() + currentVirtualIndex;
    }

    public int getVirtualIndex(int realIndex) {
        TVBanner banner = tvBannersInner.get(realIndex); //assume tvBannerInner is 3 * tvBanner
        // indexOf returns the first equal banner, so a page in any copy maps back to one index in
        // tvBanners.
        return tvBanners.indexOf(banner);
    }

    public void updateCurrentVirtualIndex(int currentRealIndex) {
        currentVirtualIndex = getVirtualIndex(currentRealIndex);
    }

    public List<TVBanner> getItems() {
        return tvBanners;
    }
}
