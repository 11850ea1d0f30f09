/*
 * Subclass that binds the view and keeps the base fragment's UI methods from running once that
 * view is gone. A volatile viewDestroyed_ flag is false from onCreateView until onDestroyView.
 * load, buttonCategoryPressed, updateCategoryState and the posted body of buildCategoryButtons all
 * check it and do nothing while it is true. onCreate registers this fragment with its own
 * notifier; onViewCreated fires it, which binds the category container and calls afterViews. The
 * nested builder creates an instance with its arguments set.
 */
package jp.co.syrodex.secondscreen.ui.fragment.timeline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ClippingListFragment_
        extends ClippingListFragment
        implements HasViews, OnViewChangedListener {

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Starts true, so guarded calls made before any view exists are dropped.
     */
    private volatile boolean viewDestroyed_ = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_, so the registration lands on this
        // fragment's own notifier; the previous one is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null between onDestroyView and the next onCreateView.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base returns null, so the layout is inflated here without attaching it to the
        // container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_clipping_list, container, false);
        }
        viewDestroyed_ = false;
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // References are cleared so the destroyed view is not held. The flag then keeps
        // updateCategoryState from touching the now-null mCategoryContainer.
        contentView_ = null;
        mCategoryContainer = null;
        viewDestroyed_ = true;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * The Fluent API builder for the component.
     * Call {@link #build()} to get the fragment.
     * <p/>
     * You can skip a call to any method, if you don't need to set the argument it represents.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mCategoryContainer = (LinearLayout) hasViews.internalFindViewById(R.id.fragment_timeline_category_container);
        // afterViews runs only after the container is bound, since it builds buttons into it.
        afterViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after the base's onViewCreated, so afterViews runs once for each created view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    protected void load() {
        if (!viewDestroyed_) {
            super.load();
        }
    }

    @Override
    public void buttonCategoryPressed(Button button) {
        if (!viewDestroyed_) {
            super.buttonCategoryPressed(button);
        }
    }

    @Override
    protected void buildCategoryButtons() {
        // Posted to the UI thread with no delay. The flag is checked when the task runs, not when
        // it is posted, so a view destroyed in between is skipped.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                if (!viewDestroyed_) {
                    ClippingListFragment_.super.buildCategoryButtons();
                }
            }
        }
        , 0);
    }

    @Override
    protected void updateCategoryState() {
        if (!viewDestroyed_) {
            super.updateCategoryState();
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, ClippingListFragment> {


        @Override
        public ClippingListFragment build() {
            ClippingListFragment_ fragment_ = new ClippingListFragment_();
            // The arguments collected by the builder become the fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
