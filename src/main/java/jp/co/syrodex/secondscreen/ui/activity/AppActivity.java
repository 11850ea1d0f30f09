/*
 * Hosts the app's main screen: a header, a footer of five tabs and one container whose fragment is
 * swapped to change screens. Nearly every show* method builds a fragment, often with a Bundle of
 * arguments, and passes it to showFragment, which replaces the container's fragment and records it
 * in mCurrentFragment; the others start separate activities. The back-stack listener keeps
 * mCurrentFragment in step when entries are popped, and the click handlers read it to skip
 * reopening the current screen. onCreate registers the Firebase token with the server, sets a
 * one-time flag after updates and builds the Google sign-in client. onResume and onPause register
 * and unregister the status and version broadcast receivers in pairs, and doQuit clears stored
 * data so the next showFragment call restarts from StartupActivity_.
 */
package jp.co.syrodex.secondscreen.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageButton;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.androidquery.AQuery;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.base.Strings;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.List;
import java.util.Map;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.SecondScreenApplication;
import jp.co.syrodex.secondscreen.feature.event.figure2019.Figure2019SyncActivity_;
import jp.co.syrodex.secondscreen.feature.event.tadaya.TadayaActivity;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.core.NewPersistentManager;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.core.VersionManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.tv.BookmarkManager;
import jp.co.syrodex.secondscreen.manager.tv.ClippingManager;
import jp.co.syrodex.secondscreen.manager.ui.BrowserManager;
import jp.co.syrodex.secondscreen.model.Info;
import jp.co.syrodex.secondscreen.model.TVMeta;
import jp.co.syrodex.secondscreen.model.Version;
import jp.co.syrodex.secondscreen.receiver.VersionUpNoticeReceiver;
import jp.co.syrodex.secondscreen.ui.activity.summer.MStationActivity_;
import jp.co.syrodex.secondscreen.ui.activity.summer.QrActivity_;
import jp.co.syrodex.secondscreen.ui.fragment.audiocatch.AudioCatchFragment;
import jp.co.syrodex.secondscreen.ui.fragment.audiocatch.AudioCatchFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.audiocatch.AudioCatchResultFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.info.InfoDetailFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.info.InfoListFragment;
import jp.co.syrodex.secondscreen.ui.fragment.info.InfoListFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.mypage.MyPageFragment;
import jp.co.syrodex.secondscreen.ui.fragment.mypage.MyPageFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.settings.AlarmListFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.settings.CopyrightsFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.settings.PushNotificationFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.settings.SettingsMenuFragment;
import jp.co.syrodex.secondscreen.ui.fragment.settings.SettingsMenuFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.settings.SettingsSubMenuFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.settings.SleepModeFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.settings.quit.QuitPage1Fragment_;
import jp.co.syrodex.secondscreen.ui.fragment.settings.quit.QuitPage2Fragment_;
import jp.co.syrodex.secondscreen.ui.fragment.settings.quit.QuitPage3Fragment_;
import jp.co.syrodex.secondscreen.ui.fragment.timeline.ClippingListFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.timeline.MetaDetailFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.timeline.TimelineFragment;
import jp.co.syrodex.secondscreen.ui.fragment.timeline.TimelineFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.top.TopFragment;
import jp.co.syrodex.secondscreen.ui.fragment.top.TopFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.tvguide.TVGuideFragment;
import jp.co.syrodex.secondscreen.ui.fragment.tvguide.TVGuideFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.webview.WebViewFragment;
import jp.co.syrodex.secondscreen.ui.fragment.webview.WebViewFragment_;
import jp.co.syrodex.secondscreen.util.LocalBroadcastUtil;
import jp.co.syrodex.secondscreen.util.LogUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.ViewsById;

@EActivity(R.layout.activity_app)
public class AppActivity extends FragmentActivity {

    @ViewById(R.id.activity_app_header)
    View header;

    @ViewById(R.id.header_view_non_member)
    View headerViewNonMember;

    @ViewById(R.id.header_view_member)
    View headerViewMember;

    @ViewById(R.id.header_btn_exchange)
    ImageButton headerButtonExchange;

    @ViewById(R.id.header_btn_signup)
    ImageButton headerButtonSignup;

    @ViewById(R.id.header_btn_help)
    View headerButtonHelp;

    @ViewById(R.id.header_txt_mile)
    TextView headerTextMile;

    @ViewById(R.id.activity_app_footer)
    View footer;

    /**
     * Filled in the listed order; setSelectedIndex uses its own id array in the same order, so
     * index 0 is timeline and index 4 is info.
     */
    @ViewsById({
            R.id.footer_btn_timeline,
            R.id.footer_btn_mypage,
            R.id.footer_btn_audio_catch,
            R.id.footer_btn_tv_guide,
            R.id.footer_btn_info
    })
    List<View> footerButtons;

    @App
    SecondScreenApplication application;

    /**
     * Built in onCreate; doQuit uses it to revoke Google access, and getGoogleApiClient hands it
     * to other classes.
     */
    GoogleApiClient mGoogleApiClient;

    BroadcastReceiver mPushNotificationReceiver;
    /**
     * Recreated in every onResume and unregistered in onPause, so it is only registered while the
     * activity is in the foreground.
     */
    BroadcastReceiver mStatusUpdateReceiver;
    BroadcastReceiver mVersionUpReceiver;

    /**
     * Reset to false by each showFragment call; only setBackKeyEnabled sets it back to true.
     */
    boolean mIsBackKeyEnabled;
    /**
     * Set by doQuit; the next showFragment call sees it and restarts the app instead of showing a
     * fragment.
     */
    boolean mIsQuit;
    /**
     * Debounce flag for footer and help taps; true for 500 ms after isRapidPressing lets a tap
     * through.
     */
    boolean mIsSwitchingFragment;

    /**
     * The fragment shown in the container. showFragment sets it before the transaction commits,
     * and the back-stack listener replaces it after a pop, so the click guards compare against the
     * screen the user will see.
     */
    Fragment mCurrentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A pop of the back stack makes the screen below current again.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Without this, a pop would leave mCurrentFragment pointing at the removed
                // fragment, and the tab guards would block a tap on the screen that was popped.
                mCurrentFragment = getFragmentManager().findFragmentById(R.id.activity_app_container);
            }
        });

        // Play Servicesの対応チェック
        if (checkPlayServices()) {
            // この端末はPlay Servicesが使える
            registerGcm();
        } else {
            // 使えない
            Log.i(AppActivity.class.getSimpleName(), "Google Play Services APKが見つかりません");
        }

        // アップデート時の処理
        VersionManager.executeOnceAfterUpdate(new VersionManager.VersionListener() {
            @Override
            public void onUpdate(Version old, Version current) {
                // 速報通知ダイアログにフラグを設定
                Version disasterPushVersion = new Version("2.3.0");
                // The flag is set only when the update crosses 2.3.0 as isNewerThan judges it: the
                // old version must not be newer than 2.3.0 and the current one must be.
                if (!old.isNewerThan(disasterPushVersion) && current.isNewerThan(disasterPushVersion)) {
                    // Users who already enabled disaster push notifications are not asked again.
                    if(!PersistentManager.isDisasterPushNotificationEnabled()) {
                        ContextManager.setIsNeedShowDisasterPushDialog(true);
                    }
                }
            }
        });

        // GoogleSignIn
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle;
        // connection failures are passed to an empty listener and otherwise ignored.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                } /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * GCMの登録を行う
     */
    @Background
    protected void registerGcm() {
        // Runs on a background thread because of @Background; fetching the instance ID is
        // asynchronous, and the success listener does the rest of the work.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        final String token = instanceIdResult.getToken();
                        LogUtil.d("token = " + token);

                        // 端末に格納されているトークンと取得したトークンが一致したら、ここで処理を終了
                        if (token.equals(PersistentManager.getRegId())) {
                            return;
                        }

                        // The stored token is replaced only after this call succeeds. If it fails
                        // or is cancelled, the stored value keeps the old token, so the next
                        // launch sees a mismatch and retries.
                        ApiManager.registerRegistrationId(AppConst.GCM_PROJECT_ID, token)
                                .continueWith(new Continuation<Void, Void>() {
                                    @Override
                                    public Void then(Task<Void> task) throws Exception {
                                        if (!task.isFaulted() && !task.isCancelled()) {
                                            // Registration IDの保存
                                            PersistentManager.setRegId(token);
                                            // The token was stored just above, so the first test
                                            // is true whenever the token is non-empty, and both
                                            // follow-up registrations then run.
                                            if (!Strings.isNullOrEmpty(PersistentManager.getRegId())
                                                    || !PersistentManager.isPushSettingRegistered()) {
                                                // 通常のプッシュ通知
                                                ApiManager.addGcm(
                                                        PersistentManager.getUuid(),
                                                        AppConst.GCM_PROJECT_ID,
                                                        PersistentManager.getRegId()
                                                ).continueWith(new Continuation<Map<String, Object>, Void>() {
                                                    @Override
                                                    public Void then(Task<Map<String, Object>> task) throws Exception {
                                                        return null;
                                                    }
                                                });

                                                // 速報通知
                                                ApiManager.registerDisasterPush(
                                                        AppConst.GCM_PROJECT_ID,
                                                        PersistentManager.getRegId()
                                                ).continueWith(new Continuation<Map<String, Object>, Void>() {
                                                    @Override
                                                    public Void then(Task<Map<String, Object>> task) throws Exception {
                                                        return null;
                                                    }
                                                });
                                            }
                                        } else {
                                            Log.e(TAG, "Registration IDの登録に失敗しました");
                                        }
                                        return null;
                                    }
                                });
                    }
                });
    }

    /**
     * Google Play Services 対応チェックメソッド
     */
    private boolean checkPlayServices() {
        // Returns true only for ConnectionResult.SUCCESS; every other code returns false after
        // either showing a resolution dialog or logging.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Recoverable errors, such as Play Services needing an update, get the system's
            // dialog, which uses PLAY_SERVICES_RESOLUTION_REQUEST as its request code.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // ユーザーが解決できるエラーの場合ダイアログを出す
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                // Play Services が対応してない端末はサポートできない
                Log.i(TAG, "Playサービスがサポートされていない端末です");
            }
            return false;
        }
        return true;
    }

    /**
     * アクティビティ初期化
     */
    @AfterViews
    protected void afterViews() {
        // TOPフラグメント表示
        showTop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // ヘッダ初期化
        setHeaderActive(false, false);
        if (mCurrentFragment instanceof WebViewFragment) {
            Bundle bundle = mCurrentFragment.getArguments();
            if (bundle != null) {
                // Reads the "name" argument that showWebViewFragment stored in the bundle.
                String name = bundle.getString("name");
                if ("register".equals(name)) {
                    setHeaderActive(false, true);
                } else if ("exchange".equals(name)) {
                    setHeaderActive(true, false);
                }
            }
        }
        // Member state and miles are read from stored values on each resume, so changes made while
        // the activity was in the background show up here.
        setMemberType(PersistentManager.isSignedIn());
        setMile(PersistentManager.getMile());

        // 状態更新時のレシーバ登録
        mStatusUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When signed out only the member view is switched; the mile text keeps its last
                // value.
                if (PersistentManager.isSignedIn()) {
                    setMemberType(true);
                    setMile(PersistentManager.getMile());
                } else {
                    setMemberType(false);
                }
            }
        };
        LocalBroadcastUtil.register(mStatusUpdateReceiver, "notificationStatusUpdated");
        // アップデート通知レシーバ登録
        mVersionUpReceiver = new VersionUpNoticeReceiver(this);
        LocalBroadcastUtil.register(mVersionUpReceiver, "notificationVersionUp");

        // 状態の更新
        ContextManager.updateStatus();
        // Paired with activityPaused in onPause.
        SecondScreenApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastUtil.unregister(mStatusUpdateReceiver);
        LocalBroadcastUtil.unregister(mVersionUpReceiver);
        SecondScreenApplication.activityPaused();
    }

    @Click(R.id.header_btn_help)
    protected void headerButtonHelpPressed() {
        // While the HUD is visible every header and footer tap is ignored.
        if (ContextManager.isHUDVisible(this)) {
            return;
        }

        if (mCurrentFragment != null && mCurrentFragment instanceof SettingsMenuFragment) {
            return;
        }
        // The debounce check comes last, so a tap rejected for another reason does not start the
        // 500 ms lock.
        if (isRapidPressing()) {
            return;
        }
        showSettingsMenu();
    }

    @Click(R.id.header_btn_signup)
    protected void headerButtonSignupPressed() {
        if (ContextManager.isHUDVisible(this)) {
            return;
        }

        // Repeated taps are ignored while the register web view is already showing.
        if (mCurrentFragment != null && mCurrentFragment instanceof WebViewFragment) {
            WebViewFragment fragment = (WebViewFragment) mCurrentFragment;
            if ("register".equals(fragment.getName())) {
                return;
            }
        }

        showSettingsSignup();
    }

    @Click(R.id.header_btn_exchange)
    protected void headerButtonExchangePressed() {
        if (ContextManager.isHUDVisible(this)) {
            return;
        }

        // Tapping exchange while the exchange page is showing moves that web view back to its top
        // page instead of stacking a new fragment; isAdded makes sure the fragment is attached
        // first.
        if (mCurrentFragment != null && mCurrentFragment instanceof WebViewFragment && mCurrentFragment.isAdded()) {
            WebViewFragment fragment = (WebViewFragment) mCurrentFragment;
            if ("exchange".equals(fragment.getName())) {
                fragment.goToTop();
                return;
            }
        }
        showSettingsExchange();
    }

    @Click(R.id.footer_btn_tv_guide)
    protected void footerButtonTvGuidePressed() {
        if (ContextManager.isHUDVisible(this)) {
            return;
        }

        if (mCurrentFragment != null && mCurrentFragment instanceof TVGuideFragment) {
            return;
        }
        if (isRapidPressing()) {
            return;
        }
        showTvGuide();
    }

    @Click(R.id.footer_btn_mypage)
    protected void footerButtonMyPagePressed() {
        if (ContextManager.isHUDVisible(this)) {
            return;
        }

        if (mCurrentFragment != null && mCurrentFragment instanceof MyPageFragment) {
            return;
        }
        if (isRapidPressing()) {
            return;
        }
        showMyPageClipping();
    }

    @Click(R.id.footer_btn_timeline)
    protected void footerButtonTimelinePressed() {
        if (ContextManager.isHUDVisible(this)) {
            return;
        }

        if (mCurrentFragment != null && mCurrentFragment instanceof TimelineFragment) {
            return;
        }
        if (isRapidPressing()) {
            return;
        }
        showTop();
    }

    @Click(R.id.footer_btn_audio_catch)
    protected void footerButtonAudioCatchPressed() {
        if (ContextManager.isHUDVisible(this)) {
            return;
        }

        if (mCurrentFragment != null && mCurrentFragment instanceof AudioCatchFragment) {
            return;
        }
        if (isRapidPressing()) {
            return;
        }
        showAudioCatch();
    }

    @Click(R.id.footer_btn_info)
    protected void footerButtonInfoPressed() {
        if (ContextManager.isHUDVisible(this)) {
            return;
        }

        if (mCurrentFragment != null && mCurrentFragment instanceof InfoListFragment) {
            return;
        }
        if (isRapidPressing()) {
            return;
        }
        showInfoList();
    }

    /**
     * Returns true while a switch from the last 500 ms is still locking. Example: a tap at 0 ms
     * sets the flag and returns false, a tap at 300 ms returns true, and the handler posted for
     * 500 ms clears the flag so a tap at 600 ms goes through.
     */
    private boolean isRapidPressing() {
        if (mIsSwitchingFragment) {
            return true;
        }

        mIsSwitchingFragment = true;
        // The Handler is created on the UI thread, so the reset runs on that thread too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsSwitchingFragment = false;
            }
        }, 500);
        return false;
    }

    /**
     * Every fragment-based screen change goes through this method; callers that want a header
     * highlight must set it after this returns, because the last step clears both highlights.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        // 退会時はスタートアップ画面から起動し直す
        if (mIsQuit) {
            // After doQuit, the next screen request starts StartupActivity_ with no animation and
            // finishes this activity instead of showing the fragment.
            final Intent intent = new Intent(this, StartupActivity_.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
            return;
        }

        // A fragment opened from the top screen is tagged with "is_previous_top", and
        // onBackPressed checks that tag to show a fresh top screen instead of popping the back
        // stack.
        if (mCurrentFragment instanceof TopFragment) {
            Bundle bundle = fragment.getArguments();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putBoolean("is_previous_top", true);
            fragment.setArguments(bundle);
        }

        setLevel(false);
        // Set before commit, which the fragment manager carries out later, so guards that run in
        // the meantime already treat the new screen as current.
        mCurrentFragment = fragment;
        mIsBackKeyEnabled = false;
        FragmentManager fm = getFragmentManager();
        FragmentTransaction tran = fm.beginTransaction();
        // Most callers pass true; showInfoList passes false, so its replacement is not reversed
        // when the back stack is popped.
        if (addToBackStack) {
            tran.addToBackStack(null);
        }
        tran.replace(R.id.activity_app_container, fragment);
        tran.commit();

        setHeaderActive(false, false);
    }

    public void showWebViewFragment(String url, String title, String name) {
        showWebViewFragment(url, title, name, false);
    }

    /**
     * The bundle keys "url", "title", "name" and "is_external" are read by WebViewFragment; "name"
     * is also read by onResume and the header handlers ("register" and "exchange").
     */
    public void showWebViewFragment(String url, String title, String name, boolean isExternal) {
        Fragment fragment = new WebViewFragment_();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        bundle.putString("name", name);
        bundle.putBoolean("is_external", isExternal);
        fragment.setArguments(bundle);
        showFragment(fragment, true);
        // Calls setHeaderActive(false, false) a second time; callers such as showSettingsSignup
        // override it afterwards.
        setHeaderActive(false, false);
    }

    public void setMemberType(boolean isMember) {
        if (isMember) {
            headerViewMember.setVisibility(View.VISIBLE);
            headerViewNonMember.setVisibility(View.GONE);
        } else {
            headerViewMember.setVisibility(View.GONE);
            headerViewNonMember.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Highlights the footer button at index and shows the normal selector image on the other four.
     * Example: index 2 gives the audio catch button footer_btn_03_on; -1 matches no button, so all
     * five show their normal images.
     */
    public void setSelectedIndex(int index) {
        AQuery aq = new AQuery(this);
        int[] btnIds = {
                R.id.footer_btn_timeline,
                R.id.footer_btn_mypage,
                R.id.footer_btn_audio_catch,
                R.id.footer_btn_tv_guide,
                R.id.footer_btn_info
        };
        int[] onIds = {
                R.drawable.footer_btn_01_on,
                R.drawable.footer_btn_02_on,
                R.drawable.footer_btn_03_on,
                R.drawable.footer_btn_04_on,
                R.drawable.footer_btn_05_on
        };
        int[] offIds = {
                R.drawable.selector_nav1,
                R.drawable.selector_nav2,
                R.drawable.selector_nav3,
                R.drawable.selector_nav4,
                R.drawable.selector_nav5
        };
        for (int i = 0; i < btnIds.length; i++) {
            if (i == index) {
                aq.id(btnIds[i]).getImageView().setImageResource(onIds[i]);
            } else {
                aq.id(btnIds[i]).getImageView().setImageResource(offIds[i]);
            }
        }
    }

    public void setHeaderActive(boolean isExchangeActive, boolean isSignupActive) {
        headerButtonExchange.setSelected(isExchangeActive);
        headerButtonSignup.setSelected(isSignupActive);
    }

    public void setMile(int mile) {
        headerTextMile.setText(String.valueOf(mile));
    }

    public void setBackKeyEnabled(boolean isBackKeyEnabled) {
        this.mIsBackKeyEnabled = isBackKeyEnabled;
    }

    public void setLevel(boolean isSettings) {
    }

    /**
     * Clears persisted data and manager state, revokes Google access (its result is ignored) and
     * removes session cookies. It does not change the screen; it only sets mIsQuit, which
     * showFragment acts on the next time it is called.
     */
    public void doQuit() {
        PersistentManager.reset();
        NewPersistentManager.reset();
        BookmarkManager.reset();
        ClippingManager.reset();
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                    }
                });

        // セッションID削除
        CookieManager.getInstance().removeSessionCookie();

        mIsQuit = true;
    }

    @Override
    public void onBackPressed() {
        // A web view with page history goes back one page before the fragment itself is left.
        if (mCurrentFragment != null && mCurrentFragment instanceof WebViewFragment) {
            WebViewFragment fragment = (WebViewFragment) mCurrentFragment;
            if (fragment.getWebView().canGoBack()) {
                fragment.getWebView().goBack();
                return;
            }
        }

        // The title bar back button belongs to the current screen's layout; when it is missing or
        // not visible, the back key does nothing here.
        View view = findViewById(R.id.titlebar_btn_back);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            Bundle bundle = mCurrentFragment.getArguments();
            // For screens opened from the top screen, a new top fragment is shown instead of
            // popping the back stack.
            if (bundle != null && bundle.getBoolean("is_previous_top")) {
                showTop();
            } else {
                // Default handling pops the back stack, or finishes the activity when the stack is
                // empty.
                super.onBackPressed();
            }
        }
    }

    public void showTop() {
        showFragment(new TopFragment_(), true);
        setSelectedIndex(0);
    }

    public void showTvGuide() {
        showFragment(new TVGuideFragment_(), true);
        setSelectedIndex(3);
    }

    /**
     * Opens the URL in BrowserActivity_ as a separate activity with its transition animation
     * turned off; the fragment stack is left as it is.
     */
    public void showBrowser(String url) {
        Intent intent = new Intent(this, BrowserActivity_.class);
        intent.putExtra("url", url);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    public void showAlarmList() {
        showFragment(new AlarmListFragment_(), true);
        setSelectedIndex(3);
    }

    public void showMyPageClipping() {
        // MyPageFragment opens on the given page: 0 clipping, 1 alarm, 2 history, 3 bookmark; each
        // variant highlights footer index 1.
        showFragment(MyPageFragment_.builder().page(0).build(), true);
        setSelectedIndex(1);
    }

    public void showMyPageAlarm() {
        showFragment(MyPageFragment_.builder().page(1).build(), true);
        setSelectedIndex(1);
    }

    public void showMyPageHistory() {
        showFragment(MyPageFragment_.builder().page(2).build(), true);
        setSelectedIndex(1);
    }

    public void showMyPageBookmark() {
        showFragment(MyPageFragment_.builder().page(3).build(), true);
        setSelectedIndex(1);
    }

    public void showTimeline() {
        showFragment(new TimelineFragment_(), true);
        setSelectedIndex(0);
    }

    public void showMetaDetail(TVMeta meta) {
        Fragment fragment = new MetaDetailFragment_();
        Bundle bundle = new Bundle();
        bundle.putParcelable("tv_meta", meta);
        fragment.setArguments(bundle);
        showFragment(fragment, true);
        setSelectedIndex(0);
    }

    public void showClippingList() {
        showFragment(new ClippingListFragment_(), true);
        setSelectedIndex(-1);
    }

    public void showAudioCatch() {
        showFragment(new AudioCatchFragment_(), true);
        setSelectedIndex(2);
    }

    /**
     * Argument names differ from the builder fields: title goes to mProgramName, iconUrl to
     * mImageUrl, isSkipIntroduction to isLinkage, recordId to soundLinkageId and isRecorded to
     * isDuplicate.
     */
    public void showAudioCatchResult(
            boolean isSignedIn,
            String eventId,
            String onAirDate,
            String title,
            String iconUrl,
            String mile,
            boolean isSkipIntroduction,
            String recordId,
            boolean isRecorded
    ) {

        AudioCatchResultFragment_.FragmentBuilder_ bld = AudioCatchResultFragment_.builder();
        bld.mSignedIn(isSignedIn)
                .mEventId(eventId)
                .mOnAirDate(onAirDate)
                .mProgramName(title)
                .mImageUrl(iconUrl)
                .mMile(mile)
                .isLinkage(isSkipIntroduction)
                .soundLinkageId(recordId)
                .isDuplicate(isRecorded);

        showFragment(bld.build(), true);
        setSelectedIndex(2);
    }

    public void showAudioCatchSignup(String eventId, String onAirDate, String next) {
        showWebViewFragment(BrowserManager.getURLForRegister(eventId, onAirDate, next), "会員登録", "register");
        // Must come after showWebViewFragment, which clears both header highlights.
        setHeaderActive(false, true);
    }

    public void showInfoList() {
        // The only screen shown with addToBackStack false.
        showFragment(new InfoListFragment_(), false);
        setSelectedIndex(4);
    }

    public void showInfoDetail(Info info) {
        Fragment fragment = new InfoDetailFragment_();
        Bundle bundle = new Bundle();
        bundle.putParcelable("info", info);
        // showInfoDetail and showPushHistory build the same fragment and differ only in the
        // "push_history_mode" flag.
        bundle.putBoolean("push_history_mode", false);
        fragment.setArguments(bundle);
        showFragment(fragment, true);
        setSelectedIndex(4);
    }

    public void showPushHistory(Info info) {
        Fragment fragment = new InfoDetailFragment_();
        Bundle bundle = new Bundle();
        bundle.putParcelable("info", info);
        bundle.putBoolean("push_history_mode", true);
        fragment.setArguments(bundle);
        showFragment(fragment, true);
        setSelectedIndex(4);
    }

    public void showSettingsMenu() {
        showFragment(new SettingsMenuFragment_(), true);
        setSelectedIndex(-1);
    }

    public void showSettingsHistory() {
        showWebViewFragment(BrowserManager.getURLForHistory(), "マイル履歴", "");
        setSelectedIndex(-1);
    }

    public void showSettingsBookmarks() {
        showWebViewFragment(BrowserManager.getURLForBookmarks(), "お気に入り一覧", "");
        setSelectedIndex(-1);
    }

    public void showSettingsAlarmList() {
        showFragment(new AlarmListFragment_(), true);
        setSelectedIndex(-1);
    }

    public void showSettingsPushNotification() {
        showFragment(new PushNotificationFragment_(), true);
        setSelectedIndex(-1);
    }

    public void showSettingsSleepMode() {
        showFragment(new SleepModeFragment_(), true);
        setSelectedIndex(-1);
    }

    public void showSettingsSignup() {
        showWebViewFragment(BrowserManager.getURLForRegister(), "会員登録", "register");
        setSelectedIndex(-1);
        // Highlights the signup button after showWebViewFragment has cleared it; onResume restores
        // it from the "register" name.
        setHeaderActive(false, true);
    }

    public void showSettingsHelp() {
        showWebViewFragment(BrowserManager.getURLForHelp(), "ヘルプ", "help");
        setSelectedIndex(-1);
    }

    public void showSettingsDisclaimers() {
        showWebViewFragment(BrowserManager.getURLForDisclaimers(), "免責事項", "");
        setSelectedIndex(-1);
    }

    public void showSettingsSubMenu() {
        showFragment(new SettingsSubMenuFragment_(), true);
        setSelectedIndex(-1);
    }

    public void showSettingsTerms() {
        showWebViewFragment(BrowserManager.getURLForTerms(), "利用規約", "");
        setSelectedIndex(-1);
    }

    public void showSettingsPrivacy() {
        showWebViewFragment(BrowserManager.getURLForPrivacy(), "プライバシーポリシー", "");
        setSelectedIndex(-1);
    }

    public void showSettingsCopyrights() {
        showFragment(new CopyrightsFragment_(), true);
        setSelectedIndex(-1);
    }

    public void showSettingsExchange() {
        // The name "exchange" lets headerButtonExchangePressed and onResume recognise this page.
        showWebViewFragment(BrowserManager.getURLForExchange(), "プレゼント応募", "exchange");
        setSelectedIndex(-1);
        setHeaderActive(true, false);
    }

    public void showQuitPage1() {
        showFragment(new QuitPage1Fragment_(), true);
        setSelectedIndex(-1);
    }

    public void showQuitPage2(String id, String detail) {
        Fragment fragment = new QuitPage2Fragment_();
        Bundle bundle = new Bundle();
        // The id is stored under "reason" and detail under "details", the keys QuitPage2Fragment
        // reads.
        bundle.putString("reason", id);
        bundle.putString("details", detail);
        fragment.setArguments(bundle);
        showFragment(fragment, true);
        setSelectedIndex(-1);
    }

    public void showQuitPage3(String type, String url) {
        Fragment fragment = new QuitPage3Fragment_();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        showFragment(fragment, true);
        setSelectedIndex(-1);
    }

    public void showNewsDetail(String url, boolean isExternal) {
        showWebViewFragment(url, "詳細", "", isExternal);
        setSelectedIndex(-1);
    }

    public void showTvaPostDetail(String url, boolean isExternal) {
        showWebViewFragment(url, "詳細", "", isExternal);
        setSelectedIndex(-1);
    }

    /**
     * showQr and showMStation keep the default activity transition; showFigureSync and showTadaya
     * turn it off.
     */
    public void showQr() { QrActivity_.intent(this).start(); }

    public void showMStation() {
        MStationActivity_.intent(this).start();
    }

    public void showFigureSync() {
        LogUtil.d("IN");
        Figure2019SyncActivity_.intent(this).start();
        overridePendingTransition(0, 0);

    }

    public void showTadaya() {
        LogUtil.d("IN");
        startActivity(new Intent(this, TadayaActivity.class));
        overridePendingTransition(0, 0);
    }

    public void showAudioCatchLinkage(String prev, String next) {
        // Passes prev and next through the generated intent builder to LinkageAudioCatchActivity_.
        LinkageAudioCatchActivity_.intent(this).prev(prev).next(next).start();
    }

    /**
     * GONE removes the header or footer from layout instead of only hiding it.
     */
    public void toggleHeaderFooter(boolean isHeaderActive, boolean isFooterActive) {
        header.setVisibility(isHeaderActive ? View.VISIBLE : View.GONE);
        footer.setVisibility(isFooterActive ? View.VISIBLE : View.GONE);
    }

    /**
     * Request code given to the Play Services error dialog in checkPlayServices.
     */
    static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    static final String TAG = Activity.class.getSimpleName();

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }
}
