/*
 * Extends FigureSyncActivity with AndroidAnnotations plumbing. onCreate registers the activity
 * with its own OnViewChangedNotifier, and setting the layout then fires onViewChanged.
 * onViewChanged looks up the screen's views, collects the sync images into mImageAnimation, wires
 * nine buttons to the base class handlers and finally calls afterViews. Each overridden action,
 * playback, footer and image method hands the base implementation to UiThreadExecutor with zero
 * delay, so that work runs on the main thread after the call returns. The nested IntentBuilder_
 * builds an Intent for this class and starts it from a context or a fragment.
 */
package jp.co.syrodex.secondscreen.ui.activity.events.figure;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.util.ArrayList;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FigureSyncActivity_
    extends FigureSyncActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance: init_ registers the activity on it, and every setContentView
     * overload fires it, so the views are bound again after each layout change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes onViewChangedNotifier_ the static current notifier so that the registration inside
        // init_ attaches to it. The previous notifier is restored once super.onCreate returns, so
        // an enclosing notifier is not lost.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate, so the view fields are still null while the
        // base onCreate runs. This call triggers onViewChanged and, through it, afterViews.
        setContentView(R.layout.activity_figuresync);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: T comes from the caller's assignment, so a view of the wrong class fails
        // with ClassCastException at that assignment, not here.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on whichever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_. Called from anywhere else, it would attach to a different
        // notifier.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies after the base call, so the new hierarchy exists when
        // onViewChanged looks views up. Calling any overload again rebinds every field and runs
        // afterViews again.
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
     * Each overload returns a builder bound to the given context or fragment. The fragment
     * overloads let a result be delivered back to that fragment.
     */
    public static FigureSyncActivity_.IntentBuilder_ intent(Context context) {
        return new FigureSyncActivity_.IntentBuilder_(context);
    }

    public static FigureSyncActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new FigureSyncActivity_.IntentBuilder_(fragment);
    }

    public static FigureSyncActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new FigureSyncActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {

        // A lookup returns null when the id is absent from the current layout. These fields are
        // assigned as found, with no null check.
        mSplashView = hasViews.internalFindViewById(R.id.activity_figuresync_splash);
        mMainView = hasViews.internalFindViewById(R.id.activity_figuresync_main);
        mInitialView = hasViews.internalFindViewById(R.id.activity_figuresync_initial);
        mCatchView = hasViews.internalFindViewById(R.id.activity_figuresync_sync);
        mHowToView = hasViews.internalFindViewById(R.id.activity_figuresync_howto);
        mAlertView = hasViews.internalFindViewById(R.id.activity_figuresync_alert);
        mPlayerView = hasViews.internalFindViewById(R.id.activity_figuresync_playback);
        mControlView = hasViews.internalFindViewById(R.id.figuresync_footer);

        mHowToImageView = hasViews.internalFindViewById(R.id.figuresync_image_howto);
        mAlertImageView = hasViews.internalFindViewById(R.id.figuresync_image_alert);
        mExoPlayerView = hasViews.internalFindViewById(R.id.activity_figuresync_player);

        // Filled in id order 01 to 06, skipping images that were not found, so the list holds
        // between zero and six views. If only img_03 were absent, image4 would sit at index 2.
        ArrayList<ImageView> syncImg = new ArrayList<ImageView>();
        ImageView image1 = (ImageView)hasViews.internalFindViewById(R.id.figuresync_sync_img_01);
        ImageView image2 = (ImageView)hasViews.internalFindViewById(R.id.figuresync_sync_img_02);
        ImageView image3 = (ImageView)hasViews.internalFindViewById(R.id.figuresync_sync_img_03);
        ImageView image4 = (ImageView)hasViews.internalFindViewById(R.id.figuresync_sync_img_04);
        ImageView image5 = (ImageView)hasViews.internalFindViewById(R.id.figuresync_sync_img_05);
        ImageView image6 = (ImageView)hasViews.internalFindViewById(R.id.figuresync_sync_img_06);

        View mainTopBtn = hasViews.internalFindViewById(R.id.figuresync_btn_main_top);
        View showHowtoBtn = hasViews.internalFindViewById(R.id.figuresync_btn_howto);
        View closeHowtoBtn = hasViews.internalFindViewById(R.id.figuresync_btn_close_howto);
        View closeAlertBtn = hasViews.internalFindViewById(R.id.figuresync_btn_close_alert);
        View startSyncBtn = hasViews.internalFindViewById(R.id.figuresync_btn_start);
        View cancelSyncBtn = hasViews.internalFindViewById(R.id.figuresync_btn_cancel);
        View reSyncBtn = hasViews.internalFindViewById(R.id.figuresync_btn_footer_resync);
        View footerTopBtn = hasViews.internalFindViewById(R.id.figuresync_btn_footer_top);
        View playerBtn = hasViews.internalFindViewById(R.id.figuresync_btn_player);

        if (image1 != null) {
            syncImg.add(image1);
        }
        if (image2 != null) {
            syncImg.add(image2);
        }
        if (image3 != null) {
            syncImg.add(image3);
        }
        if (image4 != null) {
            syncImg.add(image4);
        }
        if (image5 != null) {
            syncImg.add(image5);
        }
        if (image6 != null) {
            syncImg.add(image6);
        }

        // Each listener is attached only when its button exists in the layout. It delegates
        // straight to the matching handler in FigureSyncActivity.
        if (mainTopBtn!= null) {
            mainTopBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FigureSyncActivity_.this.onMainTopButtonPressed();
                }
            });
        }
        if (showHowtoBtn!= null) {
            showHowtoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FigureSyncActivity_.this.onHowToButtonPressed();
                }
            });
        }
        if (closeHowtoBtn!= null) {
            closeHowtoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FigureSyncActivity_.this.onHowToCloseButtonPressed();
                }
            });
        }
        if (closeAlertBtn!= null) {
            closeAlertBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FigureSyncActivity_.this.onAlertCloseButtonPressed();
                }
            });
        }
        if (startSyncBtn!= null) {
            startSyncBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FigureSyncActivity_.this.onStartButtonPressed();
                }
            });
        }
        if (cancelSyncBtn!= null) {
            cancelSyncBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FigureSyncActivity_.this.onCancelButtonPressed();
                }
            });
        }
        if (reSyncBtn!= null) {
            reSyncBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FigureSyncActivity_.this.onResyncButttonPressed();
                }
            });
        }
        if (footerTopBtn!= null) {
            footerTopBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FigureSyncActivity_.this.onFooterTopButtonPressed();
                }
            });
        }
        if (playerBtn!= null) {
            playerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FigureSyncActivity_.this.onPlayerTouched();
                }
            });
        }

        // A new list replaces the field on every view change, so a list taken from an earlier
        // change no longer matches the current layout.
        mImageAnimation = syncImg;

        // Called last, once every view field, the image list and all click listeners are in place,
        // so afterViews can rely on all of them.
        FigureSyncActivity_.this.afterViews();
    }

    @Override
    protected void resumeAction() {
        // Queues the base resumeAction on the UI thread with zero delay. This method returns at
        // once, and any state the base code changes is not yet updated when it does.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.resumeAction();
            }

        }
        , 0);
    }

    @Override
    protected void pauseAction() {
        // Deferred the same way as resumeAction. Tasks go into one main-thread queue in call
        // order, so a pause requested after a resume runs after it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.pauseAction();
            }

        }
        , 0);
    }

    @Override
    protected void showSplashAction() {
        // Showing the splash is deferred to the UI thread, so it is safe to request from a
        // background callback.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.showSplashAction();
            }

        }
        , 0);
    }

    @Override
    protected void showInitialAction() {
        // Deferred like the other screen switches, so switches requested in sequence are applied
        // in that order.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.showInitialAction();
            }

        }
        , 0);
    }

    @Override
    protected void showHowToAction() {
        // Queued on the UI thread; the how-to view changes only when the task runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.showHowToAction();
            }

        }
        , 0);
    }

    @Override
    protected void closeHowToAction() {
        // Queued like showHowToAction, so a close requested after a show is applied after it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.closeHowToAction();
            }

        }
        , 0);
    }

    @Override
    protected void startSyncAction() {
        // The base sync start runs later on the UI thread, not inside this call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.startSyncAction();
            }

        }
        , 0);
    }

    @Override
    protected void cancelSyncAction() {
        // Queued behind any earlier startSyncAction, so a cancel issued right after a start does
        // not overtake it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.cancelSyncAction();
            }

        }
        , 0);
    }

    @Override
    protected void showAlertAction() {
        // Deferred to the UI thread so an alert can be raised from a non-UI callback.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.showAlertAction();
            }

        }
        , 0);
    }

    @Override
    protected void closeAlertAction() {
        // Applied in queue order relative to showAlertAction.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.closeAlertAction();
            }

        }
        , 0);
    }

    @Override
    protected void showPlayerAction() {
        // Switching to the player view happens when the queued task runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.showPlayerAction();
            }

        }
        , 0);
    }

    @Override
    protected void reSyncAction() {
        // The base re-sync logic runs later on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.reSyncAction();
            }

        }
        , 0);
    }

    @Override
    protected void closePlayerAction() {
        // Queued in call order with showPlayerAction and the playback methods.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.closePlayerAction();
            }

        }
        , 0);
    }

    @Override
    protected void toggleFooterAction() {
        // Each call queues one toggle, so two quick calls run the base toggle twice in order.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.toggleFooterAction();
            }

        }
        , 0);
    }

    @Override
    protected void systemErrorAction() {
        // Error handling in the base class is deferred to the UI thread, so it may be triggered
        // from any thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.systemErrorAction();
            }

        }
        , 0);
    }

    @Override
    protected void exitAction() {
        // The base exit logic runs after this method returns, on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.exitAction();
            }

        }
        , 0);
    }

    @Override
    protected void toggleImage(final ImageView view, final int currentImg) {
        // view and currentImg are final so the posted Runnable uses the values passed at the time
        // of the call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.toggleImage(view, currentImg);
            }

        }
        , 0);
    }

    @Override
    protected void showFooter(final boolean isFocusExoplayer, final boolean isFullScreenMovie) {
        // Both flags are captured at call time and passed unchanged to the base showFooter when
        // the task runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.showFooter(isFocusExoplayer, isFullScreenMovie);
            }

        }
        , 0);
    }

    @Override
    protected void hideFooter(final boolean isFullScreenMovie) {
        // The flag is captured at call time; the footer is hidden only when the queued task runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.hideFooter(isFullScreenMovie);
            }

        }
        , 0);
    }

    @Override
    protected void startPlayback(final String videoURL, final double seek) {
        // videoURL and seek are captured now, but playback starts only when the queued task runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.startPlayback(videoURL, seek);
            }

        }
        , 0);
    }

    @Override
    protected void stopPlayback() {
        // Queued like startPlayback, so a stop issued right after a start runs after that start.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FigureSyncActivity_.super.stopPlayback();
            }

        }
        , 0);
    }

    /**
     * Builds an Intent targeting FigureSyncActivity_ and remembers which fragment, if any, should
     * launch it so that the result returns to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<FigureSyncActivity_.IntentBuilder_>
    {

        /**
         * At most one of these two fields is set, depending on the constructor used; both stay
         * null for the context constructor.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, FigureSyncActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity serves as the context for the Intent.
            super(fragment.getActivity(), FigureSyncActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), FigureSyncActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Chooses the launcher in priority order: the support fragment, then the framework
            // fragment, then the context if it is an Activity. Any other context falls back to
            // startActivity, which takes no request code, so no result comes back.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat
                            .startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned for every path, wrapping the builder's context rather than the fragment.
            return new PostActivityStarter(context);
        }

    }

}
