/*
 * Runs the lifecycle for DisclaimersFragment, binding the WebView and Next button and then calling
 * afterViews. onCreate registers the fragment with its own notifier. onCreateView inflates the
 * disclaimers layout when the superclass gives no view. onViewCreated fires the notifier, which
 * looks up the views and attaches the click handler. onDestroyView clears the references so the
 * next view creation rebinds them.
 */
package jp.co.syrodex.secondscreen.ui.fragment.startup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DisclaimersFragment_
    extends DisclaimersFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Each instance has its own notifier, so only this fragment receives its view-changed
     * callback.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to whichever notifier is current, so this one is swapped in
        // for the duration of setup and the previous one is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the view exists and after it is destroyed, and onViewChanged handles
        // that as a missing view.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated here only if the superclass returns no view, with attachToRoot
        // false so the fragment framework adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_startup_disclaimers, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clears the WebView reference when the view goes away, so afterViews will use a fresh
        // WebView after the view is recreated.
        webView = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers only for view changes, because this fragment reads no arguments.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged, which in turn calls afterViews, so the page is loaded each time a
        // view is created.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static DisclaimersFragment_.FragmentBuilder_ builder() {
        return new DisclaimersFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // This field must be set before afterViews runs, because afterViews reads webView's
        // settings right away.
        webView = ((WebView) hasViews.internalFindViewById(R.id.fragment_startup_disclaimers_webview));
        View view_fragment_startup_disclaimers_btn_next = hasViews.internalFindViewById(R.id.fragment_startup_disclaimers_btn_next);
        if (view_fragment_startup_disclaimers_btn_next!= null) {
            view_fragment_startup_disclaimers_btn_next.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DisclaimersFragment_.this.disclaimerButtonNextPressed();
                }

            }
            );
        }
        // Called last, so the WebView and the click handler are ready when the title is set and
        // the page is loaded.
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<DisclaimersFragment_.FragmentBuilder_, DisclaimersFragment>
    {


        @Override
        public DisclaimersFragment build() {
            // Any arguments placed in the builder's bundle are passed on, although
            // DisclaimersFragment reads none of them.
            DisclaimersFragment_ fragment_ = new DisclaimersFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
