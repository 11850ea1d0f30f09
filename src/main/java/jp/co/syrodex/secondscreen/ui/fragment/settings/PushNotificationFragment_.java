/*
 * Concrete subclass of PushNotificationFragment that binds the two switches, routes their check
 * changes to the base handlers, and blocks those handlers while no view exists. onCreate registers
 * this instance on its own OnViewChangedNotifier; onViewCreated then triggers onViewChanged, which
 * looks up the switches, attaches listeners and only then calls afterViews. viewDestroyed_ is
 * cleared in onCreateView and set again in onDestroyView, which also drops the view references.
 * New instances come from builder().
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

public final class PushNotificationFragment_
    extends PushNotificationFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in around init_ so the registration made there lands on
        // this fragment's notifier, and the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when there is no content view, for example before onCreateView or after
        // onDestroyView.
        View contentView_ = this.contentView_;
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses a view from the superclass if it supplies one, otherwise inflates the push
        // notification layout without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_push_notification, container, false);
        }
        // From here on the check-change handlers are allowed to run.
        viewDestroyed_ = false;
        return contentView_;
    }
    /**
     * Starts true so any handler call before the first view is created is ignored; volatile so a
     * write on one thread is seen by reads on another.
     */
    private volatile boolean viewDestroyed_ = true;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these leaves no reference to the old view tree on the fragment; a rebuilt view
        // is bound afresh in onViewChanged.
        contentView_ = null;
        mSwitchView = null;
        mDisasterSwitchView = null;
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

    public static PushNotificationFragment_.FragmentBuilder_ builder() {
        return new PushNotificationFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Either switch may be null if the layout lacks its id; each listener is attached only
        // when its switch was found.
        mSwitchView = ((Switch) hasViews.internalFindViewById(R.id.fragment_settings_push_notification_switch));
        mDisasterSwitchView = ((Switch) hasViews.internalFindViewById(R.id.fragment_settings_disaster_push_notification_switch));
        {
            if (mSwitchView != null) {
                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {


                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        PushNotificationFragment_.this.switchChanged(b);
                    }

                }
                ;
                mSwitchView.setOnCheckedChangeListener(listener);
            }
        }
        {
            if (mDisasterSwitchView != null) {
                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {


                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        PushNotificationFragment_.this.disasterSwitchChanged(b);
                    }

                }
                ;
                mDisasterSwitchView.setOnCheckedChangeListener(listener);
            }
        }
        // Runs last so both switches are bound and listening before afterViews sets their states.
        afterViews();
    }

    @Override
    protected void switchChanged(boolean value) {
        // Skips the base handler while no view exists, such as before onCreateView or after
        // onDestroyView.
        if (viewDestroyed_) {
            return ;
        }
        super.switchChanged(value);
    }

    @Override
    protected void disasterSwitchChanged(boolean value) {
        if (viewDestroyed_) {
            return ;
        }
        super.disasterSwitchChanged(value);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PushNotificationFragment_.FragmentBuilder_, PushNotificationFragment>
    {


        @Override
        public PushNotificationFragment build() {
            // Always builds this concrete subclass so the view binding above is in place, and
            // passes on any arguments collected by the builder.
            PushNotificationFragment_ fragment_ = new PushNotificationFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
