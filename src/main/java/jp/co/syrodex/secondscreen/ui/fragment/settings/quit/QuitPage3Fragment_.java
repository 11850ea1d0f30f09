/*
 * Creates and wires up the quit flow's third settings page around QuitPage3Fragment using the
 * AndroidAnnotations runtime. The builder puts the type and url strings into an argument bundle,
 * and onCreate copies them into fields before the superclass runs. onViewCreated then fires the
 * notifier, which makes onViewChanged look up the SNS area and button, attach the click handler
 * and call afterViews. Each view reference is cleared when the view is destroyed, so a later view
 * creation binds everything again.
 */
package jp.co.syrodex.secondscreen.ui.fragment.settings.quit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class QuitPage3Fragment_
    extends QuitPage3Fragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument keys used by both the builder's setters and injectFragmentArguments_, so a value
     * stored under one is read back under the same name.
     */
    public static final String TYPE_ARG = "type";
    public static final String URL_ARG = "url";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in so that init_'s registration lands on this fragment's own
        // notifier, and the previous one is restored afterwards so other objects being set up are
        // not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView has run and after onDestroyView, so every lookup in
        // onViewChanged must handle null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass takes precedence, and the page layout is inflated only
        // when the superclass returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_quit_page3, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references after the view is torn down keeps the fragment from holding on
        // to views that are no longer displayed.
        contentView_ = null;
        mSnsArea = null;
        mButtonSns = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Runs before super.onCreate, so type and url are already set when the superclass's
        // onCreate and later callbacks read them.
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notification calls onViewChanged on this fragment, which binds the views and runs
        // afterViews once per view creation.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static QuitPage3Fragment_.FragmentBuilder_ builder() {
        return new QuitPage3Fragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mSnsArea = hasViews.internalFindViewById(R.id.fragment_settings_quit_page3_sns_area);
        mButtonSns = ((Button) hasViews.internalFindViewById(R.id.fragment_settings_quit_page3_btn_sns));
        // The click handler is attached only if the layout contains the button, which keeps a
        // missing view from throwing here.
        if (mButtonSns!= null) {
            mButtonSns.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuitPage3Fragment_.this.buttonSnsPressed();
                }

            }
            );
        }
        // afterViews runs only after the fields above are assigned, so it can use mSnsArea and
        // mButtonSns, which are null if absent from the layout.
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            // A missing key leaves the field at its current value, and a null bundle skips
            // injection entirely.
            if (args.containsKey(TYPE_ARG)) {
                type = ((String) args.getString(TYPE_ARG));
            }
            if (args.containsKey(URL_ARG)) {
                url = ((String) args.getString(URL_ARG));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<QuitPage3Fragment_.FragmentBuilder_, QuitPage3Fragment>
    {


        @Override
        public QuitPage3Fragment build() {
            // The bundle filled by type() and url() becomes the fragment's arguments, which
            // injectFragmentArguments_ reads back in onCreate.
            QuitPage3Fragment_ fragment_ = new QuitPage3Fragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public QuitPage3Fragment_.FragmentBuilder_ type(String type) {
            args.putString(TYPE_ARG, type);
            return this;
        }

        public QuitPage3Fragment_.FragmentBuilder_ url(String url) {
            args.putString(URL_ARG, url);
            return this;
        }

    }

}
