/*
 * Subclass that carries out what the annotations on LinkageAudioCatchActivity declare. It reads
 * the next and prev extras, binds the animation images and the cancel button once a layout is set,
 * and moves each @UiThread method onto the main thread. In onCreate it registers with its own
 * view-change notifier, so that the setContentView call at the end fires onViewChanged; that fills
 * mImageAnimation and calls afterViews, so catching starts only after the views exist.
 * IntentBuilder_ launches the screen with typed setters for the two extras.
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
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LinkageAudioCatchActivity_
    extends LinkageAudioCatchActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Intent keys matching the ones injectExtras_ and IntentBuilder_ use.
     */
    public static final String NEXT_EXTRA = "next";
    public static final String PREV_EXTRA = "prev";

    /**
     * Receives this activity's view-change notifications; onViewChanged is the only listener that
     * init_ registers.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this activity's notifier while init_ and super.onCreate run, so the
        // registration in init_ lands on it, then restores the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers notifyViewChanged, then onViewChanged, then afterViews, so
        // startCatch is the last step of onCreate.
        setContentView(R.layout.activity_linkage_audio_catch);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Extras are read before super.onCreate, so next and prev are set before views bind.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Each setContentView overload notifies, so any later call binds views and runs afterViews
        // again.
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

    /**
     * Factory methods; the fragment forms let startForResult deliver the result to that fragment.
     */
    public static LinkageAudioCatchActivity_.IntentBuilder_ intent(Context context) {
        return new LinkageAudioCatchActivity_.IntentBuilder_(context);
    }

    public static LinkageAudioCatchActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new LinkageAudioCatchActivity_.IntentBuilder_(supportFragment);
    }

    public static LinkageAudioCatchActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new LinkageAudioCatchActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Image ids missing from the layout are skipped, so the list can hold fewer than six
        // frames and the animation cycles over those present.
        final List<ImageView> _mImageAnimation = new ArrayList<ImageView>();
        ImageView _activity_linkage_audio_catch_img_01 = ((ImageView) hasViews.internalFindViewById(R.id.activity_linkage_audio_catch_img_01));
        ImageView _activity_linkage_audio_catch_img_02 = ((ImageView) hasViews.internalFindViewById(R.id.activity_linkage_audio_catch_img_02));
        ImageView _activity_linkage_audio_catch_img_03 = ((ImageView) hasViews.internalFindViewById(R.id.activity_linkage_audio_catch_img_03));
        ImageView _activity_linkage_audio_catch_img_04 = ((ImageView) hasViews.internalFindViewById(R.id.activity_linkage_audio_catch_img_04));
        ImageView _activity_linkage_audio_catch_img_05 = ((ImageView) hasViews.internalFindViewById(R.id.activity_linkage_audio_catch_img_05));
        ImageView _activity_linkage_audio_catch_img_06 = ((ImageView) hasViews.internalFindViewById(R.id.activity_linkage_audio_catch_img_06));
        View view_activity_linkage_audio_catch_btn_cancel = hasViews.internalFindViewById(R.id.activity_linkage_audio_catch_btn_cancel);
        if (_activity_linkage_audio_catch_img_01 != null) {
            _mImageAnimation.add(_activity_linkage_audio_catch_img_01);
        }
        if (_activity_linkage_audio_catch_img_02 != null) {
            _mImageAnimation.add(_activity_linkage_audio_catch_img_02);
        }
        if (_activity_linkage_audio_catch_img_03 != null) {
            _mImageAnimation.add(_activity_linkage_audio_catch_img_03);
        }
        if (_activity_linkage_audio_catch_img_04 != null) {
            _mImageAnimation.add(_activity_linkage_audio_catch_img_04);
        }
        if (_activity_linkage_audio_catch_img_05 != null) {
            _mImageAnimation.add(_activity_linkage_audio_catch_img_05);
        }
        if (_activity_linkage_audio_catch_img_06 != null) {
            _mImageAnimation.add(_activity_linkage_audio_catch_img_06);
        }
        if (view_activity_linkage_audio_catch_btn_cancel!= null) {
            // The cancel button routes to buttonCancelPressed.
            view_activity_linkage_audio_catch_btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinkageAudioCatchActivity_.this.buttonCancelPressed();
                }
            });
        }
        // The list is assigned before afterViews so that startAnimation sees it.
        mImageAnimation = _mImageAnimation;
        afterViews();
    }

    /**
     * Only keys that are present overwrite the fields; an intent without them leaves the earlier
     * values.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("next")) {
                next = extras_.getString("next");
            }
            if (extras_.containsKey("prev")) {
                prev = extras_.getString("prev");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // onNewIntent calls setIntent, so a new intent refreshes next and prev here.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    protected void startCatch() {
        // Hands the base method to UiThreadExecutor, to be run on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LinkageAudioCatchActivity_.super.startCatch();
            }
        }, 0L);
    }

    @Override
    protected void stopCatch() {
        // SDK callbacks and Bolts continuations call stopCatch from whatever thread they arrive
        // on; this reroutes it to the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LinkageAudioCatchActivity_.super.stopCatch();
            }
        }, 0L);
    }

    @Override
    protected void startAnimation() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LinkageAudioCatchActivity_.super.startAnimation();
            }
        }, 0L);
    }

    @Override
    protected void toggleImage(final ImageView v, final int visibility) {
        // Called from the Timer thread for each frame; v and visibility are final so the Runnable
        // can capture them.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LinkageAudioCatchActivity_.super.toggleImage(v, visibility);
            }
        }, 0L);
    }

    @Override
    protected void stopAnimation() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LinkageAudioCatchActivity_.super.stopAnimation();
            }
        }, 0L);
    }

    @Override
    protected void startQuery() {
        // Called from onServiceConnected, which may arrive off the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LinkageAudioCatchActivity_.super.startQuery();
            }
        }, 0L);
    }

    /**
     * Builds an Intent aimed at LinkageAudioCatchActivity_ and starts it from a context or a
     * fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<LinkageAudioCatchActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, LinkageAudioCatchActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the context.
            super(fragment.getActivity(), LinkageAudioCatchActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), LinkageAudioCatchActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Chooses the starter in this order: support fragment, then platform fragment, then
            // Activity context. A non-Activity context falls back to a plain startActivity, which
            // returns no result.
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

        /**
         * Stored under "next", the key injectExtras_ reads.
         */
        public LinkageAudioCatchActivity_.IntentBuilder_ next(String next) {
            return super.extra("next", next);
        }

        /**
         * Stored under "prev", the key injectExtras_ reads.
         */
        public LinkageAudioCatchActivity_.IntentBuilder_ prev(String prev) {
            return super.extra("prev", prev);
        }

    }

}
