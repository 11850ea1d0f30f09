/*
 * Supplies four tutorial page fragments to a ViewPager and gives each one the controller, so a
 * page can ask the host to move forward or back. setController must run before getItem is called,
 * or the pages receive null.
 */
package jp.co.syrodex.secondscreen.ui.fragment.startup;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import jp.co.syrodex.secondscreen.ui.fragment.startup.tutorial.TutorialPagerBaseFragment;
import jp.co.syrodex.secondscreen.ui.fragment.startup.tutorial.TutorialPagerFragment1_;
import jp.co.syrodex.secondscreen.ui.fragment.startup.tutorial.TutorialPagerFragment2_;
import jp.co.syrodex.secondscreen.ui.fragment.startup.tutorial.TutorialPagerFragment3_;
import jp.co.syrodex.secondscreen.ui.fragment.startup.tutorial.TutorialPagerFragment4_;

public class TutorialFragmentPagerAdapter extends FragmentPagerAdapter {
	
	TutorialPagerController mController;
	
	/**
	 * Implemented by TutorialFragment, which moves its ViewPager when a page calls these.
	 */
	public interface TutorialPagerController {
		public void nextPage();
		public void previousPage();
	}
	
	public TutorialFragmentPagerAdapter(FragmentManager fm){
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		TutorialPagerBaseFragment fragment = null;
		// Builds a fresh page for positions 0 to 3. Any other position returns null, which
		// getCount keeps the pager from requesting.
		switch (position) {
		case 0:
			fragment = new TutorialPagerFragment1_();
			break;
		case 1:
			fragment = new TutorialPagerFragment2_();
			break;
		case 2:
			fragment = new TutorialPagerFragment3_();
			break;
		case 3:
			fragment = new TutorialPagerFragment4_();
			break;
		default:
			break;
		}
		if (fragment != null) {
			fragment.setController(mController);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Must match the cases in getItem and the page bounds hard-coded in TutorialFragment.
		return 4;
	}

	public void setController(TutorialPagerController mController) {
		this.mController = mController;
	}

}
