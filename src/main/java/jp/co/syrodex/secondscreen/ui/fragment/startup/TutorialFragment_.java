/*
 * Subclass of TutorialFragment that inflates its layout when the superclass supplies no view,
 * binds the pager, buttons, page dots and sample image once the view is created, and then calls
 * afterViews. The viewDestroyed_ flag follows the view's life: it is set false when a view is
 * created and true after onDestroyView clears every bound field. The page callbacks and the posted
 * updateState skip their work while it is true. The builder creates the fragment with its
 * arguments bundle.
 */
package jp.co.syrodex.secondscreen.ui.fragment.startup;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TutorialFragment_
    extends TutorialFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view returned from onCreateView; internalFindViewById searches it and returns null once
     * it is cleared.
     */
    private View contentView_;
    /**
     * Starts true, so page callbacks that arrive before any view exists are ignored.
     */
    private volatile boolean viewDestroyed_ = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped only around registration and super.onCreate; binding waits for
        // onViewCreated, when the view exists.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass wins; only a null result falls back to inflating
        // fragment_startup_tutorial without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_startup_tutorial, container, false);
        }
        viewDestroyed_ = false;
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the fields after super.onDestroyView means later code sees null instead of
        // stale views of the destroyed layout; the flag is set last.
        contentView_ = null;
        mViewPager = null;
        mButtonSkip = null;
        mButtonTop = null;
        mImageDot1 = null;
        mImageDot2 = null;
        mImageDot3 = null;
        mImageDot4 = null;
        mButtonArrowLeft = null;
        mButtonArrowRight = null;
        mImageSample = null;
        viewDestroyed_ = true;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding and afterViews run here, after onCreateView has stored the root, so lookups in
        // contentView_ succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Instances made here are TutorialFragment_ objects, so the binding above applies; a plain
     * TutorialFragment gets none of it.
     */
    public static TutorialFragment_.FragmentBuilder_ builder() {
        return new TutorialFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Bindings are unchecked casts from the stored root; a button with no view gets no click
        // listener.
        mViewPager = ((ViewPager) hasViews.internalFindViewById(R.id.fragment_tutorial_pager));
        mButtonSkip = ((ImageButton) hasViews.internalFindViewById(R.id.fragment_startup_tutorial_btn_skip));
        mButtonTop = ((ImageButton) hasViews.internalFindViewById(R.id.fragment_startup_tutorial_btn_top));
        mImageDot1 = ((ImageView) hasViews.internalFindViewById(R.id.fragment_startup_tutorial_img_dot1));
        mImageDot2 = ((ImageView) hasViews.internalFindViewById(R.id.fragment_startup_tutorial_img_dot2));
        mImageDot3 = ((ImageView) hasViews.internalFindViewById(R.id.fragment_startup_tutorial_img_dot3));
        mImageDot4 = ((ImageView) hasViews.internalFindViewById(R.id.fragment_startup_tutorial_img_dot4));
        mButtonArrowLeft = ((ImageButton) hasViews.internalFindViewById(R.id.fragment_startup_tutorial_btn_arrow_left));
        mButtonArrowRight = ((ImageButton) hasViews.internalFindViewById(R.id.fragment_startup_tutorial_btn_arrow_right));
        mImageSample = ((ImageView) hasViews.internalFindViewById(R.id.fragment_startup_tutorial_img_sample));
        if (mButtonSkip!= null) {
            mButtonSkip.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TutorialFragment_.this.buttonSkipPressed();
                }

            }
            );
        }
        if (mButtonTop!= null) {
            mButtonTop.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TutorialFragment_.this.buttonTopPressed();
                }

            }
            );
        }
        if (mButtonArrowLeft!= null) {
            mButtonArrowLeft.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TutorialFragment_.this.previousPage();
                }

            }
            );
        }
        if (mButtonArrowRight!= null) {
            mButtonArrowRight.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TutorialFragment_.this.nextPage();
                }

            }
            );
        }
        // afterViews runs after every field and listener is set.
        afterViews();
    }

    @Override
    protected void updateState() {
        // The superclass body is posted to the main thread and checks the flag when it runs, so an
        // update queued just before the view is destroyed does nothing.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                if (!viewDestroyed_) {
                    TutorialFragment_.super.updateState();
                }
            }

        }
        , 0L);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // Pager callbacks that arrive after the view is destroyed return without reaching the
        // superclass.
        if (viewDestroyed_) {
            return ;
        }
        super.onPageScrollStateChanged(arg0);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        if (viewDestroyed_) {
            return ;
        }
        super.onPageScrolled(arg0, arg1, arg2);
    }

    @Override
    public void onPageSelected(final int position) {
        if (viewDestroyed_) {
            return ;
        }
        super.onPageSelected(position);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<TutorialFragment_.FragmentBuilder_, TutorialFragment>
    {


        @Override
        public TutorialFragment build() {
            // Creates the subclass so the view wiring above applies, and passes the arguments
            // bundle collected by the builder.
            TutorialFragment_ fragment_ = new TutorialFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
