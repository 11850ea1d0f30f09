/*
 * Wires MyPageFragment at run time. It copies the "page" argument into its field, inflates
 * fragment_mypage, finds the four header buttons, attaches their click listeners and then runs
 * afterViews. The order is onCreate, which registers this instance as a view listener and injects
 * the arguments; then onCreateView, which inflates the view and clears the destroyed flag; then
 * onViewCreated, which notifies listeners and so reaches onViewChanged. viewDestroyed_ is shared
 * by onCreateView, onDestroyView and the two show overrides, and the show overrides do nothing
 * while no view exists. FragmentBuilder_ is how callers create the fragment together with its
 * arguments.
 */
package jp.co.syrodex.secondscreen.ui.fragment.mypage;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MyPageFragment_ extends MyPageFragment
        implements HasViews, OnViewChangedListener {

    public static final String PAGE_ARG = "page";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Starts true, so show calls made before the first onCreateView are ignored. It is true again
     * after every onDestroyView.
     */
    private volatile boolean viewDestroyed_ = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this instance's notifier as the current one while init_ and super.onCreate run,
        // so registerOnViewChangedListener attaches to it. The previous notifier is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, which is why onViewChanged
        // checks each button for null.
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass gets the first chance to supply a view. Only when it returns null is the
        // layout inflated here, with attachToRoot false because the fragment framework attaches
        // the returned view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_mypage, container, false);
        }
        viewDestroyed_ = false;
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references lets the destroyed view hierarchy be collected while the
        // fragment instance lives on. The flag then blocks later fragment transactions.
        contentView_ = null;
        mButtonClipping = null;
        mButtonAlarm = null;
        mButtonHistory = null;
        mButtonBookmark = null;
        this.viewDestroyed_ = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the views and then calls afterViews. So afterViews
        // runs again, and replaces the content again, each time the view is recreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
        // Registration happens while onCreate has this instance's notifier installed. Injecting
        // the arguments here sets page before any view work.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mButtonClipping = ((Button) hasViews.internalFindViewById(R.id.mypage_header_btn_clipping));
        mButtonAlarm = ((Button) hasViews.internalFindViewById(R.id.mypage_header_btn_alarm));
        mButtonHistory = ((Button) hasViews.internalFindViewById(R.id.mypage_header_btn_history));
        mButtonBookmark = ((Button) hasViews.internalFindViewById(R.id.mypage_header_btn_bookmark));
        if (mButtonClipping != null) {
            mButtonClipping.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showClipping();
                }
            });
        }
        if (mButtonAlarm != null) {
            mButtonAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAlarm();
                }
            });
        }
        if (mButtonHistory != null) {
            mButtonHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHistory();
                }
            });
        }
        if (mButtonBookmark != null) {
            mButtonBookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBookmark();
                }
            });
        }
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args != null) {
            // When the arguments lack the key, page keeps its current value.
            if (args.containsKey(PAGE_ARG)) {
                page = args.getInt(PAGE_ARG);
            }
        }
    }

    @Override
    public void showFragment(Fragment fragment, boolean addBackStack) {
        // Both show methods are guarded this way; a transaction requested after the view is
        // destroyed is dropped silently.
        if (viewDestroyed_) {
            return;
        }
        super.showFragment(fragment, addBackStack);
    }

    @Override
    public void showWebViewFragment(String url, String title, String name) {
        if (viewDestroyed_) {
            return;
        }
        super.showWebViewFragment(url, title, name);
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, MyPageFragment> {

        @Override
        public MyPageFragment build() {
            // The arguments gathered by page(int) are attached before the instance is returned.
            // For example, builder().page(3).build() gives a fragment whose afterViews opens the
            // bookmarks web view.
            MyPageFragment_ fragment_ = new MyPageFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ page(int page) {
            args.putInt(PAGE_ARG, page);
            return this;
        }

    }
}
