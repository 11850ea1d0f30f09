/*
 * Concrete subclass of SettingsMenuFragment that binds its six buttons to the click handlers
 * declared there. onCreate registers this instance on its own OnViewChangedNotifier, and
 * onViewCreated fires that notifier, which calls onViewChanged to look up the views, attach
 * listeners and then call afterViews. onDestroyView drops the content view and the sign-up button
 * reference, so lookups return null until a new view is created. Instances are made through
 * builder(), whose build() always returns this subclass.
 */
package jp.co.syrodex.secondscreen.ui.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsMenuFragment_
    extends SettingsMenuFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Receives the registration made in init_ and is notified in onViewCreated, which leads to
     * onViewChanged on this instance.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the static current one only for the duration of init_,
        // then restores whichever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null when no view exists, such as before onCreateView or after onDestroyView.
        View contentView_ = this.contentView_;
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Prefers a view supplied by the superclass; otherwise inflates the menu layout without
        // attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_menu, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Unlike the push notification screen, no destroyed flag guards the handlers here; only
        // the view and the sign-up button reference are cleared.
        super.onDestroyView();
        contentView_ = null;
        buttonSignup = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry point for creating the fragment with arguments.
     */
    public static SettingsMenuFragment_.FragmentBuilder_ builder() {
        return new SettingsMenuFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Only the sign-up button is stored in a field; the other five buttons are held in locals
        // just long enough to attach their click listeners.
        buttonSignup = ((ImageButton) hasViews.internalFindViewById(R.id.fragment_settings_btn_signup));
        View view_fragment_settings_btn_push_notification = (View) hasViews.internalFindViewById(R.id.fragment_settings_btn_push_notification);
        View view_fragment_settings_btn_sleep_mode = (View) hasViews.internalFindViewById(R.id.fragment_settings_btn_sleep_mode);
        View view_fragment_settings_btn_help = (View) hasViews.internalFindViewById(R.id.fragment_settings_btn_help);
        View view_fragment_settings_btn_disclaimers = (View) hasViews.internalFindViewById(R.id.fragment_settings_btn_disclaimers);
        View view_fragment_settings_btn_about = (View) hasViews.internalFindViewById(R.id.fragment_settings_btn_about);
        // Each listener is attached only if its view was found, so a layout without one of these
        // ids leaves that button without a handler rather than failing.
        if (view_fragment_settings_btn_push_notification!= null) {
            view_fragment_settings_btn_push_notification.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsMenuFragment_.this.settingsButtonPushNotificationPressed();
                }

            }
            );
        }
        if (view_fragment_settings_btn_sleep_mode!= null) {
            view_fragment_settings_btn_sleep_mode.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsMenuFragment_.this.settingsButtonSleepModePressed();
                }

            }
            );
        }
        // Uses the field bound above, since the sign-up button both changes visibility in onResume
        // and has its own click handler.
        if (buttonSignup!= null) {
            buttonSignup.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsMenuFragment_.this.settingsButtonSignupPressed();
                }

            }
            );
        }
        if (view_fragment_settings_btn_help!= null) {
            view_fragment_settings_btn_help.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsMenuFragment_.this.settingsButtonHelpPressed();
                }

            }
            );
        }
        if (view_fragment_settings_btn_disclaimers!= null) {
            view_fragment_settings_btn_disclaimers.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsMenuFragment_.this.settingsButtonDisclaimersPressed();
                }

            }
            );
        }
        if (view_fragment_settings_btn_about!= null) {
            view_fragment_settings_btn_about.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsMenuFragment_.this.settingsButtonAboutPressed();
                }

            }
            );
        }
        // Called after every listener is attached, keeping the same bind-then-afterViews order as
        // the other settings screens.
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SettingsMenuFragment_.FragmentBuilder_, SettingsMenuFragment>
    {


        @Override
        public SettingsMenuFragment build() {
            // Returns the concrete subclass so view binding happens, carrying over any arguments
            // set on the builder.
            SettingsMenuFragment_ fragment_ = new SettingsMenuFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
