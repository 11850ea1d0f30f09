/*
 * Shows the screen after a successful audio catch: program name, title image and mile count from
 * fragment arguments, a one-time entrance animation, an optional web popup, and register and share
 * actions. afterView sets texts and visibility by signed-in state and the duplicate flag, then
 * starts the animation chain. startAnimation waits for the first layout pass so view heights are
 * known, then schedules background, zoom, fade-in and Gochan steps at fixed offsets. Each share
 * button builds the same text from SHARE_FORMAT and hands it to one installed app, showing a toast
 * when that app is missing or the launch fails.
 */
package jp.co.syrodex.secondscreen.ui.fragment.audiocatch;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.ui.BrowserManager;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;
import jp.co.syrodex.secondscreen.util.DeviceUtil;
import jp.co.syrodex.secondscreen.util.LogUtil;
import jp.co.syrodex.secondscreen.util.ToastUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_audio_catch_result)
public class AudioCatchResultFragment extends BaseFragment
{
    @FragmentArg("event_id")
    String mEventId;

    @FragmentArg("onair_date")
    String mOnAirDate;

    @FragmentArg("mile")
    String mMile;

    @FragmentArg("image_url")
    String mImageUrl;

    @FragmentArg("program_name")
    String mProgramName;

    @FragmentArg("is_duplicate")
    boolean isDuplicate;

    @FragmentArg("signed_in")
    boolean mSignedIn;

    @FragmentArg("is_linkage")
    boolean isLinkage;

    @FragmentArg("sound_linkage_id")
    String soundLinkageId;

    @ViewById(R.id.fragment_audio_catch_result_img_bg1)
    ImageView mImageBg1;
    @ViewById(R.id.fragment_audio_catch_result_img_bg2)
    ImageView mImageBg2;
    @ViewById(R.id.fragment_audio_catch_result_img_title)
    ImageView mImageTitle;
    @ViewById(R.id.fragment_audio_catch_result_txt_program_name)
    TextView mTextProgramName;
    @ViewById(R.id.fragment_audio_catch_result_txt_mile1)
    TextView mTextMile1;
    @ViewById(R.id.fragment_audio_catch_result_txt_mile2)
    TextView mTextMile2;
    @ViewById(R.id.fragment_audio_catch_result_txt_mile3)
    TextView mTextMile3;
    @ViewById(R.id.fragment_audio_catch_result_btn_register)
    ImageButton mButtonRegister;
    @ViewById(R.id.fragment_audio_catch_result_share_area)
    View mShareArea;
    @ViewById(R.id.fragment_audio_catch_result_action_area)
    View mActionArea;
    @ViewById(R.id.fragment_audio_catch_result_fade_in_area)
    View mFadeInArea;
    @ViewById(R.id.fragment_audio_catch_result_img_gochan)
    ImageView mImageGochan;
    @ViewById(R.id.fragment_audio_catch_result_program_area)
    View mProgramArea;
    @ViewById(R.id.fragment_audio_catch_result_gochan_area)
    View mGochanArea;
    @ViewById(R.id.fragment_audio_catch_result_popup)
    View mPopup;
    @ViewById(R.id.fragment_audio_catch_result_popup_webview)
    WebView mWebView;
    @ViewById(R.id.fragment_audio_catch_result_mile_area)
    View mMileArea;

    /**
     * Set after the first startAnimation call so a later afterView on the same instance does not
     * replay the entrance animation.
     */
    boolean mIsAnimationFired;
    boolean hasError;
    boolean isLoading = false;


    /**
     * Arguments are the program name, then the mile string; a null value is printed by
     * String.format as the text null.
     */
    static final String SHARE_FORMAT = "『%s』の音声キャッチに成功し、%sマイルを獲得しました！\n" +
            "サンプルアプリ：http://www.broadcaster.example/redirect/?site=exapp";

	@SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    protected void afterView(){

        this.setupTitlebar("音声キャッチ", false);

        // A null or empty URL hides the title image instead of leaving an empty slot.
        if(Strings.isNullOrEmpty(mImageUrl)) {
            mImageTitle.setVisibility(View.GONE);
        } else {
		    mImageTitle.setVisibility(View.VISIBLE);
		    ImageLoader.getInstance().displayImage(mImageUrl, mImageTitle);
        }

        mTextProgramName.setText(mProgramName);
		mTextMile2.setText(mMile);

        // Signed in: the mile count and share area show and the register button hides; signed out:
        // the register button shows with the mile count between two lines of text.
        if (mSignedIn) {
            mTextMile1.setVisibility(View.VISIBLE);
            mTextMile1.setText("音声キャッチに成功しました！\n今回獲得マイル");
            mTextMile3.setVisibility(View.GONE);
            mButtonRegister.setVisibility(View.GONE);
            mShareArea.setVisibility(View.VISIBLE);

            // A duplicate catch keeps the success message but hides the mile count.
            if (isDuplicate) {
                mTextMile1.setText("音声キャッチに成功しました！");
                mTextMile2.setVisibility(View.GONE);
            }
        } else {        // 未ログイン
            mTextMile1.setVisibility(View.VISIBLE);
            mTextMile1.setText("音声キャッチに成功しました！\n今すぐ登録すると");
            mTextMile3.setVisibility(View.VISIBLE);
            mTextMile3.setText("マイル獲得できます。");
            mButtonRegister.setVisibility(View.VISIBLE);
            mShareArea.setVisibility(View.GONE);
        }

        if(!mIsAnimationFired){
            startAnimation();
            mIsAnimationFired = true;
        }

        // The popup page is built from soundLinkageId and shown over the result;
        // buttonClosePressed hides it.
        if (isLinkage) {
            String url = BrowserManager.getURLForSoundSuccess(soundLinkageId);
            mWebView.loadUrl(url);
            mPopup.setVisibility(View.VISIBLE);
        }

        // Runs on every afterView, whether or not the animation or popup ran.
        ContextManager.updateStatus();
    }

    @Click(R.id.fragment_audio_catch_result_btn_register)
    protected void buttonRegisterPressed() {
        // The cast assumes the host activity is an AppActivity; any other host throws
        // ClassCastException. Event id, air date and miles are passed on so signup can refer to
        // this catch.
        AppActivity activity = (AppActivity)getActivity();
        activity.showAudioCatchSignup(mEventId, mOnAirDate, mMile);
    }

    @Click(R.id.fragment_audio_catch_result_btn_twitter)
    protected void buttonTwitterPressed(){
        // Checks by package name; any exception from building or starting the intent, such as no
        // activity handling the scheme, shows a toast instead of crashing.
        if (DeviceUtil.isAppInstalled(getActivity(), "com.twitter.android")) {
            try {
                String text = String.format(SHARE_FORMAT, mProgramName, mMile);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("twitter://post?message=" + text));
                startActivity(intent);
            } catch (Exception e) {
                ToastUtil.showLongToast("Twitterの設定をご確認ください");
            }
        } else {
            ToastUtil.showLongToast("Twitterアプリのインストールが必要です");
        }
    }

    @Click(R.id.fragment_audio_catch_result_btn_facebook)
    protected void buttonFacebookPressed(){
        if (DeviceUtil.isAppInstalled(getActivity(), "com.facebook.katana")) {
            try {
                String text = String.format(SHARE_FORMAT, mProgramName, mMile);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // setPackage limits ACTION_SEND to that one app, so no chooser appears.
                intent.setPackage("com.facebook.katana");
                startActivity(intent);
            } catch (Exception e) {
                ToastUtil.showLongToast("Facebookの設定をご確認ください");
            }
        } else {
            ToastUtil.showLongToast("Facebookアプリのインストールが必要です");
        }
    }

    @Click(R.id.fragment_audio_catch_result_btn_line)
    protected void buttonLinePressed(){
        if (DeviceUtil.isAppInstalled(getActivity(), "jp.naver.line.android")) {
            String text = String.format(SHARE_FORMAT, mProgramName, mMile);
            String encodedText = null;
            try {
                // The text goes into a URI path, so it is encoded as UTF-8 first; if encoding
                // fails the error is only logged and no toast is shown.
                encodedText = URLEncoder.encode(text, "utf-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.e(e);
                return;
            }

            try {
                String url = "line://msg/text/" + encodedText;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                ToastUtil.showLongToast("LINEの設定をご確認ください");
            }
        } else {
            ToastUtil.showLongToast("LINEアプリのインストールが必要です");
        }
    }

    @Click(R.id.fragment_audio_catch_result_popup_close)
    protected void buttonClosePressed(){
        mPopup.setVisibility(View.GONE);
    }

	@IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
	protected  void startAnimation(){
        // Heights are zero until layout, so the steps wait for the first global layout; the
        // listener removes itself so the chain starts once.
        mImageBg1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mImageBg1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Timeline in ms: background from 0 over 5000, zoom from 500 lasting 500 starting
                // at 10x, fade-in from 1500 lasting 500, Gochan frames from 2000 every 300.
                startBackgroundAnimation(0, 5000);
                startZoomAnimation(500, 500, 10);
                startFadeInAnimation(1500, 500);
                startGochanAnimation(2000, 300);
            }
        });
	}

	@IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
	protected void startBackgroundAnimation(int offset, final int duration){
		// The Handler uses the calling thread's looper, and the height is read when the task runs,
		// after the delay.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				int height = mImageBg1.getHeight();
				// bg1 slides down by its own height while bg2 moves from one height above into
				// place; with a height of 800, bg1 goes 0 to 800 and bg2 goes -800 to 0. fillAfter
				// keeps both at their end positions.
				TranslateAnimation animation1 = new TranslateAnimation(0, 0, 0, height);
				animation1.setDuration(duration);
				animation1.setFillAfter(true);
				animation1.setInterpolator(new LinearInterpolator());
				mImageBg1.startAnimation(animation1);
				
				TranslateAnimation animation2 = new TranslateAnimation(0, 0, -height, 0);
				animation2.setDuration(duration);
				animation2.setFillAfter(true);
				animation2.setInterpolator(new LinearInterpolator());
				mImageBg2.setVisibility(View.VISIBLE);
				mImageBg2.startAnimation(animation2);
			}
		}, offset);
	}

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
	protected void startZoomAnimation(int offset, int duration, int scale){
        AnimationSet set1 = new AnimationSet(true);
        AlphaAnimation alpha = new AlphaAnimation(0.f, 1.f);
        // Scales from scale to 1 around the view centre; with scale 10 the program area shrinks
        // from ten times its size while alpha rises from 0 to 1.
        ScaleAnimation ani1 = new ScaleAnimation(scale, 1, scale, 1,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        set1.addAnimation(alpha);
        set1.addAnimation(ani1);
        set1.setDuration(duration);
        // The start offset delays the set inside the animation, so it is started at once but first
        // moves after offset ms.
        set1.setStartOffset(offset);
        set1.setInterpolator(new LinearInterpolator());

		mProgramArea.startAnimation(set1);
	}
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
	protected void startFadeInAnimation(int offset, int duration){
		// Same start-offset approach as the zoom: the fade begins offset ms after being started.
		AlphaAnimation animation = new AlphaAnimation(0.f, 1.f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setStartOffset(offset);
		animation.setDuration(duration);
		
		mFadeInArea.startAnimation(animation);
	}

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
	protected void startGochanAnimation(int offset, int interval){
		
		// Five posts at offset + i * interval; with 2000 and 300 they run at 2000, 2300, 2600,
		// 2900 and 3200 ms. i % 2 alternates b, a, b, a, b, so the last frame shown is b.
		for (int i=0; i<5; i++) {
            final int f = i % 2;
            new Handler().postDelayed(new Runnable() {


                @Override
                public void run() {
                    // The frame is skipped when the view field is null at run time.
                    if(mImageGochan != null){
                        if (f == 0){
                            mImageGochan.setImageResource(R.drawable.catch_result_gochan_b);
                        } else {
                            mImageGochan.setImageResource(R.drawable.catch_result_gochan_a);
                        }
                    }
                }
            }, offset + i * interval);
		}
	}
}
