/*
 * Shows one notice passed in as a fragment argument: its title, an optional photo, a date, body
 * text with tappable web links, and an optional button that opens a further URL. All of the work
 * happens in afterViews, which InfoDetailFragment_ calls only after it has injected the arguments
 * and looked up the five views, so mInfo and the view fields are already set when it runs. Link
 * taps in the body and taps on the button both end in the hosting AppActivity's showBrowser, so
 * the host activity must be an AppActivity.
 */
package jp.co.syrodex.secondscreen.ui.fragment.info;

import android.net.Uri;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.model.Info;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;
import jp.co.syrodex.secondscreen.ui.fragment.top.MutableLinkMovementMethod;
import jp.co.syrodex.secondscreen.util.DateFormatUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

/**
 * @title   : お知らせ詳細画面
 * @summary : お知らせの詳細
 */
@EFragment(R.layout.fragment_info_detail)
public class InfoDetailFragment extends BaseFragment {

    /**
     * Filled from the "info" argument before afterViews runs; afterViews reads it without a null
     * check, so every caller has to supply it.
     */
    @FragmentArg("info") Info mInfo;
    @FragmentArg("push_history_mode") boolean mPushHistoryMode;

    @ViewById(R.id.fragment_info_detail_lbl_title) TextView mLabelTitle;
    @ViewById(R.id.fragment_info_detail_img_photo) ImageView mImagePhoto;
    @ViewById(R.id.fragment_info_detail_lbl_date) TextView mLabelDate;
    @ViewById(R.id.fragment_info_detail_lbl_description) TextView mLabelDescription;
    @ViewById(R.id.fragment_info_detail_btn_detail) Button mButtonDetail;

    // 画面表示直後
    @AfterViews
    protected void afterViews() {
        setupTitlebar("お知らせ", true);

        String title = mInfo.getValue("title");
        mLabelTitle.setText(title);

        String pictureUrl = mInfo.getValue("picture_url");
        if (Strings.isNullOrEmpty(pictureUrl) == false &&
                pictureUrl.startsWith("http://appli/") == false &&
                pictureUrl.startsWith("http://otoku/") == false) {
            mImagePhoto.setVisibility(View.VISIBLE);
            // The loader's shared instance fetches the image and sets it on the view when it is
            // ready, so the view can stay empty for a moment.
            ImageLoader.getInstance().displayImage(pictureUrl, mImagePhoto);
        } else {
            // GONE rather than INVISIBLE, so the layout takes back the photo's space.
            mImagePhoto.setVisibility(View.GONE);
        }

        // Uses the same fallback as the list rows, where a missing publish date is replaced by the
        // notice date, so both screens show the same date for a notice.
        Date publishDate = mInfo.getPublishDate();
        if (publishDate == null) {
            publishDate = mInfo.getNoticeDate();
        }
        mLabelDate.setText(DateFormatUtil.format("yyyy年M月d日(E) H:mm", publishDate));

        String detail = mInfo.getValue("detail");
        // An empty or missing "detail" falls back to "program_name", so the body is not left blank
        // when only the program name is known.
        if (Strings.isNullOrEmpty(detail)) detail = mInfo.getValue("program_name");
        mLabelDescription.setText(detail);

        // URLリンク設定
        MutableLinkMovementMethod method = new MutableLinkMovementMethod();
        // Link taps go to the app's own browser screen through the activity, not to the default
        // link handling.
        method.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(TextView text, Uri url) {
                ((AppActivity)getActivity()).showBrowser(url.toString());
            }
        });
        mLabelDescription.setMovementMethod(method);
        // Scans the text that was already set and turns web URLs into link spans, so this must
        // stay after setText.
        Linkify.addLinks(mLabelDescription, Linkify.WEB_URLS);

        // URL設定
        final String url = mInfo.getValue("url");
        // The detail button appears only when the notice carries a non-empty "url".
        if (Strings.isNullOrEmpty(url) == false) {
            mButtonDetail.setVisibility(View.VISIBLE);

            // 詳細リンク
            mButtonDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reachability is checked again on every tap; when it fails, this handler does
                    // nothing more.
                    if (!NetworkManager.checkReachable(getActivity()))
                        return;
                    ((AppActivity) getActivity()).showBrowser(url);
                }
            });
        } else {
            mButtonDetail.setVisibility(View.GONE);
        }
    }
}
