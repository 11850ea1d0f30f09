/*
 * Final step of the quit flow: shows or hides a social area and button according to the type
 * argument, and calls the activity's doQuit as soon as the views are ready. When the button is
 * pressed, it opens the url argument in a browser.
 */
package jp.co.syrodex.secondscreen.ui.fragment.settings.quit;

import android.view.View;
import android.widget.Button;

import com.google.common.base.Strings;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_settings_quit_page3)
public class QuitPage3Fragment extends BaseFragment {
    @FragmentArg("type") String type;
    @FragmentArg("url") String url;
    @ViewById(R.id.fragment_settings_quit_page3_sns_area) View mSnsArea;
    @ViewById(R.id.fragment_settings_quit_page3_btn_sns) Button mButtonSns;

    @AfterViews
    protected void afterViews() {
        setupTitlebar("退会", false);

        // Type null, empty or "sm" hides both; "tw" shows the area only; "go" hides both through
        // the inner branch; any other value, such as "x", shows the area and the button.
        if (Strings.isNullOrEmpty(type) || ("sm".equals(type))) {
            mSnsArea.setVisibility(View.GONE);
            mButtonSns.setVisibility(View.GONE);
        } else {
            mSnsArea.setVisibility(View.VISIBLE);
            if ("tw".equals(type) || "go".equals(type)) {
                if ("go".equals(type)) {
                    mSnsArea.setVisibility(View.GONE);
                }
                mButtonSns.setVisibility(View.GONE);
            } else {
                mButtonSns.setVisibility(View.VISIBLE);
            }
        }

        ((AppActivity) getActivity()).doQuit();
    }

    @Click(R.id.fragment_settings_quit_page3_btn_sns)
    protected void buttonSnsPressed() {
        ((AppActivity) getActivity()).showBrowser(url);
    }
}
