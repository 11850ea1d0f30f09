/*
 * Turns the annotated InfoListFragment into a working fragment. It inflates the layout (the parent
 * returns null), looks up the three tab buttons, attaches click listeners that call the matching
 * pressed methods, and then runs afterViews. A volatile viewDestroyed_ flag is false only between
 * onCreateView and onDestroyView. setSelectedIndex, load and applyData check it and return at once
 * when no view exists, so a network result that arrives late does not touch released views. The
 * builder returns an instance of this class carrying the builder's arguments.
 */
package jp.co.syrodex.secondscreen.ui.fragment.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InfoListFragment_
    extends InfoListFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    /**
     * This instance's own notifier; onCreate installs it only for as long as registration takes.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Starts as true, so the three guarded methods do nothing before the first view is created.
     * volatile makes each write visible to whichever thread reads it next.
     */
    private volatile boolean viewDestroyed_ = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so init_ registers on it, then restores the previous
        // one.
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
        // InfoListFragment.onCreateView returns null, so the layout is always inflated here.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_info_list, container, false);
        }
        // Cleared before onViewCreated runs afterViews, so the guarded calls made from afterViews
        // go through.
        viewDestroyed_ = false;
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        mButtonFair = null;
        mButtonPush = null;
        mButtonApp = null;
        // Set after the references are cleared; from here on, a late load callback reaching
        // applyData returns without doing anything.
        viewDestroyed_ = true;
    }

    private void init_(Bundle savedInstanceState) {
        // Only listener registration happens here, because this fragment takes no arguments.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Leads to onViewChanged, which wires the buttons and then runs afterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mButtonFair = ((ImageButton) hasViews.internalFindViewById(R.id.fragment_info_list_btn_fair));
        mButtonPush = ((ImageButton) hasViews.internalFindViewById(R.id.fragment_info_list_btn_push));
        mButtonApp = ((ImageButton) hasViews.internalFindViewById(R.id.fragment_info_list_btn_app));
        {
            // A listener is attached only if the layout actually contains the button.
            View view = mButtonFair;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        InfoListFragment_.this.buttonFairPressed();
                    }

                }
                );
            }
        }
        {
            View view = mButtonPush;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        InfoListFragment_.this.buttonPushPressed();
                    }

                }
                );
            }
        }
        {
            View view = mButtonApp;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        InfoListFragment_.this.buttonAppPressed();
                    }

                }
                );
            }
        }
        // afterViews runs after the buttons are found and their listeners set, because
        // setSelectedIndex uses those buttons.
        afterViews();
    }

    @Override
    protected void setSelectedIndex(int index) {
        // Returns without doing anything while no view exists, for example when selection is
        // requested after the user has left the screen.
        if (viewDestroyed_) {
            return ;
        }
        super.setSelectedIndex(index);
    }

    @Override
    protected void load() {
        // Without a view, no reachability check, progress display or request happens.
        if (viewDestroyed_) {
            return ;
        }
        super.load();
    }

    @Override
    protected void applyData() {
        // The list data stays in mInfoList even when this returns early, so it can be shown once a
        // view exists again.
        if (viewDestroyed_) {
            return ;
        }
        super.applyData();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, InfoListFragment>
    {


        @Override
        public InfoListFragment build() {
            // The builder's Bundle is passed along, although this fragment reads no arguments.
            InfoListFragment_ fragment_ = new InfoListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
