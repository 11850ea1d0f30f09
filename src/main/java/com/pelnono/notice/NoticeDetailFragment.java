/*
 * Full-screen notice detail built from four strings passed through fragment arguments. The view
 * shows a fixed title bar with a back button, an optional image, the title, and a summary whose
 * web URLs are linkified. Link taps in the summary and on the optional link area both go to the
 * hosting AppActivity's showBrowser.
 */
package com.pelnono.notice;

import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;
import jp.co.syrodex.secondscreen.ui.fragment.top.MutableLinkMovementMethod;

public class NoticeDetailFragment extends BaseFragment
{
    private static final String ARGS_KEY_TITLE = "title";
    private static final String ARGS_KEY_SUMMARY = "summary";
    private static final String ARGS_KEY_LINK_URL = "link_url";

    /**
     * Arguments survive fragment re-creation, so the view reads all values back from the Bundle
     * rather than from fields.
     */
    public static NoticeDetailFragment newInstance(String title, String summary, String linkUrl, String imageUrl)
    {
        NoticeDetailFragment fragment = new NoticeDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_TITLE, title);
        args.putString(ARGS_KEY_SUMMARY, summary);
        args.putString(ARGS_KEY_LINK_URL, linkUrl);
        args.putString("image_url", imageUrl);
        fragment.setArguments(args);
        return fragment;
    }


    View mRootLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootLayout = inflater.inflate(R.layout.notice_detail_fragment, container, false);

        // ヘッダー部
        ((TextView) mRootLayout.findViewById(R.id.titlebar_txt_title)).setText("お知らせ");
        ((ImageButton) mRootLayout.findViewById(R.id.titlebar_btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Returns to whichever fragment was below this one on the back stack.
                getFragmentManager().popBackStack();
            }
        });

        // Assumes the fragment was made by newInstance; without arguments the reads below would
        // fail.
        Bundle args = getArguments();

        // 画像切り替え
        ImageView image = (ImageView) mRootLayout.findViewById(R.id.notice_detail_image);
        String imageUrl = args.getString("image_url");
        // A null or empty URL leaves the image at the visibility set in the layout.
        if (!Strings.isNullOrEmpty(imageUrl)) {
            image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(imageUrl, image);
        }

        // 中身部分
        final TextView title = (TextView) mRootLayout.findViewById(R.id.notice_detail_title);
        TextView summary = (TextView) mRootLayout.findViewById(R.id.notice_detail_text);
        RelativeLayout linkArea = (RelativeLayout) mRootLayout.findViewById(R.id.notice_detail_link_area);

        title.setText(args.getString(ARGS_KEY_TITLE));

        MutableLinkMovementMethod linkMovementMethod = new MutableLinkMovementMethod();
        linkMovementMethod.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(TextView widget, Uri uri)
            {
                // The host activity must be an AppActivity, or this cast throws on click.
                AppActivity activity = (AppActivity) getActivity();
                activity.showBrowser(uri.toString());
            }
        });

        summary.setMovementMethod(linkMovementMethod);
        summary.setText(args.getString(ARGS_KEY_SUMMARY));
        // Linkify runs after setText because it scans the text already set, turning web URLs into
        // spans that the movement method routes to the listener above.
        Linkify.addLinks(summary, Linkify.WEB_URLS);

        String linkUrl = args.getString(ARGS_KEY_LINK_URL);
        // Null and empty URLs both hide the whole link area.
        if (Strings.isNullOrEmpty(linkUrl)) {
            linkArea.setVisibility(View.GONE);
        } else {
            linkArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The URL is read again from the arguments at click time rather than captured
                    // from the outer variable.
                    Bundle args = getArguments();
                    String linkUrl = args.getString(ARGS_KEY_LINK_URL);
                    AppActivity activity = (AppActivity) getActivity();
                    activity.showBrowser(linkUrl);
                }
            });
        }

        return mRootLayout;
    }

}
