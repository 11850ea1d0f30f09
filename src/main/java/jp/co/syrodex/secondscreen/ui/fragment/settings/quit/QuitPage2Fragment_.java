/*
 * Extends QuitPage2Fragment to inflate its layout, copy the reason and details arguments into
 * fields, bind the switch and wire the Cancel and Submit buttons. During onCreate a per-instance
 * notifier is installed, and init_ registers this fragment and injects the arguments before the
 * superclass onCreate runs. onViewCreated later notifies it, so onViewChanged looks up the views
 * and calls afterViews. FragmentBuilder_ writes the same keys that injectFragmentArguments_ reads,
 * so a fragment built with reason and details receives both values.
 */
package jp.co.syrodex.secondscreen.ui.fragment.settings.quit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class QuitPage2Fragment_
    extends QuitPage2Fragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Key shared by the builder's reason setter and injectFragmentArguments_; it must equal the
     * name in the reason field's FragmentArg annotation.
     */
    public final static String REASON_ARG = "reason";
    public final static String DETAILS_ARG = "details";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier so init_ registers with it, then restores the previous
        // one after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null when there is no current view, so lookups then yield null; the cast is
     * unchecked.
     */
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        if (view == null) {
            return null;
        } else {
            return ((T) view.findViewById(id));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass is kept; otherwise the layout is inflated unattached.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_quit_page2, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Releases the bound view with the hierarchy; onViewChanged rebinds it on the next view
        // creation.
        switchView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Injecting here, before the superclass onCreate, sets reason and details before any
        // lifecycle or click code reads them.
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static QuitPage2Fragment_.FragmentBuilder_ builder() {
        return new QuitPage2Fragment_.FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // Views missing from the layout stay null, and only the buttons that are found get click
        // listeners.
        switchView = ((Switch) hasViews.internalFindViewById(R.id.fragment_settings_sleep_mode_switch));
        View view_cancel = hasViews.internalFindViewById(R.id.fragment_settings_quit_page2_btn_cancel);
        View view_submit = hasViews.internalFindViewById(R.id.fragment_settings_quit_page2_btn_submit);
        if (view_cancel!= null) {
            view_cancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuitPage2Fragment_.this.buttonCancelPressed();
                }

            }
            );
        }
        if (view_submit!= null) {
            view_submit.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuitPage2Fragment_.this.buttonSubmitPressed();
                }

            }
            );
        }
        // Called last so that afterViews sees the bound views.
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // With no arguments bundle, or with a key absent, the field keeps its current value, which
        // is null on a new instance.
        if (args!= null) {
            if (args.containsKey(REASON_ARG)) {
                reason = args.getString(REASON_ARG);
            }
            if (args.containsKey(DETAILS_ARG)) {
                details = args.getString(DETAILS_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<QuitPage2Fragment_.FragmentBuilder_, QuitPage2Fragment>
    {


        @Override
        public QuitPage2Fragment build() {
            QuitPage2Fragment_ fragment_ = new QuitPage2Fragment_();
            // The bundle filled by reason and details becomes the fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

        public QuitPage2Fragment_.FragmentBuilder_ reason(String reason) {
            // A null reason is still stored under the key, so containsKey is true and the field is
            // set back to null.
            args.putString(REASON_ARG, reason);
            return this;
        }

        public QuitPage2Fragment_.FragmentBuilder_ details(String details) {
            // Written under the same key that injectFragmentArguments_ checks for details.
            args.putString(DETAILS_ARG, details);
            return this;
        }

    }

}
