/*
 * Runs a second-screen flow that loads a JSON config and two images, fades in a main screen, and
 * on request listens for audio sync before playing a matching video stream. When AudioSyncManager
 * reports a sync, didSync builds a stream URL and hands it to FigureSyncPlayer. The player's
 * callbacks then switch between the player, alert and initial screens. mState records which screen
 * is active; pause handling and the failure and stop callbacks check it before acting. Timers fire
 * on background threads, so their view changes go through @UiThread methods or view posts.
 */
package jp.co.syrodex.secondscreen.ui.activity.events.figure;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.manager.network.ResourceManager;
import jp.co.syrodex.secondscreen.manager.tv.AudioSyncManager;
import jp.co.syrodex.secondscreen.util.LogUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.ViewsById;

@EActivity(R.layout.activity_figuresync)
public class FigureSyncActivity extends Activity implements AudioSyncManager.Callbacks, FigureSyncPlayer.FigureSyncPlayerListener {

	/**
	 * Milliseconds between sync-animation frames; with six images one full cycle takes 6 × 150 =
	 * 900 ms.
	 */
	private final static int SYNC_ANIMATION_INTERVAL = 150;

	/**
	 * Screen state set by the action methods and read by pauseAction, finish, playerFailed,
	 * playerDidStop and syncFailed.
	 */
	private enum ViewState {
		UNKNOWN,
		NOT_INITIALIZED,
		SPLASH,
		MAIN,
		HOW_TO,
		SYNCING,
		PLAYING,
		SYNC_FAILED,
		RESYNCING,
		TERMINATING,
		ERROR
	}

	private ViewState mState = ViewState.UNKNOWN;

	@ViewById(R.id.activity_figuresync_splash) View mSplashView;
	@ViewById(R.id.activity_figuresync_main) View mMainView;
	@ViewById(R.id.activity_figuresync_initial) View mInitialView;
	@ViewById(R.id.activity_figuresync_howto) View mHowToView;
	@ViewById(R.id.activity_figuresync_sync) View mCatchView;
	@ViewById(R.id.activity_figuresync_alert) View mAlertView;
	@ViewById(R.id.activity_figuresync_playback) View mPlayerView;

	@ViewById(R.id.figuresync_image_howto) ImageView mHowToImageView;
	@ViewById(R.id.figuresync_image_alert) ImageView mAlertImageView;

	/**
	 * Frames of the sync indicator; startAnimation shows exactly one of them at a time, chosen by
	 * index.
	 */
	@ViewsById({R.id.figuresync_sync_img_01,
			R.id.figuresync_sync_img_02,
			R.id.figuresync_sync_img_03,
			R.id.figuresync_sync_img_04,
			R.id.figuresync_sync_img_05,
			R.id.figuresync_sync_img_06}) List<ImageView> mImageAnimation;
	/**
	 * Index of the frame the next timer tick shows; it wraps to 0 after the last image.
	 */
	private int mSyncAnimationFrame;
	private Timer mSyncAnimationTimer;

	@ViewById(R.id.activity_figuresync_player) SimpleExoPlayerView mExoPlayerView;
	@ViewById(R.id.figuresync_footer) View mControlView;
	/**
	 * Current auto-hide timer; showFooter compares against it by identity so that an outdated
	 * timer does nothing.
	 */
	private Timer mFooterAnimationTimer;
	/**
	 * Footer Y read in setup after views are bound; used as the translationY target when showing
	 * and as the base of the hide offset.
	 */
	private float mDefaultFooterPosition;

	private FigureSyncData mData;
	private AudioSyncManager mSyncManager;
	private FigureSyncPlayer mPlayer;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mState = ViewState.NOT_INITIALIZED;
	}

	@AfterViews
	protected void afterViews() {
		// setup reads mControlView, so it must run after views are bound rather than in onCreate.
		setup();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumeAction();
	}

	@Override
	public void onPause() {
		pauseAction();
		super.onPause();
	}

	@Override
	public void finish() {
		// When finish comes from elsewhere, exitAction marks the state TERMINATING; the check
		// stops exitAction's own finish call from running it again.
		if (mState != ViewState.TERMINATING) {
			exitAction();
		}
		super.finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Back is swallowed, so the activity is left only through the top buttons or exitAction.
	 */
	@Override
	public void onBackPressed() {
	}

	@Click(R.id.figuresync_header_top_button)
	protected void onMainTopButtonPressed() {
		exitAction();
	}

	@Click(R.id.figuresync_button_how_to)
	protected void onHowToButtonPressed() {
		showHowToAction();
	}

	@Click(R.id.figuresync_button_how_to_close)
	protected void onHowToCloseButtonPressed() {
		closeHowToAction();
	}

	@Click(R.id.figuresync_alert_close_button)
	protected void onAlertCloseButtonPressed() {
		closeAlertAction();
	}

	@Click(R.id.figuresync_button_start)
	protected void onStartButtonPressed() {
		startSyncAction();
	}

	@Click(R.id.figuresync_catching_cancel_button)
	protected void onCancelButtonPressed() {
		cancelSyncAction();
	}

	@Click(R.id.figuresync_button_resync)
	protected void onResyncButttonPressed() {
		reSyncAction();
	}

	@Click(R.id.figuresync_video_top_button)
	protected void onFooterTopButtonPressed() {
		closePlayerAction();
	}

	@Click(R.id.figuresync_player_touch)
	protected void onPlayerTouched() {
		toggleFooterAction();
	}

	@UiThread
	protected void resumeAction() {
		LogUtil.d("IN");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@UiThread
	protected void pauseAction() {
		LogUtil.d("IN");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Leaving the foreground ends sync or playback so the activity resumes on the initial
		// screen; SYNCING and RESYNCING are treated alike.
		switch (mState) {
		case SYNCING:
			cancelSyncAction();
			break;
		case RESYNCING:
			cancelSyncAction();
			break;
		case PLAYING:
			closePlayerAction();
			break;
		default:
			break;
		}
	}

	@UiThread
	protected void showSplashAction() {
		LogUtil.d("IN");
		mState = ViewState.SPLASH;

		// Fades the main view in over 1000 ms, then moves to the initial screen when the fade
		// ends.
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(1000);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}

			@Override public void onAnimationEnd(Animation animation) {
				showInitialAction();
			}
		});
		mMainView.startAnimation(animation);
		mMainView.setVisibility(View.VISIBLE);
	}

	@UiThread
	protected void showInitialAction() {
		LogUtil.d("IN");
		// Common return path from how-to, alert, cancel, player close and player stop; it resets
		// every overlay and clears any HUD.
		stopAnimation();
		ContextManager.dismissHUD(this);
		mAlertView.setVisibility(View.GONE);
		mHowToView.setVisibility(View.GONE);
		mCatchView.setVisibility(View.GONE);
		mPlayerView.setVisibility(View.GONE);
		mInitialView.setVisibility(View.VISIBLE);
		mMainView.setVisibility(View.VISIBLE);
		mState = ViewState.MAIN;
	}

	@UiThread
	protected void showHowToAction() {
		LogUtil.d("IN");
		mHowToView.setVisibility(View.VISIBLE);
		mState = ViewState.HOW_TO;
	}

	@UiThread
	protected void closeHowToAction() {
		LogUtil.d("IN");
		showInitialAction();
	}

	@UiThread
	protected void startSyncAction() {
		LogUtil.d("IN");
		// The indicator starts before startSync so it is running while audio is captured.
		startAnimation();
		mInitialView.setVisibility(View.GONE);
		mCatchView.setVisibility(View.VISIBLE);
		mState = ViewState.SYNCING;
		startSync();
	}

	@UiThread
	protected void cancelSyncAction() {
		LogUtil.d("IN");
		// The UI resets first; sync and any playback are then stopped, so this serves both the
		// first sync and a resync.
		showInitialAction();
		stopSync();
		stopPlayback();
	}

	@UiThread
	protected void showAlertAction() {
		LogUtil.d("IN");
		// The initial view stays under the alert. Setting SYNC_FAILED makes later playerFailed or
		// syncFailed calls ignored.
		stopAnimation();
		ContextManager.dismissHUD(this);
		mPlayerView.setVisibility(View.GONE);
		mCatchView.setVisibility(View.GONE);
		mInitialView.setVisibility(View.VISIBLE);
		mAlertView.setVisibility(View.VISIBLE);
		mState = ViewState.SYNC_FAILED;
	}

	@UiThread
	protected void closeAlertAction() {
		LogUtil.d("IN");
		showInitialAction();
	}

	@UiThread
	protected void showPlayerAction() {
		LogUtil.d("IN");
		// Also dismisses the HUD shown by reSyncAction.
		stopAnimation();
		ContextManager.dismissHUD(this);
		mCatchView.setVisibility(View.GONE);
		mPlayerView.setVisibility(View.VISIBLE);
		mState = ViewState.PLAYING;
	}

	@UiThread
	protected void reSyncAction() {
		LogUtil.d("IN");
		// The player screen stays visible behind the HUD. On success didSync restarts playback and
		// playerReady dismisses the HUD; on failure the alert appears.
		ContextManager.showHUD(this, "再同期中");
		stopPlayback();
		mState = ViewState.RESYNCING;
		startSync();
	}

	@UiThread
	protected void closePlayerAction() {
		LogUtil.d("IN");
		stopPlayback();
		showInitialAction();
	}

	@UiThread
	protected void toggleFooterAction() {
		LogUtil.d("IN");
		// Showing through a tap always arms the five-second auto-hide.
		toggleFooter(true, true);
	}

	@UiThread
	protected void systemErrorAction() {
		LogUtil.d("ERROR!!!");
	}

	protected void networkErrorAction() {
	}

	@UiThread
	protected void exitAction() {
		LogUtil.d("IN");
		mState = ViewState.TERMINATING;
		finish();
	}

	void setup() {
		// Both take this activity as their callback target.
		mSyncManager = new AudioSyncManager(this);
		mPlayer = new FigureSyncPlayer(this, this);

		mDefaultFooterPosition = mControlView.getY();
		getData();
	}

	protected void getData() {
		LogUtil.d("IN");
		// Without network the activity exits at once and nothing is loaded.
		if (!NetworkManager.checkReachable(this)) {
			exitAction();
			return;
		}

		// No executor is given, so view work inside is routed through @UiThread methods or the
		// UI-thread continuations below.
		ResourceManager.getJson("tmc/config/figure_data.json").continueWith(new Continuation<Map<String, Object>, Void>() {
			@Override
			public Void then(Task<Map<String, Object>> task) throws Exception {
				// Only a completed, non-faulted, non-null result builds mData. Anything else goes
				// to systemErrorAction, which only logs, so the screen is left unchanged.
				if (task.isCompleted() && !task.isFaulted() && task.getResult() != null) {
					mData = new FigureSyncData(new HashMap<>(task.getResult()));
					if (mData.hasError()) {
						systemErrorAction();
						return null;
					}

					ResourceManager.getImage(mData.getHowToImagePath()).continueWith(new Continuation<byte[], Void>() {
						@Override
						public Void then(Task<byte[]> task) throws Exception {
							// A faulted task also counts as completed; its result is then null, so
							// the image is left unset.
							if (!task.isCompleted()) {
								LogUtil.e(task.getError());
								return null;
							}

							byte[] bytes = task.getResult();
							LogUtil.d(bytes + "");
							if (bytes != null) {
								// Bytes that cannot be decoded give a null bitmap, which leaves
								// the view empty.
								Bitmap imageData = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
								mHowToImageView.setImageBitmap(imageData);
							}
							return null;
						}
					}, Task.UI_THREAD_EXECUTOR);

					ResourceManager.getImage(mData.getFailedImagePath()).continueWith(new Continuation<byte[], Void>() {
						@Override
						public Void then(Task<byte[]> task) throws Exception {
							if (!task.isCompleted()) {
								LogUtil.e(task.getError());
								return null;
							}

							byte[] bytes = task.getResult();
							LogUtil.d(bytes + "");
							if (bytes != null) {
								Bitmap imageData = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
								mAlertImageView.setImageBitmap(imageData);
							}
							return null;
						}
					}, Task.UI_THREAD_EXECUTOR);

					// The splash starts 500 ms after the config is parsed, whether or not the
					// images have arrived; the timer cancels itself after its single run.
					final Timer splashTimer = new Timer();
					splashTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							showSplashAction();
							splashTimer.cancel();
						}
					}, 500);
					return null;
				}
				systemErrorAction();
				return null;
			}
		});
	}

	/**
	 * Cancelling any running timer first ensures only one drives the frames.
	 */
	protected void startAnimation() {
		stopAnimation();
		mSyncAnimationFrame = 0;
		mSyncAnimationTimer = new Timer();
		mSyncAnimationTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread; toggleImage is @UiThread, so the visibility changes
				// are posted. For example, frame 2 makes image 03 visible and hides the other
				// five.
				for(int i = 0; i < mImageAnimation.size(); i++) {
					toggleImage(mImageAnimation.get(i), mSyncAnimationFrame == i ? View.VISIBLE : View.GONE);
				}
				// Advances the frame, wrapping from 5 back to 0 with six images.
				mSyncAnimationFrame = mSyncAnimationFrame != mImageAnimation.size() - 1 ? mSyncAnimationFrame + 1 : 0;
			}
		}, 0, SYNC_ANIMATION_INTERVAL);
	}

	@UiThread
	protected void toggleImage(ImageView imageView, int visibility) {
		imageView.setVisibility(visibility);
	}

	protected void stopAnimation() {
		if (mSyncAnimationTimer != null) {
			// Cancel stops future ticks; toggleImage calls already posted may still apply.
			mSyncAnimationTimer.cancel();
			mSyncAnimationTimer = null;
		}
	}

	protected void toggleFooter(boolean animate, boolean autoHide) {
		// hideFooter sets GONE only when its animation ends, so a tap during the slide-out still
		// counts as visible.
		if (mControlView.getVisibility() == View.VISIBLE) {
			hideFooter(animate);
		}
		else {
			showFooter(animate, true);
		}
	}

	@UiThread
	protected void showFooter(boolean animated, boolean autoHide) {
		// 500 ms when animated; playerReady passes false, so the first show is instant.
		final long duration = animated ? 500 : 0;
		if (mControlView.getVisibility() == View.GONE) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mControlView.animate().translationY(mDefaultFooterPosition).setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
							// Visibility is set as the slide starts, so the footer is seen moving
							// in.
							mControlView.setVisibility(View.VISIBLE);
						}
						@Override public void onAnimationCancel(Animator animation) {}
						@Override public void onAnimationEnd(Animator animation) {}
						@Override public void onAnimationRepeat(Animator animation) {}
					}).start();
				}
			}, 0);
		}
		if (autoHide) {
			// Each show restarts the 5000 ms countdown by replacing the previous timer.
			if (mFooterAnimationTimer != null) {
				mFooterAnimationTimer.cancel();
			}
			final Timer footerTimer = new Timer();
			mFooterAnimationTimer = footerTimer;
			mFooterAnimationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Ends the timer's thread after its single run.
					footerTimer.cancel();
					mControlView.post(new Runnable() {
						@Override
						public void run() {
							// If a newer showFooter replaced the timer after this one fired, this
							// stale run does nothing. For example, a run from a show at 0 s is
							// skipped when another show happened at 4.9 s.
							if (mFooterAnimationTimer == footerTimer) {
								hideFooter(true);
								mFooterAnimationTimer = null;
							}
						}
					});
				}
			}, 5000);
		}
	}

	@UiThread
	protected void hideFooter(boolean animated) {
		final long duration = animated ? 500 : 0;
		if (mControlView.getVisibility() == View.VISIBLE) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Slides the footer down by its own height from the default position, then
					// marks it GONE so that toggleFooter sees it as hidden.
					mControlView.animate().translationY(mDefaultFooterPosition + mControlView.getHeight()).setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener() {

						@Override public void onAnimationStart(Animator animation) {}
						@Override public void onAnimationCancel(Animator animation) {}
						@Override public void onAnimationRepeat(Animator animation) {}
						@Override
						public void onAnimationEnd(Animator animation) {
							mControlView.setVisibility(View.GONE);
						}
					}).start();
				}
			}, 0);
		}
	}

	@UiThread
	protected void startPlayback(String streamUrl, double currentTime) {
		LogUtil.d("IN");

		// mPlayer is null until setup has run.
		if (mPlayer != null) {
			mPlayer.start(mExoPlayerView, streamUrl, currentTime);
		}
	}

	@UiThread
	protected void stopPlayback() {
		LogUtil.d("IN");

		if (mPlayer != null) {
			mPlayer.stop(false);
		}
	}

	@Override
	public void playerReady() {
		LogUtil.d("IN");
		// Moves to the player screen and shows the footer without animation, with the five-second
		// auto-hide.
		showPlayerAction();
		showFooter(false, true);
	}

	@Override
	public void playerFailed() {
		LogUtil.d("IN");
		// Failures count only while waiting on a sync; during PLAYING they are ignored.
		if (mState == ViewState.SYNCING || mState == ViewState.RESYNCING) {
			showAlertAction();
		}
	}

	@Override
	public void playerDidStop() {
		LogUtil.d("IN");
		// A stop during RESYNCING leaves the screen as is, so the HUD-covered player view stays
		// until the resync ends.
		if (mState == ViewState.PLAYING) {
			showInitialAction();
		}
	}

	protected void startSync() {
		LogUtil.d("IN");
		// When the network is unreachable, no sync is started and syncFailed() is reported at once.
		if (!NetworkManager.checkReachable(this)) {
			syncFailed();
			return;
		}

		// Passes a config asset path and a key; the result comes back through didSync or
		// syncFailed.
		mSyncManager.startSync(this, "tmc/config/figure_vobile_config.xml", "vobile_figure_config");
	}

	protected void stopSync() {
		LogUtil.d("IN");

		// Null until setup has run.
		if (mSyncManager != null) {
			mSyncManager.stopSync();
		}
	}

	@Override
	public void didSync(double currentTime, String currentSceneId) {
		LogUtil.d("IN");
		// The URL is the base, the scene id and ".m3u8"; a base "movies/" and a scene "s01" give
		// "movies/s01.m3u8".
		startPlayback(mData.getMovieBaseUrl() + currentSceneId + ".m3u8", currentTime);
	}

	@Override
	public void syncFailed() {
		LogUtil.d("IN");
		// Same state guard as playerFailed, so a failure after playback has started does not raise
		// the alert.
		if (mState == ViewState.SYNCING || mState == ViewState.RESYNCING) {
			showAlertAction();
		}
	}
}
