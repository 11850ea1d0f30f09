/*
 * Extends QuitPage1Fragment to inflate its layout, bind the radio group, details field and Next
 * button, and wire the Back and Next clicks. onCreate installs a per-instance notifier and
 * registers this fragment with it. onViewCreated then notifies it, so onViewChanged looks up the
 * views and finally calls afterViews. viewDestroyed_ gates loadAnswers, buildAnswerButtons and
 * updateView, so a fetch callback that arrives after the view is gone does nothing.
 */
package jp.co.syrodex.secondscreen.ui.fragment.settings.quit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class QuitPage1Fragment_
    extends QuitPage1Fragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * True outside the window from onCreateView to onDestroyView; read by the three guarded
     * overrides below.
     */
    private volatile boolean viewDestroyed_ = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous static notifier is restored after super.onCreate, so only registrations
        // made in this window go to this instance's notifier.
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
        // A view from the superclass is kept; otherwise the layout is inflated unattached for the
        // fragment manager to add.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_quit_page1, container, false);
        }
        viewDestroyed_ = false;
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // The bound views are cleared so nothing keeps the old hierarchy; onViewChanged rebinds
        // them on the next view creation while mAnswers stays cached.
        mRadioArea = null;
        mTextDetails = null;
        mButtonNext = null;
        viewDestroyed_ = true;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static QuitPage1Fragment_.FragmentBuilder_ builder() {
        return new QuitPage1Fragment_.FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // Any view missing from the layout stays null; the Back and Next listeners are attached
        // only when their views are found.
        mRadioArea = ((RadioGroup) hasViews.internalFindViewById(R.id.fragment_settings_quit_page1_radio_area));
        mTextDetails = ((EditText) hasViews.internalFindViewById(R.id.fragment_settings_quit_page1_txt_details));
        mButtonNext = ((Button) hasViews.internalFindViewById(R.id.fragment_settings_quit_page1_btn_next));
        View view_back = hasViews.internalFindViewById(R.id.fragment_settings_quit_page1_btn_back);
        if (view_back!= null) {
            view_back.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuitPage1Fragment_.this.buttonBackPressed();
                }

            }
            );
        }
        if (mButtonNext!= null) {
            mButtonNext.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuitPage1Fragment_.this.buttonNextPressed();
                }

            }
            );
        }
        // afterViews runs after binding, so it can use mRadioArea and mTextDetails.
        afterViews();
    }

    @Override
    protected void loadAnswers() {
        // Ignores calls once the view is destroyed, for example when the view is gone before a
        // caller reaches this point.
        if (viewDestroyed_) {
            return ;
        }
        super.loadAnswers();
    }

    @Override
    protected void buildAnswerButtons() {
        // The fetch callback calls this; after onDestroyView the radio group no longer exists, so
        // the rebuild is skipped.
        if (viewDestroyed_) {
            return ;
        }
        super.buildAnswerButtons();
    }

    @Override
    protected void updateView() {
        // Without this guard, updateView would use mButtonNext after onDestroyView has set it to
        // null.
        if (viewDestroyed_) {
            return ;
        }
        super.updateView();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<QuitPage1Fragment_.FragmentBuilder_, QuitPage1Fragment>
    {


        @Override
        public QuitPage1Fragment build() {
            // The builder's args become the arguments; this page reads none of them.
            QuitPage1Fragment_ fragment_ = new QuitPage1Fragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
