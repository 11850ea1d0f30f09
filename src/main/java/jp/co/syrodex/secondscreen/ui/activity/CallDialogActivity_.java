/*
 * Subclass of CallDialogActivity that does the annotation wiring at run time. onCreate reads the
 * title and message extras, and setting the content view then looks up the two text views and the
 * close button; that lookup ends by calling afterViews. The nested builder makes the Intent that
 * starts this class with those extras. Start this class, not CallDialogActivity, or nothing fills
 * the fields.
 */
package jp.co.syrodex.secondscreen.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CallDialogActivity_
    extends CallDialogActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra keys; they match the literal keys read in injectExtras_ and written by the builder's
     * title and message methods.
     */
    public static final String TITLE_EXTRA = "title";
    public static final String MESSAGE_EXTRA = "message";

    /**
     * Per-instance notifier; each setContentView overload fires it so that onViewChanged binds the
     * views.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the current one so the registration in init_ lands on it,
        // then restores the previous notifier after super.onCreate; registration must come before
        // setContentView, or onViewChanged would never run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_call_dialog);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; a view of the wrong type only fails at the cast in onViewChanged.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static CallDialogActivity_.IntentBuilder_ intent(Context context) {
        return new CallDialogActivity_.IntentBuilder_(context);
    }

    public static CallDialogActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new CallDialogActivity_.IntentBuilder_(supportFragment);
    }

    public static CallDialogActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new CallDialogActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mTextTitle = ((TextView) hasViews.internalFindViewById(R.id.activity_call_dialog_txt_title));
        mTextMessage = ((TextView) hasViews.internalFindViewById(R.id.activity_call_dialog_txt_message));
        View view_activity_call_dialog_btn_close = hasViews.internalFindViewById(R.id.activity_call_dialog_btn_close);
        // The close button is optional in the layout; without it no listener is set.
        if (view_activity_call_dialog_btn_close!= null) {
            view_activity_call_dialog_btn_close.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CallDialogActivity_.this.buttonClosePressed();
                }

            }
            );
        }
        // afterViews runs only after both text views are looked up, so it can set their text.
        afterViews();
    }

    private void injectExtras_() {
        // With no extras, title and message keep their values; a missing key leaves only that
        // field unchanged.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("title")) {
                title = extras_.getString("title");
            }
            if (extras_.containsKey("message")) {
                message = extras_.getString("message");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reading the extras makes a later setIntent refresh title and message, but the text
        // views are not updated until afterViews runs again.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<CallDialogActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CallDialogActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CallDialogActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), CallDialogActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Picks the launcher in this order: support fragment, platform fragment, activity
            // context, then plain context; the plain-context branch starts without a result, so
            // requestCode is dropped there.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public CallDialogActivity_.IntentBuilder_ title(String title) {
            // Stores the value under the key injectExtras_ reads and returns the builder for
            // chaining.
            return super.extra("title", title);
        }

        public CallDialogActivity_.IntentBuilder_ message(String message) {
            return super.extra("message", message);
        }

    }

}
