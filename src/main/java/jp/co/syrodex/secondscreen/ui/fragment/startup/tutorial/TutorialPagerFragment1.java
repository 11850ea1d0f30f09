/*
 * Tutorial page shown with layout fragment_tutorial_page1; a tap on it turns to the next page.
 */
package jp.co.syrodex.secondscreen.ui.fragment.startup.tutorial;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_tutorial_page1)
public class TutorialPagerFragment1 extends TutorialPagerBaseFragment {
}
