/*
 * ViewPager that shows the looping banner adapter and can advance on a timer. When a swipe
 * settles, it maps the page to its banner index and jumps without animation to that banner's page
 * in the middle copy. For example, page 7 of nine (B in the third copy of A,B,C) goes to page 4.
 * The page listener reads pagerAdapter, so setAdapter must be given a MultiBannerPagerAdapter
 * before paging starts.
 */
package jp.co.syrodex.secondscreen.ui.fragment.top;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.Timer;
import java.util.TimerTask;

public class MultiBannerView extends ViewPager{

    private MultiBannerPagerAdapter pagerAdapter;
    int currentState = 0;
    boolean autoScrolling;
    Timer autoScrollTimer;

    Handler handler = new Handler();
    public MultiBannerView(Context context) {
        super(context);
        init();
    }

    public MultiBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        setOffscreenPageLimit(5);
        setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float ratio, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pagerAdapter.updateCurrentVirtualIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    updateCirculus();
                }
                currentState = state;

            }
        });
    }

    public void updateCirculus() {
        pagerAdapter.updateCurrentVirtualIndex(getCurrentItem());
        int index = pagerAdapter.getRealIndex();
        if (index >= 0) {
            setCurrentItem(index, false);
        }
    }

    /**
     * Overloads rather than overrides ViewPager.setAdapter; only this overload records the adapter
     * the listener uses.
     */
    public void setAdapter(MultiBannerPagerAdapter adapter) {
        super.setAdapter(adapter);
        pagerAdapter = adapter;
    }

    protected void scrollToNext(){
        // Advances only while the pager is idle (state 0) and stops at the last page instead of
        // wrapping.
        if(currentState == 0 && getCurrentItem() < pagerAdapter.getCount()-1)
            setCurrentItem(getCurrentItem()+1, true);
    }
    public void setAutoScrolling(final boolean isTrue){
        if (autoScrolling & isTrue)
            return;

        autoScrolling = isTrue;

        if (autoScrollTimer != null)
            autoScrollTimer.cancel();

        if (!isTrue) {
            autoScrollTimer = null;
            return;
        }

        autoScrollTimer = new Timer();

        autoScrollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the page change is posted to the
                // handler, which is bound to the thread that built the view.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToNext();
                    }
                });
            }
        }, 5000, 5000);
    }

}
