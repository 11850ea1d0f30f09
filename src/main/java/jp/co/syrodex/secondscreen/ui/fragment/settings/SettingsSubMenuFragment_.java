package jp.co.syrodex.secondscreen.ui.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsSubMenuFragment_
    extends SettingsSubMenuFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps this fragment's notifier in as the static current one just for init_, so the
        // registration lands here, then restores the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when there is no content view to search.
        View contentView_ = this.contentView_;
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Prefers a superclass view; otherwise inflates the submenu layout without attaching it to
        // the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_submenu, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the content view and label references so none outlive the destroyed view.
        contentView_ = null;
        mLabelVersion = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SettingsSubMenuFragment_.FragmentBuilder_ builder() {
        return new SettingsSubMenuFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mLabelVersion = ((TextView) hasViews.internalFindViewById(R.id.fragment_settings_submenu_lbl_version));
        View view_fragment_settings_submenu_btn_copyrights = (View) hasViews.internalFindViewById(R.id.fragment_settings_submenu_btn_copyrights);
        if (view_fragment_settings_submenu_btn_copyrights!= null) {
            view_fragment_settings_submenu_btn_copyrights.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsSubMenuFragment_.this.buttonCopyrightsPressed();
                }

            }
            );
        }
        // Runs after binding so mLabelVersion is already set when afterViews writes the version
        // text.
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SettingsSubMenuFragment_.FragmentBuilder_, SettingsSubMenuFragment>
    {


        @Override
        public SettingsSubMenuFragment build() {
            // Always builds this subclass so binding happens, and passes on the builder's
            // arguments.
            SettingsSubMenuFragment_ fragment_ = new SettingsSubMenuFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
