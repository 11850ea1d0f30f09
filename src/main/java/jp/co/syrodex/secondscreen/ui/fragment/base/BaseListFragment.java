/*
 * ListFragment counterpart of BaseFragment. It builds a FragmentHelper in onCreate and routes the
 * titlebar back button in the same way: with is_previous_top set to true, the hosting AppActivity
 * shows the top screen; otherwise the back stack is popped. setupTitlebar depends on mHelper, so
 * it must be called after onCreate.
 */
package jp.co.syrodex.secondscreen.ui.fragment.base;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;

import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.helper.FragmentHelper;

public class BaseListFragment extends ListFragment {
    protected FragmentHelper mHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new FragmentHelper(this);
    }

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
        // A missing is_previous_top key reads as false, which leads to popBackStack.
        if (arguments != null && arguments.getBoolean("is_previous_top")) {
            // トップ画面に戻る場合（activityでFragmentの切り替えを行う）
            AppActivity activity = (AppActivity) getActivity();
            activity.showTop();
        } else {
            // 一つ前の画面に戻る場合
            getFragmentManager().popBackStack();
        }
    }
}
