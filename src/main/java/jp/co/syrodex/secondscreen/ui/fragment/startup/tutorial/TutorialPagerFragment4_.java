/*
 * Concrete fourth tutorial page: it inflates fragment_tutorial_page4 and connects a tap on the
 * fragment_tutorial_page view to pagePressed. onCreate registers the fragment with its own
 * notifier, onCreateView records the root view in contentView_, and onViewCreated fires the
 * notifier so onViewChanged looks up and binds the page view. builder().build() returns an
 * instance holding the builder's arguments.
 */
package jp.co.syrodex.secondscreen.ui.fragment.startup.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TutorialPagerFragment4_
    extends TutorialPagerFragment4
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's notifier is installed only for init_ and super.onCreate, so registrations
        // made then reach it; the prior notifier is restored once they return.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Without a root view, before onCreateView or after onDestroyView, lookups return null and
        // onViewChanged sets no listener.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated only when the superclass gives no view, unattached because the
        // fragment manager adds it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_tutorial_page4, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // contentView_ is set by this point, so the listener registered in onCreate can find
        // fragment_tutorial_page.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static TutorialPagerFragment4_.FragmentBuilder_ builder() {
        return new TutorialPagerFragment4_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        View view_fragment_tutorial_page = hasViews.internalFindViewById(R.id.fragment_tutorial_page);
        if (view_fragment_tutorial_page!= null) {
            view_fragment_tutorial_page.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TutorialPagerFragment4_.this.pagePressed();
                }

            }
            );
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<TutorialPagerFragment4_.FragmentBuilder_, TutorialPagerFragment4>
    {


        @Override
        public TutorialPagerFragment4 build() {
            TutorialPagerFragment4_ fragment_ = new TutorialPagerFragment4_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
