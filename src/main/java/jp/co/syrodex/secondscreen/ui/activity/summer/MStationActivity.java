/*
 * Runs a synced second-screen game: it downloads a game script, syncs to TV audio through
 * AudioSyncManager, then plays timed image effects and counts phone shakes to pick a result page.
 * Control flows setup → getData → startSync → didSync (or syncFailed) → setupTimer, which posts
 * every scene start, effect tick, stop and the final showResult onto one main-looper Handler at
 * absolute uptime. The parsed response in mInfo is shared by getData, setupTimer and showResult.
 * The shake counter and cleared flag are reset in setupTimer, filled by onSensorChanged while a
 * scene is showing, and read in showResult to choose a prize URL.
 */
package jp.co.syrodex.secondscreen.ui.activity.summer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.CommandManager;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.manager.tv.AudioSyncManager;
import jp.co.syrodex.secondscreen.manager.ui.BrowserManager;
import jp.co.syrodex.secondscreen.util.LogUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.ViewsById;

@EActivity(R.layout.activity_mstation)
public class MStationActivity extends Activity implements AudioSyncManager.Callbacks, SensorEventListener {

	private static final int RETRY_COUNT = 3;

	@ViewById(R.id.mstation_load_failed)
	View mLoadFailedView;
	@ViewById(R.id.mstation_btn_load_cancel)
	Button mBtnLoadCancel;
	@ViewById(R.id.mstation_btn_failed_cancel)
	Button mBtnFailedCancel;

	@ViewById(R.id.mstation_loading)
	View mLoadingView;
	@ViewsById({R.id.mstation_loading_anime_01, R.id.mstation_loading_anime_02, R.id.mstation_loading_anime_03, })
	List<ImageView> mLoadingAnimation;
	@ViewById(R.id.mstation_load_success)
	View mLoadSuccessView;
	@ViewById(R.id.mstation_load_success_text)
	View mLoadSuccessText;
	@ViewById(R.id.mstation_game_default)
	View mGameDefaultView;

	@ViewById(R.id.mstation_game_special)
	View mGameSpecialView;
	@ViewById(R.id.mstation_game_special_01)
	ImageView mGameSpecialImage01;
	@ViewById(R.id.mstation_game_special_02)
	ImageView mGameSpecialImage02;

	@ViewById(R.id.mstation_result)
	View mResultView;
	@ViewById(R.id.mstation_result_webview)
	WebView mResultWebView;
	@ViewById(R.id.mstation_system_error)
	View mSystemErrorView;
	@ViewById(R.id.mstation_system_error_webview)
	WebView mSystemErrorWebView;

	private AudioSyncManager mSyncManager;
	private Timer mLoadingAnimationTimer;
	/**
	 * Counts loading-animation ticks and only grows; the timer task reduces it modulo 4 to pick a
	 * frame.
	 */
	private int mLoadingAnimationFrame;
	private Handler mHandler;
	/**
	 * Whole parsed API response; set in getData and read later by setupTimer and showResult, both
	 * of which walk its "data" → "psyllium" or "result" maps.
	 */
	private Map<String, Object> mInfo;
	/**
	 * Window brightness saved in onResume so onPause can put it back after forcing full
	 * brightness.
	 */
	private float mBrightness;
	/**
	 * True from startSync until didSync or syncFailed; onResume uses it to restart a sync that a
	 * pause interrupted.
	 */
	private boolean mIsSyncing;

	@AfterViews
	protected void afterViews() {
		mSyncManager = new AudioSyncManager(this);
		mHandler = new Handler(Looper.getMainLooper());

		// The sensor fields are declared near the shake logic; they must be set here before
		// onResume or startSpecial can register the listener.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		setupWebView(mSystemErrorWebView);
		setupWebView(mResultWebView);

		mBtnLoadCancel.setPaintFlags(mBtnLoadCancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		mBtnFailedCancel.setPaintFlags(mBtnFailedCancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		// Starts the load right away, so the loading view is shown as soon as the views are bound.
		setup();
	}

	private void setupWebView(WebView webView) {
		String userAgent = webView.getSettings().getUserAgentString();
		// Appends a marker to the default user agent so pages served to these WebViews can detect
		// the app.
		webView.getSettings().setUserAgentString(userAgent + " SecondScreen Android");

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				if (uri != null) {
					// Only links using the app's command scheme are inspected; the scheme is
					// lower-cased so mixed-case links still match.
					if (CommandManager.SCHEME.equals(uri.getScheme().toLowerCase(Locale.JAPANESE))) {
						Map<String, String> args = CommandManager.dictionaryFromQueryString(uri);
						if ("close".equals(args.get("action"))) {
							// A "close" command stores its url argument, passed through
							// BrowserManager.getSecureURL, in shared ContextManager state before
							// the activity finishes.
							ContextManager.qrSuccessUrl = BrowserManager.getSecureURL(Uri.decode(args.get("url")));
							finish();
						}
					}
				}
				// Other URLs, and command URLs after handling, fall through to the default
				// WebViewClient behaviour.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
	}


	@Override
	protected void onResume() {
		super.onResume();

		WindowManager.LayoutParams layout = getWindow().getAttributes();
		// The current brightness is saved before being forced to 1F (maximum) so onPause can
		// restore it.
		mBrightness = layout.screenBrightness;
		layout.screenBrightness = 1F;
		getWindow().setAttributes(layout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Sync is stopped in onPause, so a sync still in progress is started again here.
		if (mIsSyncing) {
			startSync();
		}
		// A visible special view means a scene is running, so the accelerometer listener dropped
		// in onPause is registered again.
		if (mGameSpecialView.getVisibility() == View.VISIBLE) {
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	public void onPause() {
		stopSync();
		mSensorManager.unregisterListener(this);

		WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.screenBrightness = mBrightness;
		getWindow().setAttributes(layout);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops every runnable posted by setupTimer and showSyncSuccess, so no scene, effect or
		// result callback runs after destruction.
		mHandler.removeCallbacksAndMessages(null);
		mSensorManager.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Passing 0, 0 turns off the closing transition animation.
		overridePendingTransition(0, 0);
	}

	@Click({R.id.mstation_btn_load_cancel, R.id.mstation_btn_failed_cancel})
	protected void buttonCancelPressed() {
		stopSync();
		finish();
	}

	@Click(R.id.mstation_btn_failed_retry)
	protected void buttonRetryPressed() {
		retry();
	}

	protected void setup() {
		mLoadFailedView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);

		// getData drives the rest of the flow: on success it calls startSync, otherwise it shows
		// the system error page.
		getData();
	}

	protected void retry() {
		setup();
	}

	protected void startSync() {
		// When the network is unreachable nothing further happens and the loading view stays on
		// screen.
		if (!NetworkManager.checkReachable(this)) {
			return;
		}

		mIsSyncing = true;
		// A new Timer is made on each start because stopSync and the sync callbacks cancel the old
		// one, and a cancelled Timer cannot be scheduled again.
		mLoadingAnimationTimer = new Timer();
		mLoadingAnimationTimer.schedule(
			new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer's background thread every 500 ms; setLoadingAnimationFrame
					// is a @UiThread method, so the view change happens on the main thread.
					setLoadingAnimationFrame(mLoadingAnimationFrame % 4);
					mLoadingAnimationFrame++;
				}
			},
			0, 500
		);

		mSyncManager.startSync(this);
	}

	protected void stopSync() {
		if (mLoadingAnimationTimer != null) {
			mLoadingAnimationTimer.cancel();
		}
		mSyncManager.stopSync();
	}

	@Override
	public void didSync(double offset, String audioHashString) {
		LogUtil.d("IN");

		// Clearing the flag here stops onResume from starting another sync after a successful one.
		mIsSyncing = false;
		// The offset is the playback position in seconds that the audio sync reports; setupTimer
		// schedules every scene relative to it.
		setupTimer(offset);
		showSyncSuccess();

		if (mLoadingAnimationTimer != null) {
			mLoadingAnimationTimer.cancel();
		}
	}

	@Override
	public void syncFailed() {
		LogUtil.d("IN");
		mIsSyncing = false;

		if (mLoadingAnimationTimer != null) {
			mLoadingAnimationTimer.cancel();
		}

		showLoadFailed();
	}

	@UiThread
	protected void showSyncSuccess() {
		LogUtil.d("IN");

		// Cross-fades the loading view into the success view over 200 ms; the text line after it
		// first moves the success text left by the loading view's width so it can slide back in.
		dissolve(mLoadingView, 200, mLoadSuccessView, 200);

		// テキストがアニメーションで出現する
		mLoadSuccessText.animate()
			.translationXBy(-mLoadingView.getWidth())
			.setDuration(0)
			.start();
		// After 1 s the text slides back to its laid-out position over 300 ms.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mLoadSuccessText.animate()
					.translationX(0)
					.setDuration(300)
					.setInterpolator(new AccelerateDecelerateInterpolator())
					.start();
			}
		}, 1000);

		// After 3 s the success view dissolves into the default game view; this is posted on
		// mHandler, so onDestroy can cancel it.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showGame();
			}
		}, 3000);
	}

	@UiThread
	protected void showGame() {
		LogUtil.d("IN");

		dissolve(mLoadSuccessView, 2000, mGameDefaultView, 2000);
	}

	@UiThread
	protected void showResult() {
		LogUtil.d("IN");

		fadeIn(mResultView, 200);

		// The response must carry data.result.default.url and data.result.prizes; the default URL
		// is used unless the player cleared the shake game.
		Map<String, Object> data = (Map<String, Object>) mInfo.get("data");
		Map<String, Object> result = (Map<String, Object>) data.get("result");
		Map<String, Object> default_data = (Map<String, Object>) result.get("default");
		List<Map<String, Object>> prizes = (List<Map<String, Object>>) result.get("prizes");

		String url = (String) default_data.get("url");

		if (mIsCleared) {
			// Because weight_sum is an int, each compound += narrows the running total back to
			// int.
			int weight_sum = 0;
			for (Map<String, Object> prize : prizes) {
				weight_sum += Math.abs((double) prize.get("weight"));
			}

			// n is uniform in 1..sum; subtracting weights in order picks the first prize whose
			// share covers n. For weights 3 and 1, sum 4: after the first prize the sum is 1, so n
			// of 2, 3 or 4 picks it (3/4), and n = 1 picks the second.
			int n = new Random().nextInt(weight_sum) + 1;
			for (Map<String, Object> prize : prizes) {
				weight_sum -= Math.abs((double) prize.get("weight"));
				if (n > weight_sum) {
					url = (String) prize.get("url");
					break;
				}
			}
		}

		// Both the default and prize URLs are paths joined onto the API endpoint.
		mResultWebView.loadUrl(AppConst.API_ENDPOINT + url);
	}

	protected void showMicError() {
		LogUtil.d("IN");

		showLoadFailed();
	}

	@UiThread
	protected void showSystemError() {
		LogUtil.d("IN");

		fadeIn(mSystemErrorView, 200);
		mSystemErrorWebView.loadUrl(AppConst.API_ENDPOINT + "tmc/webSummerFesta/errorAction");
	}

	@UiThread
	protected void showLoadFailed() {
		LogUtil.d("IN");

		fadeIn(mLoadFailedView, 200);
	}

	protected void getData() {
		LogUtil.d("IN");

		if (!NetworkManager.checkReachable(this)) {
			return;
		}

		// The continuation runs on the thread where the task completes, which is why the view
		// changes it triggers go through @UiThread methods.
		ApiManager.mStationGetData().continueWith(new Continuation<Map<String, Object>, Void>() {
			@Override
			public Void then(Task<Map<String, Object>> task) throws Exception {
				if (!task.isFaulted() && !task.isCancelled()) {
					Map<String, Object> result = task.getResult();
					mInfo = result;

					Map<String, Object> meta = (Map<String, Object>) mInfo.get("meta");
					// A missing status or any non-zero status counts as a server error and stops
					// the flow before sync.
					if (meta.get("status") == null || ((Number) meta.get("status")).intValue() != 0) {
						showSystemError();
						return null;
					}

					Map<String, Object> data = (Map<String, Object>) mInfo.get("data");
					Map<String, Object> psyllium = (Map<String, Object>) data.get("psyllium");
					List<Map<String, Object>> images = (List<Map<String, Object>>) psyllium.get("images");

					// Each psyllium image is downloaded, decoded and stored in the image loader's
					// disk cache under its "code" key, so it can be shown later without a network
					// wait.
					final DiskCache cache = ImageLoader.getInstance().getDiskCache();

					// イメージを先読み
					for (final Map<String, Object> image : images) {
						ApiManager.mStationGetImage((String) image.get("url")).continueWith(new Continuation<byte[], Void>() {
							@Override
							public Void then(Task<byte[]> task) throws Exception {
								// A failed download is only logged; the other images and the sync
								// still go ahead.
								if (task.isFaulted()) {
									LogUtil.e(task.getError());
									return null;
								}

								byte[] bytes = task.getResult();
								LogUtil.d("" + bytes);
								if (bytes != null) {
									Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
									cache.save((String) image.get("code"), bitmap);
									// The bitmap is only needed for the cache write, so its memory
									// is released right away.
									bitmap.recycle();
								}
								return null;
							}
						});
					}

					// Sync starts at once, without waiting for the image downloads to finish.
					startSync();
				}
				else {
					showSystemError();
				}
				return null;
			}
		});
	}

	protected void setupTimer(double offset) {
		// Handler.postAtTime uses the uptimeMillis clock, so every later schedule is built from
		// this single reading.
		long current = SystemClock.uptimeMillis();

		LogUtil.d("current = " + current);
		LogUtil.d("offset  = " + offset);

		// Without a loaded response there is nothing to schedule and the result page is never
		// shown.
		if (mInfo == null) {
			return;
		}

		// Each sync starts a new shake game.
		mShakeCount = 0;
		mIsCleared = false;

		// タイマーをセット
		Map<String, Object> data = (Map<String, Object>) mInfo.get("data");
		Map<String, Object> psyllium = (Map<String, Object>) data.get("psyllium");
		List<Map<String, Object>> transitions = (List<Map<String, Object>>) psyllium.get("transitions");
		List<Map<String, Object>> images = (List<Map<String, Object>>) psyllium.get("images");
		List<Map<String, Object>> tracks = (List<Map<String, Object>>) psyllium.get("tracks");

		// 最初のトラックを使用
		Map<String, Object> track = tracks.get(0);
		// Only the first track is used; each scene has offset and duration in seconds plus the
		// code of a transition.
		List<Map<String, Object>> scenes = (List<Map<String, Object>>) track.get("scenes");

		for (final Map<String, Object> scene : scenes) {
			double sceneOffset = (double) scene.get("offset");
			double sceneDuration = (double) scene.get("duration");

			// シーンに対応するエフェクトデータを検索
			// NOTE: 見つからなければnull
			Map<String, Object> transition = null;
			// Finds the transition whose code matches the scene's; a scene with no matching
			// transition is skipped.
			for (Map<String, Object> t : transitions) {
				if (scene.get("transition").equals(t.get("code"))) {
					transition = t;
					break;
				}
			}

			if (transition == null) {
				continue;
			}
			final String effect = (String) transition.get("type");
			// Transition duration and interval arrive in seconds and are turned into milliseconds.
			final long effectDuration = (long) ((double) transition.get("duration") * 1000);
			final long effectInterval = (long) ((double) transition.get("interval") * 1000);

			// 既にシーンが始まっていれば対象外
			if (offset >= sceneOffset) {
				continue;
			}

			// 開始と停止時刻を指定
			long delay = (long) ((sceneOffset - offset) * 1000);
			// Scenes that began before the synced position are skipped. For example, offset 10 s,
			// scene offset 30 s and duration 5 s give delay 20000 ms and stopDelay 25000 ms.
			long stopDelay = (long) ((sceneOffset + sceneDuration - offset) * 1000);

			// 演出開始タイマーをセット
			mHandler.postAtTime(new Runnable() {
				@Override
				public void run() {
					// Posted 500 ms before the scene starts so its images can begin loading before
					// the view appears.
					loadImage(scene);
				}
			}, Math.max(current + delay - 500, 0));
			mHandler.postAtTime(new Runnable() {
				@Override
				public void run() {
					startSpecial();
				}
			}, current + delay);
			mHandler.postAtTime(new Runnable() {
				@Override
				public void run() {
					finishSpecial();
				}
			}, current + stopDelay);

			// 演出用タイマーをセット
			for (long time = delay + effectInterval; time <= stopDelay; time += effectInterval) {
				// Effect ticks run every interval after the start, up to and including the stop
				// time: with interval 1000 ms the example above ticks at 21000 through 25000 ms,
				// five times.
				final long uptime = current + time;

				LogUtil.d("uptime = " + uptime);
				mHandler.postAtTime(new Runnable() {
					@Override
					public void run() {
						whileSpecial(effect, effectDuration);
					}
				}, uptime);
			}
		}

		double trackDuration = (double) track.get("duration");

		// The result appears when the track ends; if the synced position is already past the end,
		// it appears at once.
		if (offset < trackDuration) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LogUtil.d("IN");
					showResult();
				}
			}, (long) ((trackDuration - offset) * 1000));
		}
		else {
			showResult();
		}
	}

	void loadImage(Map<String, Object> scene) {
		// Each scene must list at least two image URIs; the first two fill the two special image
		// views.
		List<String> images = (List<String>) scene.get("images");
		ImageLoader loader = ImageLoader.getInstance();

		loader.displayImage(images.get(0), mGameSpecialImage01);
		loader.displayImage(images.get(1), mGameSpecialImage02);
	}

	void startSpecial() {
		LogUtil.d("IN");

		// Only the first image starts visible, so the first flip or dissolve tick swaps in the
		// second.
		mGameSpecialView.setVisibility(View.VISIBLE);

		mGameSpecialImage01.setVisibility(View.VISIBLE);
		mGameSpecialImage02.setVisibility(View.GONE);

		// センサ開始
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	void whileSpecial(String effect, long duration) {
		LogUtil.d("IN");

		// Effect types other than "flip" and "dissolve" do nothing on a tick.
		switch (effect) {
			case "flip":
				flipEffect(
					new ImageView[] {
						mGameSpecialImage01,
						mGameSpecialImage02
					}
				);
				break;

			case "dissolve":
				dissolveEffect(
					duration,
					new ImageView[] {
						mGameSpecialImage01,
						mGameSpecialImage02
					}
				);
				break;
		}
	}

	void finishSpecial() {
		LogUtil.d("IN");

		mGameSpecialView.setVisibility(View.GONE);

		mGameSpecialImage01.setVisibility(View.GONE);
		mGameSpecialImage02.setVisibility(View.GONE);

		// Clearing the images frees the bitmaps between scenes; the next scene's loadImage fills
		// them again.
		mGameSpecialImage01.setImageBitmap(null);
		mGameSpecialImage02.setImageBitmap(null);

		// センサ終了
		if (mSensorManager != null && mSensor != null) {
			// The accelerometer only counts shakes while a scene is on screen.
			mSensorManager.unregisterListener(this);
		}
	}

	/**
	 * Back is ignored; the screen is left only through the cancel buttons or a "close" command
	 * link.
	 */
	@Override
	public void onBackPressed() {
	}

	@UiThread
	protected void setLoadingAnimationFrame(int frame) {
		LogUtil.d("frame = " + frame);

		// Values outside 0..3 become 0, which shows no images.
		if (frame < 0 || 3 < frame) {
			frame = 0;
		}

		for (ImageView image : mLoadingAnimation) {
			image.setVisibility(View.GONE);
		}

		// Fall-through is used on purpose: frame 3 shows all three images, 2 shows the first two,
		// 1 shows the first, and 0 shows none.
		switch (frame) {
			case 3:
				mLoadingAnimation.get(2).setVisibility(View.VISIBLE);
			case 2:
				mLoadingAnimation.get(1).setVisibility(View.VISIBLE);
			case 1:
				mLoadingAnimation.get(0).setVisibility(View.VISIBLE);
		}
	}


	@UiThread
	protected void fadeIn(View view, long duration) {
		AlphaAnimation anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(duration);
		view.startAnimation(anim);
		// The view is made visible right after the animation starts, so it ends fully opaque.
		view.setVisibility(View.VISIBLE);
	}

	@UiThread
	protected void fadeOut(final View view, long duration) {
		AlphaAnimation anim = new AlphaAnimation(1f, 0f);
		anim.setDuration(duration);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The view is hidden only when the fade ends; hiding it at once would cut the
				// animation short.
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.startAnimation(anim);
	}

	@UiThread
	protected void dissolve(View viewFrom, long durationFrom, View viewTo, long durationTo) {
		fadeOut(viewFrom, durationFrom);
		fadeIn(viewTo, durationTo);
	}

	protected void flipEffect(ImageView views[]) {
		ImageView from;
		ImageView to;
		// Whichever image is hidden becomes the target, so repeated ticks alternate between the
		// two.
		if (views[0].getVisibility() == View.GONE) {
			to = views[0];
			from = views[1];
		}
		else {
			to = views[1];
			from = views[0];
		}

		to.setVisibility(View.VISIBLE);
		from.setVisibility(View.GONE);
	}

	protected void dissolveEffect(long duration, ImageView views[]) {
		ImageView from;
		ImageView to;
		if (views[0].getVisibility() == View.GONE) {
			to = views[0];
			from = views[1];
		}
		else {
			to = views[1];
			from = views[0];
		}

		// The incoming image fades in while the outgoing one fades out over the same duration, and
		// the outgoing one is hidden only when its fade ends.
		AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(duration);
		to.startAnimation(fadeIn);
		to.setVisibility(View.VISIBLE);

		AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
		fadeOut.setDuration(duration);
		final ImageView fFrom = from;
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				fFrom.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		from.startAnimation(fadeOut);
	}

	private SensorManager mSensorManager;
	private Sensor mSensor;

	/**
	 * Threshold on the accelerometer's x value, which Android reports in m/s².
	 */
	private final static double ACCELERATION_YIELD = 5.0;
	/**
	 * Number of counted shakes needed during scenes to clear the game.
	 */
	private final static int SHAKE_COUNT_MAX = 10;

	/**
	 * Last accepted x reading; its sign gives the current swing direction, and 0 means no reading
	 * yet.
	 */
	private double mAcceleration;
	private int mShakeCount;
	private boolean mIsCleared;

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}

		// Only the x axis is used, so side-to-side shakes count.
		double x = event.values[0];
		double a = mAcceleration;

		if (a == 0) {
			mAcceleration = x;
		}
		else if (a > 0) {
			// In the same direction, readings are tracked only until one reaches the threshold;
			// later ones are ignored until the direction flips. Readings 6, 7, -6 count twice: 6
			// is stored and counted, 7 is ignored, -6 reverses and counts.
			if (x > 0 && Math.abs(a) < ACCELERATION_YIELD) {
				// a, x共に正でaが閾値未満なら更新
				mAcceleration = x;
			}
			else if (x < 0) {
				// 方向が変わったので一旦リセット
				mAcceleration = x;
			}
			else {
				// NOP: 無視
				return;
			}
		}
		else if (a < 0) {
			if (x < 0 && Math.abs(a) < ACCELERATION_YIELD) {
				// a, x共に負でaの絶対値が閾値未満なら更新
				mAcceleration = x;
			}
			else if (x > 0) {
				// 方向が変わったので一旦リセット
				mAcceleration = x;
			}
			else {
				// NOP: 無視
				return;
			}
		}

		// Only readings that passed the filter above reach this point, so one strong swing counts
		// once.
		if (Math.abs(x) >= ACCELERATION_YIELD) {
			mShakeCount++;
			LogUtil.d("SHAKE !!! = " + mShakeCount);

			// mIsCleared stays true until the next setupTimer resets it.
			if (mShakeCount >= SHAKE_COUNT_MAX && !mIsCleared) {
				// クリア
				LogUtil.d("CLEARED !!!!");
				mIsCleared = true;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
