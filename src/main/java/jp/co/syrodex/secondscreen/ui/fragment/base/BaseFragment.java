/*
 * Base Fragment that creates a FragmentHelper in onCreate and forwards titlebar and header/footer
 * changes to it. It also decides where the titlebar back button leads. mHelper is null until
 * onCreate has run, so the toggle and setup methods must be called after that.
 */
package jp.co.syrodex.secondscreen.ui.fragment.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.helper.FragmentHelper;

public class BaseFragment extends Fragment {
    protected FragmentHelper mHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new FragmentHelper(this);
    }

    protected void toggleTitlebar(boolean displayTitlebar) {
        mHelper.toggleTitlebar(displayTitlebar);
    }

    protected void toggleHeaderFooter(boolean displayHeader, boolean displayFooter) {
        mHelper.toggleHeaderFooter(displayHeader, displayFooter);
    }

    // titlebarのセットアップ
    protected void setupTitlebar(String title, boolean displayBack) {
        mHelper.setupTitlebar(title, displayBack, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // タイトルバーのバックボタンがクリック:
                titlebarButtonBackPressed();
            }
        });
    }

    // タイトルバーのバックボタンがクリック:
    public void titlebarButtonBackPressed() {
        Bundle arguments = getArguments();
        // getBoolean returns false for a missing key, so without an is_previous_top entry the back
        // button pops the back stack.
        if (arguments != null && arguments.getBoolean("is_previous_top")) {
            // トップ画面に戻る場合（activityでFragmentの切り替えを行う）
            AppActivity activity = (AppActivity) getActivity();
            // The hosting activity must be an AppActivity here; any other host makes the cast
            // above throw ClassCastException.
            activity.showTop();
        } else {
            // 一つ前の画面に戻る場合
            getFragmentManager().popBackStack();
        }
    }
}
