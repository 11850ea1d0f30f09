/*
 * Shows one banner image stretched to the screen width and turns taps on it into navigation. Once
 * the views are bound, afterViews starts an asynchronous load. When the load completes, the
 * listener sets the view height to keep the image's aspect ratio and posts a BannerDisplayInfo on
 * the default EventBus. The host activity must be an AppActivity, since the click handler casts
 * getActivity() to it.
 */
package jp.co.syrodex.secondscreen.ui.fragment.top;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.SecondScreenApplication_;
import jp.co.syrodex.secondscreen.manager.core.CommandManager;
import jp.co.syrodex.secondscreen.manager.ui.BrowserManager;
import jp.co.syrodex.secondscreen.model.TVBanner;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;

@EFragment(R.layout.fragment_banner)
public class BannerFragment extends Fragment {

    @ViewById(R.id.fragment_banner_image)
    ImageView mImage;
    @FragmentArg("banner")
    TVBanner banner;

    @AfterViews
    protected void afterViews() {
        ImageLoader.getInstance().displayImage(banner.getImageUrl(), mImage, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                WindowManager windowManager = (WindowManager) SecondScreenApplication_.getInstance().getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // The scale maps the bitmap width onto the screen width: a 540x200 bitmap on a
                // 1080-pixel-wide screen gives 2.0, a height of 400 and an event carrying
                // 1080x400.
                double scale = (float) size.x / loadedImage.getWidth();
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                ImageView targetView = (ImageView) view;
                // FIT_XY stretches to the view bounds without keeping proportions, so the height
                // set next is what preserves the aspect ratio.
                targetView.setScaleType(ImageView.ScaleType.FIT_XY);
                lp.height = (int) (loadedImage.getHeight() * scale);
                EventBus.getDefault().post(new BannerDisplayInfo(BannerFragment.this.banner, (int) (loadedImage.getWidth() * scale), (int) (loadedImage.getHeight() * scale)));

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = banner.getLinkUrl();

                // Links that CommandManager recognises go to it; others pass through
                // BrowserManager.getSecureURL into the activity's web view, and then -1 is passed
                // to setSelectedIndex.
                if(CommandManager.canHandleUrl(url)){
                    CommandManager.handleUrl(url, (AppActivity) getActivity());
                } else {
                    ((AppActivity) getActivity()).showWebViewFragment(
                            BrowserManager.getSecureURL(url), null, null);
                    ((AppActivity) getActivity()).setSelectedIndex(-1);
                }
            }

        });
    }

    /**
     * Event posted after each completed image load, pairing the banner with the pixel width and
     * height it is drawn at, both truncated to int.
     */
    public static class BannerDisplayInfo{
        private final TVBanner banner;
        private final int width;
        private final int height;

        public BannerDisplayInfo(TVBanner banner, int width, int height) {
            this.banner = banner;
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public TVBanner getBanner() {
            return banner;
        }
    }
}
