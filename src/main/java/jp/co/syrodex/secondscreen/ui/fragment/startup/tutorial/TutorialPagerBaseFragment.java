package jp.co.syrodex.secondscreen.ui.fragment.startup.tutorial;

import android.app.Fragment;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.ui.fragment.startup.TutorialFragmentPagerAdapter;

import org.androidannotations.annotations.Click;

/**
 * One tutorial page. A tap on the page turns to the next one through the controller.
 */
public class TutorialPagerBaseFragment extends Fragment {

    TutorialFragmentPagerAdapter.TutorialPagerController mController;

    public void setController(TutorialFragmentPagerAdapter.TutorialPagerController controller) {
        mController = controller;
    }

    @Click(R.id.fragment_tutorial_page)
    protected void pagePressed() {
        // A page the pager re-attached after re-creation was not given a controller; its host is.
        TutorialFragmentPagerAdapter.TutorialPagerController controller = mController;
        if (controller == null && getParentFragment() instanceof TutorialFragmentPagerAdapter.TutorialPagerController) {
            controller = (TutorialFragmentPagerAdapter.TutorialPagerController) getParentFragment();
        }
        if (controller != null) {
            controller.nextPage();
        }
    }
}
