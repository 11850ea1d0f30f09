/*
 * Extends SleepModeFragment to bind its switch view and send checked changes to switchChanged.
 * During onCreate, this instance's notifier is installed and init_ registers the fragment with it.
 * onCreateView inflates the layout when the superclass returns no view. onViewCreated fires the
 * notifier, which calls onViewChanged to look up the switch, attach the listener and run
 * afterViews. viewDestroyed_ is false only between onCreateView and onDestroyView, and
 * switchChanged calls outside that window are dropped.
 */
package jp.co.syrodex.secondscreen.ui.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SleepModeFragment_
    extends SleepModeFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered during onCreate and is notified once for each onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Starts true so switchChanged calls made before any view exists are ignored; volatile so a
     * write on one thread is seen by any thread reading it.
     */
    private volatile boolean viewDestroyed_ = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the previously installed static notifier so it can be restored
        // after super.onCreate; registrations made in between go to this instance's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null before onCreateView and after onDestroyView, so lookups made then yield null;
     * the cast to T is unchecked.
     */
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            return null;
        } else {
            return ((T) view.findViewById(id));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the superclass wins; otherwise the layout is inflated without
        // attaching to container, leaving attachment to the fragment manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_sleep_mode, container, false);
        }
        viewDestroyed_ = false;
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references lets the old view hierarchy be released while the fragment
        // instance itself lives on.
        contentView_ = null;
        mSwitchView = null;
        viewDestroyed_ = true;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SleepModeFragment_.FragmentBuilder_ builder() {
        return new SleepModeFragment_.FragmentBuilder_();
    }

    /**
     * Runs once per view creation; a missing switch leaves mSwitchView null with no listener, but
     * afterViews still runs.
     */
    public void onViewChanged(HasViews hasViews) {
        mSwitchView = ((Switch) hasViews.internalFindViewById(R.id.fragment_settings_sleep_mode_switch));
        if (mSwitchView!= null) {
            mSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SleepModeFragment_.this.switchChanged(b);
                }

            }
            );
        }
        afterViews();
    }

    @Override
    protected void switchChanged(final boolean isOn) {
        // Toggles that arrive after onDestroyView never reach the superclass handler.
        if (viewDestroyed_) {
            return ;
        }
        super.switchChanged(isOn);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SleepModeFragment_.FragmentBuilder_, SleepModeFragment>
    {


        @Override
        public SleepModeFragment build() {
            // The builder's args bundle becomes the fragment's arguments unchanged.
            SleepModeFragment_ fragment_ = new SleepModeFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
