/*
 * Shows a four-page tutorial in a ViewPager with dot indicators, arrow buttons, and skip/top
 * buttons that lead to StartupActivity's top screen. afterViews installs the adapter, registers
 * this fragment as both the page listener and the adapter's controller, fades out a sample image
 * and draws the initial state. Arrow clicks and page fragments, through the controller, move the
 * pager. The pager then calls onPageSelected, which stores the index, and updateState redraws dots
 * and buttons from it.
 */
package jp.co.syrodex.secondscreen.ui.fragment.startup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.ui.activity.StartupActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_startup_tutorial)
public class TutorialFragment extends BaseFragment implements ViewPager.OnPageChangeListener, TutorialFragmentPagerAdapter.TutorialPagerController {

    @ViewById(R.id.fragment_tutorial_pager)
    ViewPager mViewPager;

    @ViewById(R.id.fragment_startup_tutorial_btn_skip)
    ImageButton mButtonSkip;

    @ViewById(R.id.fragment_startup_tutorial_btn_top)
    ImageButton mButtonTop;

    @ViewById(R.id.fragment_startup_tutorial_img_dot1)
    ImageView mImageDot1;
    
    @ViewById(R.id.fragment_startup_tutorial_img_dot2)
    ImageView mImageDot2;

    @ViewById(R.id.fragment_startup_tutorial_img_dot3)
    ImageView mImageDot3;

    @ViewById(R.id.fragment_startup_tutorial_img_dot4)
    ImageView mImageDot4;

    @ViewById(R.id.fragment_startup_tutorial_btn_arrow_left)
    ImageButton mButtonArrowLeft;

    @ViewById(R.id.fragment_startup_tutorial_btn_arrow_right)
    ImageButton mButtonArrowRight;
    
    @ViewById(R.id.fragment_startup_tutorial_img_sample)
    ImageView mImageSample;
    
    TutorialFragmentPagerAdapter mAdapter;
    /**
     * Index of the page shown, from 0 to 3; set by onPageSelected and read by updateState.
     */
    int mCurrentIndex;

	@AfterViews
	protected void afterViews() {
		setupTitlebar("チュートリアル", false);

        mAdapter = new TutorialFragmentPagerAdapter(getChildFragmentManager());
        // Set before the pager requests pages, because getItem hands mController to each page
        // fragment it creates.
        mAdapter.setController(this);

        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(this);
        mCurrentIndex = 0;
        
        
        // サンプル画像をフェードアウトさせる
        ObjectAnimator animator = ObjectAnimator.ofFloat(mImageSample, "alpha", 1f, 0f); // 透過度を変化させる

        // アニメーション時間を指定
        animator.setDuration(1000);
        // Hides the image once it is fully transparent, so it no longer takes up layout space over
        // the pager.
        animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mImageSample.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {

			}
		});
        // アニメーション開始までの遅延を指定
        animator.setStartDelay(1000);
        // The image stays opaque for one second after setup, then fades over one more second.
        animator.start();
        
        // Draws the page-0 state now, since no page selection has been reported yet.
        updateState();
	}

    @UiThread
    @IgnoreWhen(value = IgnoreWhen.State.VIEW_DESTROYED)
    protected void updateState() {
    	// Array order matches page index. For example, index 2 turns on dot3 and turns off the
    	// other three.
    	ImageView imgArray[]={mImageDot1,mImageDot2,mImageDot3,mImageDot4};
    	for( int i = 0; i < imgArray.length; i++ ){
    		if(i == mCurrentIndex){
    			imgArray[i].setImageResource(R.drawable.tutorial_progress_dot_on);
    		}else {
    			imgArray[i].setImageResource(R.drawable.tutorial_progress_dot_off);
    		}
		}
    	
    	if(mCurrentIndex == 0){
    		mButtonArrowLeft.setVisibility(View.GONE);
    	}else {
    		mButtonArrowLeft.setVisibility(View.VISIBLE);
    	}
    	
    	// On the last page, index 3, skip is swapped for top and the right arrow is hidden. The
    	// value 3 must stay one less than the adapter's count of 4.
    	if(3 == mCurrentIndex){
    		mButtonArrowRight.setVisibility(View.GONE);
    		
    		mButtonSkip.setVisibility(View.GONE);    	
    		mButtonTop.setVisibility(View.VISIBLE);
    	}else {
    		mButtonArrowRight.setVisibility(View.VISIBLE);
    		
    		mButtonSkip.setVisibility(View.VISIBLE);    
    		mButtonTop.setVisibility(View.GONE);
    	}
    }

	@Click(R.id.fragment_startup_tutorial_btn_skip)
    protected void buttonSkipPressed() {
        ((StartupActivity)getActivity()).showTop();
    }


	@Click(R.id.fragment_startup_tutorial_btn_top)
    protected void buttonTopPressed() {
        ((StartupActivity)getActivity()).showTop();
    }

    
	@Click(R.id.fragment_startup_tutorial_btn_arrow_left)
	@Override
	public void previousPage() {
		if(mViewPager != null){
        	// Stays on the first page instead of asking for index -1.
        	int index = mViewPager.getCurrentItem() - 1;
        	if(index >= 0){
        		mViewPager.setCurrentItem(index, true);
        	}
		}
	}
	
	@Click(R.id.fragment_startup_tutorial_btn_arrow_right)
	@Override
	public void nextPage() {
		if(mViewPager != null){
        	int index = mViewPager.getCurrentItem() + 1;
        	// The limit of 4 matches the adapter's getCount, so the pager never moves past the
        	// last page.
        	if(index < 4){
        		mViewPager.setCurrentItem(index, true);
        	}
		}
		
	}

	@IgnoreWhen(value = IgnoreWhen.State.VIEW_DESTROYED)
    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

	@IgnoreWhen(value = IgnoreWhen.State.VIEW_DESTROYED)
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

	@IgnoreWhen(value = IgnoreWhen.State.VIEW_DESTROYED)
    @Override
	public void onPageSelected(final int position) {
    	mCurrentIndex = position;
   	    updateState();
	}



}
