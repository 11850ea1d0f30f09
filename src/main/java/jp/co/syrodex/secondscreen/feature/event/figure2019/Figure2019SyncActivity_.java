/*
 * Extends Figure2019SyncActivity to do three jobs: bind its layout views, attach click handlers,
 * and run its screen-state actions on the main thread. onCreate registers this activity as a
 * view-change listener through a temporary notifier, runs the superclass onCreate, restores the
 * previous notifier and then sets the layout. Each setContentView override fires the notifier,
 * which calls onViewChanged. onViewChanged looks up the views, fills the image, button and text
 * lists, attaches click handlers and finally calls afterViews. Each overridden action method wraps
 * its superclass call in a Runnable queued through UiThreadExecutor with zero delay, and
 * IntentBuilder_ builds the Intent that launches this activity from a Context or either kind of
 * fragment.
 */
package jp.co.syrodex.secondscreen.feature.event.figure2019;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.util.ArrayList;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Figure2019SyncActivity_
    extends Figure2019SyncActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered in init_. It is the current notifier only while init_ and
     * the superclass onCreate run; after that, only the setContentView overrides fire it directly.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier installs this activity's notifier and returns the one that was active.
        // Registrations made during init_ and super.onCreate therefore land in
        // onViewChangedNotifier_ instead of in whatever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate so this activity is already a listener if anything
        // during super.onCreate calls setContentView; otherwise onViewChanged would be missed for
        // that layout.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Putting the previous notifier back keeps registrations made after this point out of this
        // activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after the notifier is restored still binds the views, because
        // setContentView fires onViewChangedNotifier_ itself; that leads to onViewChanged and then
        // afterViews once the views exist.
        setContentView(jp.co.syrodex.secondscreen.R.layout._figure_2019_activity);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Lets the notifier's listeners look up views through HasViews. findViewById returns null
        // for an id that is not in the current layout, which is why onViewChanged null-checks
        // every view before using it.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with the notifier that is current at this moment, which onCreate has just set
        // to onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies only after the layout is attached, so the lookups
        // in onViewChanged see the new views. Setting content again repeats the whole binding:
        // fields are reassigned, new lists are built, listeners are re-attached and afterViews
        // runs again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        // Same notification for the form that takes explicit layout params.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Same notification when a view is set directly instead of a layout resource.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Starts the launch path for this activity. The returned builder holds neither fragment, so
     * startForResult launches from the Context itself.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        // Records the platform fragment so a result started through the builder is delivered back
        // to that fragment.
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        // Records the support-library fragment, which startForResult checks first when choosing
        // how to launch.
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These fields are assigned straight from the lookups with no null check, so any id
        // missing from the current layout leaves its field null.
        mSplashView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.activity_figuresync_splash);
        mMainView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.activity_figuresync_main);
        mInitialView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.activity_figuresync_initial);
        mCatchView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.activity_figuresync_sync);
        mHowToView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.activity_figuresync_howto);
        mAlertView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.activity_figuresync_alert);
        mPlayerView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.activity_figuresync_playback);
        mControlView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_footer);
        mControlLiveView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_footer_live);
        // The casts here throw ClassCastException if the layout uses a different widget class for
        // the id; a missing id simply casts null.
        mHowToImageView = ((ImageView) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_image_howto));
        mAlertImageView = ((ImageView) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_image_alert));
        mExoPlayerView = ((SimpleExoPlayerView) hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.activity_figuresync_player));
        mWaitView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.activity_figuresync_wait);
        mFooterCameraView1 = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_footer_camera1);
        mFooterCameraView2 = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_footer_camera2);
        mFooterCameraView3 = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_footer_camera3);
        // Six animation images, three camera buttons and three camera labels are collected in id
        // order. Views absent from the layout are skipped, so a list can be shorter than its id
        // count and later positions shift down; for example, without img_03, img_04 lands at index
        // 2.
        final ArrayList<ImageView> viewArray0 = new ArrayList<ImageView>();
        final ArrayList<ImageButton> viewArray1 = new ArrayList<ImageButton>();
        final ArrayList<TextView> viewArray2 = new ArrayList<TextView>();
        final View figuresyncSyncImg01View = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_sync_img_01);
        final View figuresyncSyncImg02View = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_sync_img_02);
        final View figuresyncSyncImg03View = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_sync_img_03);
        final View figuresyncSyncImg04View = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_sync_img_04);
        final View figuresyncSyncImg05View = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_sync_img_05);
        final View figuresyncSyncImg06View = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_sync_img_06);
        final View figuresyncBtnCamera1View = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_btn_camera_1);
        final View figuresyncBtnCamera2View = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_btn_camera_2);
        final View figuresyncBtnCamera3View = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_btn_camera_3);
        final View figuresyncTxtCamera1View = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_txt_camera_1);
        final View figuresyncTxtCamera2View = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_txt_camera_2);
        final View figuresyncTxtCamera3View = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_txt_camera_3);
        final View figuresyncBtnMainTopView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_btn_main_top);
        final View figuresyncBtnHowtoView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_btn_howto);
        final View figuresyncBtnCloseHowtoView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_btn_close_howto);
        final View figuresyncBtnCloseAlertView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_btn_close_alert);
        final View figuresyncBtnStartView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_btn_start);
        final View figuresyncBtnCancelView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_btn_cancel);
        final View figuresyncBtnFooterResyncView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_btn_footer_resync);
        final View figuresyncBtnFooterTopView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_btn_footer_top);
        final View figuresyncBtnFooterTopLiveView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_btn_footer_live_top);
        final View figuresyncBtnPlayerView = hasViews.internalFindViewById(jp.co.syrodex.secondscreen.R.id.figuresync_btn_player);
        if (figuresyncSyncImg01View!= null) {
            viewArray0 .add(((ImageView) figuresyncSyncImg01View));
        }
        if (figuresyncSyncImg02View!= null) {
            viewArray0 .add(((ImageView) figuresyncSyncImg02View));
        }
        if (figuresyncSyncImg03View!= null) {
            viewArray0 .add(((ImageView) figuresyncSyncImg03View));
        }
        if (figuresyncSyncImg04View!= null) {
            viewArray0 .add(((ImageView) figuresyncSyncImg04View));
        }
        if (figuresyncSyncImg05View!= null) {
            viewArray0 .add(((ImageView) figuresyncSyncImg05View));
        }
        if (figuresyncSyncImg06View!= null) {
            viewArray0 .add(((ImageView) figuresyncSyncImg06View));
        }
        // Each camera button is both collected into the button list and given a listener that
        // passes the pressed ImageButton itself, so onCameraButtonPressed receives which of the
        // three was tapped.
        if (figuresyncBtnCamera1View!= null) {
            viewArray1 .add(((ImageButton) figuresyncBtnCamera1View));
            ((ImageButton) figuresyncBtnCamera1View).setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    Figure2019SyncActivity_.this.onCameraButtonPressed(((ImageButton) view));
                }

            });
        }
        if (figuresyncBtnCamera2View!= null) {
            viewArray1 .add(((ImageButton) figuresyncBtnCamera2View));
            ((ImageButton) figuresyncBtnCamera2View).setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    Figure2019SyncActivity_.this.onCameraButtonPressed(((ImageButton) view));
                }

            });
        }
        if (figuresyncBtnCamera3View!= null) {
            viewArray1 .add(((ImageButton) figuresyncBtnCamera3View));
            ((ImageButton) figuresyncBtnCamera3View).setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    Figure2019SyncActivity_.this.onCameraButtonPressed(((ImageButton) view));
                }

            });
        }
        // Camera labels are only collected; they get no listener.
        if (figuresyncTxtCamera1View!= null) {
            viewArray2 .add(((TextView) figuresyncTxtCamera1View));
        }
        if (figuresyncTxtCamera2View!= null) {
            viewArray2 .add(((TextView) figuresyncTxtCamera2View));
        }
        if (figuresyncTxtCamera3View!= null) {
            viewArray2 .add(((TextView) figuresyncTxtCamera3View));
        }
        // The remaining buttons each map to one handler that takes no argument. These views are
        // looked up only to attach the listener and are not kept in any field.
        if (figuresyncBtnMainTopView!= null) {
            figuresyncBtnMainTopView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    Figure2019SyncActivity_.this.onMainTopButtonPressed();
                }

            });
        }
        if (figuresyncBtnHowtoView!= null) {
            figuresyncBtnHowtoView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    Figure2019SyncActivity_.this.onHowToButtonPressed();
                }

            });
        }
        if (figuresyncBtnCloseHowtoView!= null) {
            figuresyncBtnCloseHowtoView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    Figure2019SyncActivity_.this.onHowToCloseButtonPressed();
                }

            });
        }
        if (figuresyncBtnCloseAlertView!= null) {
            figuresyncBtnCloseAlertView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    Figure2019SyncActivity_.this.onAlertCloseButtonPressed();
                }

            });
        }
        if (figuresyncBtnStartView!= null) {
            figuresyncBtnStartView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    Figure2019SyncActivity_.this.onStartButtonPressed();
                }

            });
        }
        if (figuresyncBtnCancelView!= null) {
            figuresyncBtnCancelView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    Figure2019SyncActivity_.this.onCancelButtonPressed();
                }

            });
        }
        // The resync button calls onResyncButttonPressed, spelled as it stands in the superclass.
        if (figuresyncBtnFooterResyncView!= null) {
            figuresyncBtnFooterResyncView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    Figure2019SyncActivity_.this.onResyncButttonPressed();
                }

            });
        }
        if (figuresyncBtnFooterTopView!= null) {
            figuresyncBtnFooterTopView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    Figure2019SyncActivity_.this.onFooterTopButtonPressed();
                }

            });
        }
        // Both the normal footer's top button and the live footer's top button call the same
        // onFooterTopButtonPressed.
        if (figuresyncBtnFooterTopLiveView!= null) {
            figuresyncBtnFooterTopLiveView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    Figure2019SyncActivity_.this.onFooterTopButtonPressed();
                }

            });
        }
        // A tap on the player button area is reported through onPlayerTouched.
        if (figuresyncBtnPlayerView!= null) {
            figuresyncBtnPlayerView.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    Figure2019SyncActivity_.this.onPlayerTouched();
                }

            });
        }
        // The lists are assigned only after every lookup is done, and afterViews is called last,
        // so it sees every field and list already filled for the current layout.
        mImageAnimation = viewArray0;
        mCameraButtons = viewArray1;
        mCameraTexts = viewArray2;
        afterViews();
    }

    @Override
    protected void toggleFullScreen(final boolean isFullScreen) {
        // Hands the superclass call to UiThreadExecutor with an empty id and zero delay, so it
        // runs on the main thread whichever thread calls this. Because the task is queued and not
        // run inline, this method returns before the screen changes. isFullScreen is final so the
        // Runnable can capture it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.toggleFullScreen(isFullScreen);
            }

        }, 0);
    }

    @Override
    protected void resumeAction() {
        // Like every action override below, this only forwards to the superclass through the
        // main-thread queue. Effects are not visible until the queued task runs, so code that
        // follows a call must not rely on the new screen state.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.resumeAction();
            }

        }, 0);
    }

    @Override
    protected void pauseAction() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.pauseAction();
            }

        }, 0);
    }

    @Override
    protected void showSplashAction() {
        // The splash, initial, how-to and alert screen actions below are queued the same way, so a
        // series of them issued from one thread runs in the order issued.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.showSplashAction();
            }

        }, 0);
    }

    @Override
    protected void showInitialAction() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.showInitialAction();
            }

        }, 0);
    }

    @Override
    protected void showHowToAction() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.showHowToAction();
            }

        }, 0);
    }

    @Override
    protected void closeHowToAction() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.closeHowToAction();
            }

        }, 0);
    }

    @Override
    protected void startSyncAction() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.startSyncAction();
            }

        }, 0);
    }

    @Override
    protected void cancelSyncAction() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.cancelSyncAction();
            }

        }, 0);
    }

    @Override
    protected void showAlertAction() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.showAlertAction();
            }

        }, 0);
    }

    @Override
    protected void closeAlertAction() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.closeAlertAction();
            }

        }, 0);
    }

    @Override
    protected void showWaitAction() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.showWaitAction();
            }

        }, 0);
    }

    @Override
    protected void switchCameraAction(final int angleIndex) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.switchCameraAction(angleIndex);
            }

        }, 0);
    }

    @Override
    protected void showPlayerAction() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.showPlayerAction();
            }

        }, 0);
    }

    @Override
    protected void reSyncAction() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.reSyncAction();
            }

        }, 0);
    }

    @Override
    protected void closePlayerAction() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.closePlayerAction();
            }

        }, 0);
    }

    @Override
    protected void toggleFooterAction() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.toggleFooterAction();
            }

        }, 0);
    }

    @Override
    protected void systemErrorAction() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.systemErrorAction();
            }

        }, 0);
    }

    @Override
    protected void exitAction() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.exitAction();
            }

        }, 0);
    }

    @Override
    protected void toggleImage(final int index) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.toggleImage(index);
            }

        }, 0);
    }

    @Override
    protected void showFooter(final View footerView, final float showHight, final boolean isAnimated, final boolean isResync) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.showFooter(footerView, showHight, isAnimated, isResync);
            }

        }, 0);
    }

    @Override
    protected void hideFooter(final View footerView, final float showHight, final boolean isInstant) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.hideFooter(footerView, showHight, isInstant);
            }

        }, 0);
    }

    @Override
    protected void selectCamera(final int angleIndex) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.selectCamera(angleIndex);
            }

        }, 0);
    }

    @Override
    protected void startPlayback() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.startPlayback();
            }

        }, 0);
    }

    @Override
    protected void stopPlayback() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                Figure2019SyncActivity_.super.stopPlayback();
            }

        }, 0);
    }

    /**
     * Holds at most one fragment: the Context constructor sets neither field, and each fragment
     * constructor sets only its own. startForResult picks how to launch by which of them is set.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, Figure2019SyncActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // getActivity supplies the Context for the Intent. It returns null for a fragment that
            // is not attached, so the builder should be made from an attached fragment.
            super(fragment.getActivity(), Figure2019SyncActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), Figure2019SyncActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support fragment first, then the platform fragment, then an Activity
            // context, so the result returns to whichever of them is present.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // lastOptions carries any options Bundle set on the builder.
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A Context that is not an Activity cannot receive a result, so it falls
                        // back to a plain startActivity and requestCode has no effect.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the builder's context for any follow-up after the launch.
            return new PostActivityStarter(context);
        }

    }

}
