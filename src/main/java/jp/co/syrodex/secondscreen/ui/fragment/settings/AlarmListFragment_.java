/*
 * Wires AlarmListFragment at run time. It injects the is_mypage argument, inflates
 * fragment_settings_alarm_list and runs afterViews once the view exists. It tracks whether a view
 * is alive through viewDestroyed_, which is set false in onCreateView and true in onDestroyView.
 * load checks that flag, so the reload from onResume happens only while a view exists. No view
 * fields are bound by id here.
 */
package jp.co.syrodex.secondscreen.ui.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AlarmListFragment_ extends AlarmListFragment
        implements HasViews, OnViewChangedListener {

    public static final String IS_MY_PAGE_ARG = "is_mypage";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * True before the first view is created and again after each destroy.
     */
    private volatile boolean viewDestroyed_ = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier for the length of init_ and super.onCreate, then
        // restores the caller's notifier, so registration lands on this instance only.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // AlarmListFragment.onCreateView always returns null, so the layout is always inflated by
        // the branch below.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_alarm_list, container, false);
        }
        viewDestroyed_ = false;
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        this.viewDestroyed_ = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void init_(Bundle savedInstanceState) {
        // isMyPage is set here during onCreate, well before afterViews reads it from
        // onViewChanged.
        injectFragmentArguments_();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // There are no view fields to bind, so a view change leads straight to afterViews.
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(IS_MY_PAGE_ARG)) {
                isMyPage = args.getBoolean(IS_MY_PAGE_ARG);
            }
        }
    }

    @Override
    protected void load() {
        // Skips the reload when there is no live view, such as after onDestroyView.
        if (viewDestroyed_) {
            return;
        }
        super.load();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, AlarmListFragment> {

        @Override
        public AlarmListFragment build() {
            AlarmListFragment_ fragment_ = new AlarmListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ isMyPage(boolean isMyPage) {
            // Stored as a boolean under is_mypage. Without this call isMyPage stays false and the
            // title bar remains visible.
            args.putBoolean(IS_MY_PAGE_ARG, isMyPage);
            return this;
        }

    }
}
