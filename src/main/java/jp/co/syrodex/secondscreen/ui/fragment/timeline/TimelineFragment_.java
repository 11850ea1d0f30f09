/*
 * Wires TimelineFragment to the AndroidAnnotations runtime. It inflates fragment_timeline when the
 * parent's onCreateView returns null, looks up the annotated views once the view exists, attaches
 * the click and editor listeners, and then calls afterViews(). viewDestroyed_ is false only
 * between onCreateView and onDestroyView. The guarded overrides drop calls outside that window,
 * and onDestroyView nulls the view fields. builder() creates instances carrying fragment
 * arguments.
 */
package jp.co.syrodex.secondscreen.ui.fragment.timeline;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TimelineFragment_ extends TimelineFragment implements HasViews, OnViewChangedListener {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Starts true, so guarded calls made before a view exists are dropped.
     */
    private volatile boolean viewDestroyed_ = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped during init_ so the listener registers with this
        // instance's notifier, and the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        // Lookups return null before the view is created and after it is destroyed.
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_timeline, container, false);
        }
        // From here the guarded methods run.
        viewDestroyed_ = false;
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        mTextSearch = null;
        mButtonSearch = null;
        mButtonClippingList = null;
        mCategoryContainer = null;
        // Cleared last, so guarded calls stop once the fields are null.
        viewDestroyed_ = true;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This calls onViewChanged, which binds the views and runs afterViews(), so afterViews
        // always sees the view fields set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static TimelineFragment_.FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mTextSearch = ((EditText) hasViews.internalFindViewById(R.id.fragment_timeline_txt_search));
        mButtonSearch = ((ImageButton) hasViews.internalFindViewById(R.id.fragment_timeline_btn_search));
        mButtonClippingList = ((ImageButton) hasViews.internalFindViewById(R.id.fragment_timeline_btn_clipping_list));
        mCategoryContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.fragment_timeline_category_container));
        if (mButtonSearch != null) {
            mButtonSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TimelineFragment_.this.buttonSearchPressed();
                }
            });
        }
        if (mButtonClippingList != null) {
            mButtonClippingList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TimelineFragment_.this.buttonClippingListPressed();
                }
            });
        }
        if (mTextSearch != null) {
            mTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    TimelineFragment_.this.textSearchEditorAction(actionId, event);
                    // Returning true consumes every editor action, including those
                    // textSearchEditorAction ignores.
                    return true;
                }
            });
        }
        // Runs only after the fields and listeners above are in place, because afterViews depends
        // on them.
        afterViews();
    }

    @Override
    protected void buttonCategoryPressed(final Button b) {
        if (viewDestroyed_) {
            // don't do anything
        } else {
            super.buttonCategoryPressed(b);
        }
    }

    @Override
    protected void search() {
        if (viewDestroyed_) {
            // don't do anything
        } else {
            super.search();
        }
    }

    @Override
    protected void getCategories() {
        if (viewDestroyed_) {
            // don't do anything
        } else {
            super.getCategories();
        }
    }

    @Override
    protected void buildCategoryButtons() {
        // The build is posted to the UI thread with no delay. The destroyed check sits inside the
        // Runnable because the view can be destroyed before it runs.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (viewDestroyed_) {
                    // don't do anything
                } else {
                    TimelineFragment_.super.buildCategoryButtons();
                }
            }
        }, 0L);
    }

    @Override
    protected void updateCategoryState() {
        if (viewDestroyed_) {
            // don't do anything
        } else {
            super.updateCategoryState();
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, TimelineFragment> {


        @Override
        public TimelineFragment build() {
            TimelineFragment_ fragment_ = new TimelineFragment_();
            // args holds the values set through the builder before build().
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
