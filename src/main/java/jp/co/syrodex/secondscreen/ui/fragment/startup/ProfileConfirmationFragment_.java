/*
 * Adds the lifecycle steps for ProfileConfirmationFragment that attach the Yes and No click
 * handlers. Unlike similar classes, it has no layout of its own and uses whatever view the
 * superclass inflates. onCreate registers with this fragment's notifier, and onViewCreated fires
 * it so that onViewChanged finds both buttons and routes their clicks to buttonYesPressed and
 * buttonNoPressed. No afterViews step runs here.
 */
package jp.co.syrodex.secondscreen.ui.fragment.startup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProfileConfirmationFragment_
    extends ProfileConfirmationFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * A notifier owned by this instance, so the view-changed callback reaches only this fragment.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapped in so that init_ registers with this notifier, then the previous notifier is
        // restored so later setup elsewhere is not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view is present, and onViewChanged skips any button it cannot find.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // There is no fallback inflation, so the superclass's onCreateView must return the view or
        // no click handlers get attached.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the root view is cleared, and the superclass's own view fields remain set.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registration happens during onCreate, so the listener is in place before onViewCreated
        // fires the notification.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notifier calls onViewChanged, which runs after the superclass has inflated the view
        // in onCreateView.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ProfileConfirmationFragment_.FragmentBuilder_ builder() {
        return new ProfileConfirmationFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The IDs are the same ones the superclass uses for profile_confirm_positive_button and
        // profile_confirm_negative_button, so the clicks come from the views it sets up.
        View view_fragment_startup_profile_confirmation_btn_yes = hasViews.internalFindViewById(R.id.fragment_startup_profile_confirmation_btn_yes);
        View view_fragment_startup_profile_confirmation_btn_no = hasViews.internalFindViewById(R.id.fragment_startup_profile_confirmation_btn_no);
        // Each handler is attached only when its button exists, so a layout without one of them
        // does not throw.
        if (view_fragment_startup_profile_confirmation_btn_yes!= null) {
            view_fragment_startup_profile_confirmation_btn_yes.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProfileConfirmationFragment_.this.buttonYesPressed();
                }

            }
            );
        }
        if (view_fragment_startup_profile_confirmation_btn_no!= null) {
            view_fragment_startup_profile_confirmation_btn_no.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProfileConfirmationFragment_.this.buttonNoPressed();
                }

            }
            );
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ProfileConfirmationFragment_.FragmentBuilder_, ProfileConfirmationFragment>
    {


        @Override
        public ProfileConfirmationFragment build() {
            // The builder's bundle becomes the fragment's arguments, and onCreateView reads the
            // three label keys from it, so they must be set on the bundle before build.
            ProfileConfirmationFragment_ fragment_ = new ProfileConfirmationFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
