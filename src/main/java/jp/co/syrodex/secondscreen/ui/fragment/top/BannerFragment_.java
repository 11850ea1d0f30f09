/*
 * Concrete fragment that does BannerFragment's wiring through the AndroidAnnotations runtime: it
 * copies the banner argument into the field, looks up the image view and calls afterViews once the
 * view exists. During onCreate it installs its own OnViewChangedNotifier so that init_ registers
 * this fragment with it, then restores the previous notifier. The lifecycle then runs
 * onCreateView, then onViewCreated, which notifies onViewChanged, which calls afterViews;
 * onDestroyView drops the view references. FragmentBuilder_ creates instances with the banner
 * stored as a Parcelable argument.
 */
package jp.co.syrodex.secondscreen.ui.fragment.top;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.model.TVBanner;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BannerFragment_
    extends BannerFragment
    implements HasViews, OnViewChangedListener
{

    public final static String BANNER_ARG = "banner";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must surround init_, because registerOnViewChangedListener attaches to
        // whichever notifier is current at that moment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView has run or after onDestroyView, so lookups only work
        // while the view exists.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Fragment's default onCreateView supplies no view here, so the banner layout is inflated
        // without attaching it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_banner, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        mImage = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mImage = ((ImageView) hasViews.internalFindViewById(R.id.fragment_banner_image));
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Missing arguments or a missing key leave banner unchanged.
        if (args_!= null) {
            if (args_.containsKey(BANNER_ARG)) {
                banner = ((TVBanner) args_.getParcelable(BANNER_ARG));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, BannerFragment>
    {


        @Override
        public BannerFragment build() {
            BannerFragment_ fragment_ = new BannerFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ banner(TVBanner banner) {
            args.putParcelable(BANNER_ARG, banner);
            return this;
        }
    }
}
