/*
 * Hosts the my-page screen: a header of four buttons above a content area, into which one child
 * fragment is placed according to the "page" argument. Once the views are bound, afterViews picks
 * the clipping list, the alarm list, or a web view for history or bookmarks, and disables the
 * matching header button. A disabled button cannot fire its click, so the current tab cannot be
 * chosen again. Header clicks do not swap the content here; they call back into AppActivity.
 * onStop calls BookmarkManager.updateBookmarks every time the fragment stops.
 */
package jp.co.syrodex.secondscreen.ui.fragment.mypage;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.widget.Button;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.tv.BookmarkManager;
import jp.co.syrodex.secondscreen.manager.ui.BrowserManager;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.fragment.settings.AlarmListFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.timeline.ClippingListFragment_;
import jp.co.syrodex.secondscreen.ui.fragment.webview.WebViewFragment_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_mypage)
public class MyPageFragment extends Fragment {

    /**
     * Values of the "page" argument. The switch in afterViews has no default, so any other value
     * leaves the content area empty and every header button enabled.
     */
    private static final int PAGE_CLIPPING = 0;
    private static final int PAGE_ALARM = 1;
    private static final int PAGE_HISTORY = 2;
    private static final int PAGE_BOOKMARK = 3;

    /**
     * Filled from the arguments under "page" before the views exist. When the key is absent it
     * keeps the int default 0, which opens the clipping list.
     */
    @FragmentArg("page")
    int page;

    @ViewById(R.id.mypage_header_btn_clipping)
    Button mButtonClipping;

    @ViewById(R.id.mypage_header_btn_alarm)
    Button mButtonAlarm;

    @ViewById(R.id.mypage_header_btn_history)
    Button mButtonHistory;

    @ViewById(R.id.mypage_header_btn_bookmark)
    Button mButtonBookmark;

    @AfterViews
    protected void afterViews() {
        switch (page) {
            case PAGE_CLIPPING:
                // Passed false, so this first content is not recorded on the back stack.
                showFragment(ClippingListFragment_.builder().build(), false);
                mButtonClipping.setEnabled(false);
                break;
            case PAGE_ALARM:
                showFragment(AlarmListFragment_.builder().isMyPage(true).build(), false);
                mButtonAlarm.setEnabled(false);
                break;
            case PAGE_HISTORY:
                // Unlike the two cases above, this path goes through showWebViewFragment, which
                // always adds its transaction to the back stack.
                showWebViewFragment(BrowserManager.getURLForHistory(),
                        "マイル履歴", "");
                mButtonHistory.setEnabled(false);
                break;
            case PAGE_BOOKMARK:
                showWebViewFragment(BrowserManager.getURLForBookmarks(),
                        "お気に入り一覧", "");
                mButtonBookmark.setEnabled(false);
                break;
        }
    }

    /**
     * Each resume marks index 1 as selected in the host activity. The cast requires the host to be
     * an AppActivity.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((AppActivity)getActivity()).setSelectedIndex(1);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs after super.onStop, whichever page is showing.
        BookmarkManager.updateBookmarks();
    }

    /**
     * All four click handlers only delegate to the activity. This fragment never swaps its own
     * content in response to a header click.
     */
    @Click(R.id.mypage_header_btn_clipping)
    public void showClipping() {
        ((AppActivity)getActivity()).showMyPageClipping();
    }

    @Click(R.id.mypage_header_btn_alarm)
    public void showAlarm() {
        ((AppActivity)getActivity()).showMyPageAlarm();
    }

    @Click(R.id.mypage_header_btn_history)
    public void showHistory() {
        ((AppActivity)getActivity()).showMyPageHistory();
    }

    @Click(R.id.mypage_header_btn_bookmark)
    public void showBookmark() {
        ((AppActivity)getActivity()).showMyPageBookmark();
    }

    /**
     * Replaces whatever is in mypage_content. When addBackStack is true, the replace is recorded
     * under no name, so Back reverses it. The call is skipped once the view is destroyed, because
     * the container no longer exists.
     */
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void showFragment(Fragment fragment, boolean addBackStack) {
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();

        if (addBackStack) {
            ft.addToBackStack(null);
        }
        ft.replace(R.id.mypage_content, fragment);
        ft.commit();
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void showWebViewFragment(String url, String title, String name) {
        // The name argument is passed through as given; both callers in this class pass an empty
        // string.
        Fragment webViewFragment = WebViewFragment_.builder().isMyPage(true)
                .url(url).title(title).name(name).build();
        showFragment(webViewFragment, true);
    }
}
