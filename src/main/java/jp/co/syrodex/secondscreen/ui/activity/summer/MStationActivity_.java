/*
 * Subclass of MStationActivity that binds its loading, success, game, result and error views,
 * wires the cancel and retry buttons, and gathers the loading animation frames before calling
 * afterViews. Every screen-state and animation method is overridden to re-dispatch the superclass
 * body on the main thread, so the activity's logic can call them from any thread. The nested
 * builder makes the Intent that starts this class; it carries no extras.
 */
package jp.co.syrodex.secondscreen.ui.activity.summer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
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

public final class MStationActivity_
    extends MStationActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier fired by each setContentView overload to run onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current so init_ registers on it, then restores the
        // previous one; setContentView comes last so the registration is in place when the views
        // are bound.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_mstation);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * This screen reads no extras, so init_ only registers for view binding.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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

    public static MStationActivity_.IntentBuilder_ intent(Context context) {
        return new MStationActivity_.IntentBuilder_(context);
    }

    public static MStationActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new MStationActivity_.IntentBuilder_(supportFragment);
    }

    public static MStationActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new MStationActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Frames are gathered in a local list first and assigned to mLoadingAnimation only after
        // the buttons are wired, just before afterViews.
        final List<ImageView> _mLoadingAnimation = new ArrayList<ImageView>();
        // A lookup returns null when an id is missing from the layout; only the buttons and frames
        // are null-checked below, and the other fields are stored as found.
        mLoadFailedView = hasViews.internalFindViewById(R.id.mstation_load_failed);
        mBtnLoadCancel = ((Button) hasViews.internalFindViewById(R.id.mstation_btn_load_cancel));
        mBtnFailedCancel = ((Button) hasViews.internalFindViewById(R.id.mstation_btn_failed_cancel));
        mLoadingView = hasViews.internalFindViewById(R.id.mstation_loading);
        mLoadSuccessView = hasViews.internalFindViewById(R.id.mstation_load_success);
        mLoadSuccessText = hasViews.internalFindViewById(R.id.mstation_load_success_text);
        mGameDefaultView = hasViews.internalFindViewById(R.id.mstation_game_default);
        mGameSpecialView = hasViews.internalFindViewById(R.id.mstation_game_special);
        mGameSpecialImage01 = ((ImageView) hasViews.internalFindViewById(R.id.mstation_game_special_01));
        mGameSpecialImage02 = ((ImageView) hasViews.internalFindViewById(R.id.mstation_game_special_02));
        mResultView = hasViews.internalFindViewById(R.id.mstation_result);
        mResultWebView = ((WebView) hasViews.internalFindViewById(R.id.mstation_result_webview));
        mSystemErrorView = hasViews.internalFindViewById(R.id.mstation_system_error);
        mSystemErrorWebView = ((WebView) hasViews.internalFindViewById(R.id.mstation_system_error_webview));
        View view_mstation_btn_failed_retry = hasViews.internalFindViewById(R.id.mstation_btn_failed_retry);
        ImageView _mstation_loading_anime_01 = ((ImageView) hasViews.internalFindViewById(R.id.mstation_loading_anime_01));
        ImageView _mstation_loading_anime_02 = ((ImageView) hasViews.internalFindViewById(R.id.mstation_loading_anime_02));
        ImageView _mstation_loading_anime_03 = ((ImageView) hasViews.internalFindViewById(R.id.mstation_loading_anime_03));
        // Frames keep the order 01, 02, 03 and skip any missing one, so with frame 02 absent the
        // list holds two entries and index 1 is the third image.
        if (_mstation_loading_anime_01 != null) {
            _mLoadingAnimation.add(_mstation_loading_anime_01);
        }
        if (_mstation_loading_anime_02 != null) {
            _mLoadingAnimation.add(_mstation_loading_anime_02);
        }
        if (_mstation_loading_anime_03 != null) {
            _mLoadingAnimation.add(_mstation_loading_anime_03);
        }
        // The cancel buttons in the loading view and the failed view both lead to the same
        // buttonCancelPressed.
        if (mBtnLoadCancel!= null) {
            mBtnLoadCancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // The click calls the superclass handler directly on the click thread, with no
                    // posting.
                    MStationActivity_.this.buttonCancelPressed();
                }

            }
            );
        }
        if (mBtnFailedCancel!= null) {
            mBtnFailedCancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MStationActivity_.this.buttonCancelPressed();
                }

            }
            );
        }
        // The retry button is bound only for its click; it is not kept in a field.
        if (view_mstation_btn_failed_retry!= null) {
            view_mstation_btn_failed_retry.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MStationActivity_.this.buttonRetryPressed();
                }

            }
            );
        }
        mLoadingAnimation = _mLoadingAnimation;
        // afterViews sees every field and the frame list already set.
        afterViews();
    }

    @Override
    protected void showSyncSuccess() {
        // Posts the superclass body to the main thread with no delay; the caller returns at once
        // and the state change happens later, so calls made in sequence are applied in the order
        // they were posted.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MStationActivity_.super.showSyncSuccess();
            }

        }
        , 0L);
    }

    @Override
    protected void showGame() {
        // Each show method below follows this pattern; calling one from the main thread still
        // defers it until the current message finishes.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MStationActivity_.super.showGame();
            }

        }
        , 0L);
    }

    @Override
    protected void showResult() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MStationActivity_.super.showResult();
            }

        }
        , 0L);
    }

    @Override
    protected void showSystemError() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MStationActivity_.super.showSystemError();
            }

        }
        , 0L);
    }

    @Override
    protected void showLoadFailed() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MStationActivity_.super.showLoadFailed();
            }

        }
        , 0L);
    }

    @Override
    protected void setLoadingAnimationFrame(final int frame) {
        // frame is captured as final, so the posted task uses the value from this call even if the
        // caller moves on to the next frame before the task runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MStationActivity_.super.setLoadingAnimationFrame(frame);
            }

        }
        , 0L);
    }

    @Override
    protected void fadeIn(final View view, final long duration) {
        // view and duration are captured at call time; the fade starts only when the main thread
        // reaches the task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MStationActivity_.super.fadeIn(view, duration);
            }

        }
        , 0L);
    }

    @Override
    protected void fadeOut(final View view, final long duration) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MStationActivity_.super.fadeOut(view, duration);
            }

        }
        , 0L);
    }

    @Override
    protected void dissolve(final View viewFrom, final long durationFrom, final View viewTo, final long durationTo) {
        // All four arguments are captured together, so both halves of the dissolve run in one
        // main-thread task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MStationActivity_.super.dissolve(viewFrom, durationFrom, viewTo, durationTo);
            }

        }
        , 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<MStationActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MStationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // getActivity() is read at construction, so an unattached fragment leaves the builder
            // with a null context.
            super(fragment.getActivity(), MStationActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MStationActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order: support fragment, then platform fragment, then an activity context for
            // a result, else a plain start that ignores the request code.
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
            // Returns a helper tied to the launching context, used for follow-up such as
            // transition animations.
            return new PostActivityStarter(context);
        }

    }

}
