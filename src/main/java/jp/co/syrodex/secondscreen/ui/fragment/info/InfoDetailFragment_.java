/*
 * Turns the annotated InfoDetailFragment into a working fragment. During onCreate it copies the
 * "info" and "push_history_mode" arguments into fields. It inflates the layout when the superclass
 * supplies no view, and once the view exists it looks up the five views and calls afterViews. The
 * static builder packs the arguments into a Bundle and returns an instance of this class, which is
 * the type that must be created for this wiring to happen. onDestroyView clears the root and the
 * view fields, so a recreated view gets fresh lookups.
 */
package jp.co.syrodex.secondscreen.ui.fragment.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.model.Info;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InfoDetailFragment_
    extends InfoDetailFragment
    implements HasViews, OnViewChangedListener
{

    public final static String M_INFO_ARG = "info";
    public final static String M_PUSH_HISTORY_MODE_ARG = "push_history_mode";
    /**
     * Null before onCreateView and after onDestroyView; in those windows internalFindViewById
     * returns null.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this instance's notifier as the current static one and keeps the previous one.
        // init_ must run while it is installed so that this fragment registers on its own
        // notifier, and the old one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Arguments are injected before super.onCreate, so mInfo is already set in any later
        // lifecycle code.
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
        // The layout is inflated here only when the superclass returns no view. attachToRoot is
        // false because the fragment manager adds the returned view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_info_detail, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references lets the old view hierarchy be freed while the fragment
        // instance lives on, for example on the back stack.
        contentView_ = null;
        mLabelTitle = null;
        mImagePhoto = null;
        mLabelDate = null;
        mLabelDescription = null;
        mButtonDetail = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged on this fragment once the base class has finished onViewCreated,
        // which leads to the lookups and afterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The lookups come first and afterViews runs last, so afterViews sees these fields filled
        // for any id the layout contains.
        mLabelTitle = ((TextView) hasViews.internalFindViewById(R.id.fragment_info_detail_lbl_title));
        mImagePhoto = ((ImageView) hasViews.internalFindViewById(R.id.fragment_info_detail_img_photo));
        mLabelDate = ((TextView) hasViews.internalFindViewById(R.id.fragment_info_detail_lbl_date));
        mLabelDescription = ((TextView) hasViews.internalFindViewById(R.id.fragment_info_detail_lbl_description));
        mButtonDetail = ((Button) hasViews.internalFindViewById(R.id.fragment_info_detail_btn_detail));
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // The Bundle is null when the fragment was built without arguments; the fields then keep
        // their defaults of null and false.
        if (args!= null) {
            if (args.containsKey(M_INFO_ARG)) {
                mInfo = ((Info) args.getParcelable(M_INFO_ARG));
            }
            if (args.containsKey(M_PUSH_HISTORY_MODE_ARG)) {
                mPushHistoryMode = ((boolean) args.getBoolean(M_PUSH_HISTORY_MODE_ARG));
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, InfoDetailFragment>
    {


        @Override
        public InfoDetailFragment build() {
            // The fragment gets the builder's accumulated Bundle as its arguments.
            InfoDetailFragment_ fragment_ = new InfoDetailFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Stores the Info as a Parcelable under "info"; injectFragmentArguments_ reads it back
         * with getParcelable.
         */
        public FragmentBuilder_ mInfo(Info mInfo) {
            args.putParcelable("info", mInfo);
            return this;
        }

        public FragmentBuilder_ mPushHistoryMode(boolean mPushHistoryMode) {
            args.putBoolean("push_history_mode", mPushHistoryMode);
            return this;
        }

    }

}
