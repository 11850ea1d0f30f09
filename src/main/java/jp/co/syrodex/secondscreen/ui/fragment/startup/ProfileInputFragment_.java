/*
 * Subclass that tracks whether the fragment's view currently exists and wraps creation with a
 * view-change notifier. onCreateView stores the root and clears viewDestroyed_, and onDestroyView
 * sets it again. While it is set, checkGender returns without touching the image views. builder()
 * creates this subclass carrying the builder's arguments.
 */
package jp.co.syrodex.secondscreen.ui.fragment.startup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProfileInputFragment_
    extends ProfileInputFragment
    implements HasViews
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Starts true, so checkGender does nothing before the first onCreateView.
     */
    private volatile boolean viewDestroyed_ = true;

    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        // Installs this fragment's notifier while init_ and the base onCreate run, then restores
        // whatever notifier was active before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(aSavedInstanceState);
        super.onCreate(aSavedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the view exists or after onDestroyView has cleared contentView_.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aViewGroup, Bundle aSavedInstanceState) {
        contentView_ = super.onCreateView(aInflater, aViewGroup, aSavedInstanceState);
        viewDestroyed_ = false;
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        viewDestroyed_ = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tells whatever registered with the notifier during onCreate that the views can now be
        // looked up.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ProfileInputFragment_.FragmentBuilder_ builder() {
        return new ProfileInputFragment_.FragmentBuilder_();
    }

    @Override
    protected void checkGender(int aType) {
        if (viewDestroyed_) {
            return ;
        }
        super.checkGender(aType);
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ProfileInputFragment_.FragmentBuilder_, ProfileInputFragment>
    {


        @Override
        public ProfileInputFragment build() {
            ProfileInputFragment_ fragment_ = new ProfileInputFragment_();
            // args is held by the FragmentBuilder base and carries anything set on the builder.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
