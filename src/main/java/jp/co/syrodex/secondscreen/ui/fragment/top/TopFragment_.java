/*
 * Extends TopFragment to supply its views and guard its callbacks. onCreate registers this object
 * on its own OnViewChangedNotifier, and onCreateView keeps the root view. onViewCreated then fires
 * that notifier, so onViewChanged looks up each view field by id, attaches the click and editor
 * listeners and finally calls afterViews. onDestroyView nulls those fields and raises
 * viewDestroyed_, and every overridden method checks that flag, so work arriving after the view is
 * gone does nothing. Several overrides also post their body to the UI thread through
 * UiThreadExecutor, and builder() creates instances with the builder's arguments attached.
 */
package jp.co.syrodex.secondscreen.ui.fragment.top;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.costum.android.widget.PullAndLoadListView;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.ui.view.MarqueeView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TopFragment_
    extends TopFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this fragment; the listener registered in init_ attaches here, and
     * onViewCreated is what fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Starts true, so every guarded method is a no-op until onCreateView has returned a view;
     * volatile so a change made by the lifecycle callbacks is seen by callers on other threads
     * before their work is posted.
     */
    private volatile boolean viewDestroyed_ = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes the static registration in init_ land on
        // onViewChangedNotifier_; putting the previous notifier back afterwards keeps the swap
        // from reaching anything created later.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Registration must happen before super.onCreate so the listener is in place before any
        // view exists.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no root, so every lookup yields
        // null, and the null checks in onViewChanged then skip listener wiring.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass wins; only when it returns null is fragment_top
        // inflated, with attachToRoot false because the fragment manager adds the view to the
        // container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(jp.co.syrodex.secondscreen.R.layout.fragment_top, container, false);
        }
        // Cleared only once contentView_ is set, so guarded methods never run against a missing
        // root.
        viewDestroyed_ = false;
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Every view field is dropped after super.onDestroyView so none keeps the destroyed
        // hierarchy alive; the flag is raised last, after the references are gone.
        super.onDestroyView();
        contentView_ = null;
        mInfoMarqueeArea = null;
        mTextInfoMarquee = null;
        mDisasterMarqueeArea = null;
        mTextDisasterMarquee = null;
        mViewPager = null;
        mHeaderImageArrowLeft = null;
        mHeaderImageArrowRight = null;
        mTopBannerArea = null;
        mTopBannerPager = null;
        mBottomBannerArea = null;
        mBottomBannerPager = null;
        mProgramInfoView = null;
        mSummaryArea = null;
        mTextSummary = null;
        mDetailArea = null;
        mTextDetail = null;
        mTimelineView = null;
        mTextSearch = null;
        mButtonSearch = null;
        mButtonClippingList = null;
        mCategoryContainer = null;
        mListView = null;
        mTimelineSearch = null;
        mTimelineCategory = null;
        mTimelineHeader = null;
        mTimelineSearchSpacer = null;
        mAdTruthWebView = null;
        viewDestroyed_ = true;
    }

    /**
     * Called only from onCreate, while this fragment's notifier is the current one.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after super.onViewCreated, by which point contentView_ is set, so the lookups in
        // onViewChanged can succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup goes through internalFindViewById, so an id missing from the inflated layout
        // leaves that field null rather than failing.
        mInfoMarqueeArea = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_info_marquee_area);
        mTextInfoMarquee = ((MarqueeView) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_txt_info_marquee));
        mDisasterMarqueeArea = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_disaster_marquee_area);
        mTextDisasterMarquee = ((MarqueeView) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_txt_disaster_marquee));
        mViewPager = ((ViewPager) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_pager));
        mHeaderImageArrowLeft = ((ImageButton) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_pager_header_img_arrow_left));
        mHeaderImageArrowRight = ((ImageButton) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_pager_header_img_arrow_right));
        mTopBannerArea = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_pager_banner_top_area);
        mTopBannerPager = ((MultiBannerView) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_pager_banner_top));
        mBottomBannerArea = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_pager_banner_bottom_area);
        mBottomBannerPager = ((MultiBannerView) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_pager_banner_bottom));
        mProgramInfoView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_pager_content_non_linked);
        mSummaryArea = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_pager_content_summary_area);
        mTextSummary = ((TextView) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_pager_content_txt_summary));
        mDetailArea = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_pager_content_detail_area);
        mTextDetail = ((TextView) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_pager_content_txt_detail));
        mTimelineView = ((LinearLayout) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_pager_content_linked));
        mTextSearch = ((EditText) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_timeline_txt_search));
        mButtonSearch = ((ImageButton) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_timeline_btn_search));
        mButtonClippingList = ((ImageButton) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_timeline_btn_clipping_list));
        mCategoryContainer = ((LinearLayout) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_timeline_category_container));
        mListView = ((PullAndLoadListView) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.timeline_list));
        mTimelineSearch = ((RelativeLayout) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.timeline_search));
        mTimelineCategory = ((RelativeLayout) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.timeline_category));
        mTimelineHeader = ((RelativeLayout) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.timeline_header));
        mTimelineSearchSpacer = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.timeline_search_spacer);
        mAdTruthWebView = ((WebView) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_top_adtruth_webview));
        // The close button is looked up only to attach its listener; it is not kept in a field and
        // so needs no clearing in onDestroyView.
        View view_button_search_close = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.fragment_timeline_btn_search_close);
        if (mButtonSearch!= null) {
            mButtonSearch.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TopFragment_.this.buttonSearchPressed();
                }

            }
            );
        }
        if (view_button_search_close!= null) {
            view_button_search_close.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TopFragment_.this.buttonSearchClosePressed();
                }

            }
            );
        }
        if (mTextSearch!= null) {
            mTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {


                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                    // Returning true for every actionId marks each editor action as handled, so
                    // the TextView's own default handling for it is skipped.
                    TopFragment_.this.textSearchEditorAction(actionId, keyEvent);
                    return true;
                }

            }
            );
        }
        // Runs last, so afterViews sees every field assigned and every listener attached.
        afterViews();
    }

    @Override
    protected void refresh() {
        // Synchronous guard on the caller's thread: after onDestroyView the call returns silently
        // without touching the nulled fields.
        if (viewDestroyed_) {
            return ;
        }
        super.refresh();
    }

    @Override
    protected void updateInfoTicker() {
        // Posted with an empty id and zero delay; the flag is checked again inside run, so a view
        // destroyed between posting and running is still skipped. TopFragment_.super reaches
        // TopFragment's implementation from inside the anonymous class.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                if (viewDestroyed_) {
                    return ;
                }
                TopFragment_.super.updateInfoTicker();
            }

        }
        , 0);
    }

    @Override
    protected void updateDisasterTicker() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                if (viewDestroyed_) {
                    return ;
                }
                TopFragment_.super.updateDisasterTicker();
            }

        }
        , 0);
    }

    @Override
    protected void updateInterlocking() {
        // Same guard as refresh: checked on the calling thread, with no thread switch.
        if (viewDestroyed_) {
            return ;
        }
        super.updateInterlocking();
    }

    @Override
    protected void toggleIdleTimer(final boolean enable) {
        // The argument is final so the posted Runnable can capture it; the value seen is the one
        // passed at call time, not at run time.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                if (viewDestroyed_) {
                    return ;
                }
                TopFragment_.super.toggleIdleTimer(enable);
            }

        }
        , 0);
    }

    @Override
    public void scrollToNowOnAir() {
        // Public entry point that may be called from any thread; the scroll itself always runs on
        // the UI thread and only while the view exists.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                if (viewDestroyed_) {
                    return ;
                }
                TopFragment_.super.scrollToNowOnAir();
            }

        }
        , 0);
    }

    @Override
    public void onPageSelected(int position) {
        // Page changes that arrive after the view is torn down are dropped instead of reaching
        // nulled fields.
        if (viewDestroyed_) {
            return ;
        }
        super.onPageSelected(position);
    }

    @Override
    public void buttonCategoryPressed(Button button) {
        if (viewDestroyed_) {
            return ;
        }
        super.buttonCategoryPressed(button);
    }

    @Override
    protected void polling() {
        // Each polling call posts a separate task, so several calls made before the UI thread runs
        // produce several superclass calls, each checked against the flag on its own.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                if (viewDestroyed_) {
                    return ;
                }
                TopFragment_.super.polling();
            }

        }
        , 0);
    }

    @Override
    protected void search(boolean refresh) {
        if (viewDestroyed_) {
            return ;
        }
        super.search(refresh);
    }

    @Override
    protected void loadDiasterTicker() {
        if (viewDestroyed_) {
            return ;
        }
        super.loadDiasterTicker();
    }

    @Override
    protected void getCategories() {
        if (viewDestroyed_) {
            return ;
        }
        super.getCategories();
    }

    @Override
    protected void buildCategoryButtons() {
        // Building the buttons touches views, so it is posted to the UI thread and dropped if the
        // view has been destroyed by then.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                if (viewDestroyed_) {
                    return ;
                }
                TopFragment_.super.buildCategoryButtons();
            }

        }
        , 0);
    }

    @Override
    protected void updateCategoryState() {
        if (viewDestroyed_) {
            return ;
        }
        super.updateCategoryState();
    }

    @Override
    void toggleSearchArea(boolean visible, boolean searchRefresh) {
        if (viewDestroyed_) {
            return ;
        }
        super.toggleSearchArea(visible, searchRefresh);
    }

    /**
     * Collects the arguments through the FragmentBuilder base class; build() creates this
     * subclass, so the view wiring and guards above are always present.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, TopFragment>
    {


        @Override
        public TopFragment build() {
            TopFragment_ fragment_ = new TopFragment_();
            // args is the Bundle filled through the base builder; setting it before the fragment
            // is attached is what makes it available later through getArguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
