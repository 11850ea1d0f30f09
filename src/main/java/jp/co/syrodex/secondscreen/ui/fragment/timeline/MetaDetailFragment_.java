/*
 * Subclass that carries out MetaDetailFragment's annotations. It reads the tv_meta argument,
 * inflates the layout, binds every view field and click listener once the view exists, and then
 * calls afterViews. getAddress runs on a background executor, and loadMap is posted back to the UI
 * thread, where viewDestroyed_ turns it into a no-op once the view is gone. onDestroyView clears
 * all view references, and FragmentBuilder_ creates instances with their arguments.
 */
package jp.co.syrodex.secondscreen.ui.fragment.timeline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.model.TVMeta;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MetaDetailFragment_
    extends MetaDetailFragment
    implements HasViews, OnViewChangedListener {

    /**
     * Root view from onCreateView; it is null before creation and after destruction, and
     * internalFindViewById then returns null.
     */
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Starts true and is false only between onCreateView and onDestroyView; volatile so that a
     * value written on one thread is seen on another.
     */
    private volatile boolean viewDestroyed_ = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's own notifier is installed while init_ runs, so
        // registerOnViewChangedListener attaches the fragment to it. The previous notifier is then
        // restored, leaving any outer registrations unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Argument key, equal to the literal used by the builder and by injectFragmentArguments_.
     */
    public static final String TV_META_ARG = "tv_meta";

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View _view = contentView_;
        if (_view == null) {
            return null;
        } else {
            return ((T) _view.findViewById(id));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's view is used when it provides one; otherwise the annotated layout is
        // inflated without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_meta_detail, container, false);
        }
        viewDestroyed_ = false;
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // super runs first so the map fragment is removed; then every bound view is set to null,
        // so the fragment holds no reference to the destroyed hierarchy.
        super.onDestroyView();
        contentView_ = null;
        mLabelProgramName = null;
        mLabelDatetime = null;
        mImagePhoto = null;
        mLabelWordName = null;
        mLabelComment = null;
        mAddressArea = null;
        mLabelAddress = null;
        mTelephoneArea = null;
        mLabelTelephone = null;
        mUrlArea = null;
        mLabelUrl = null;
        mPriceArea = null;
        mLabelPrice = null;
        mModelNumberArea = null;
        mLabelModelNumber = null;
        mMakerNameArea = null;
        mLabelMakerName = null;
        mProductCodeArea = null;
        mLabelProductCode = null;
        mButtonMap = null;
        mMapArea = null;
        mButtonClipping = null;
        viewDestroyed_  = true;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here, after onCreateView has set contentView_, so the lookups find the
        // inflated views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are bound before afterViews is called at the end, because afterViews reads them; a
        // missing id leaves its field null.
        mLabelProgramName = ((TextView) hasViews.internalFindViewById(R.id.fragment_meta_detail_lbl_program_name));
        mLabelDatetime = ((TextView) hasViews.internalFindViewById(R.id.fragment_meta_detail_lbl_datetime));
        mImagePhoto = ((ImageView) hasViews.internalFindViewById(R.id.fragment_meta_detail_img_photo));
        mLabelWordName = ((TextView) hasViews.internalFindViewById(R.id.fragment_meta_detail_lbl_word_name));
        mLabelComment = ((TextView) hasViews.internalFindViewById(R.id.fragment_meta_detail_lbl_comment));
        mAddressArea = hasViews.internalFindViewById(R.id.fragment_meta_detail_address_area);
        mLabelAddress = ((TextView) hasViews.internalFindViewById(R.id.fragment_meta_detail_lbl_address));
        mTelephoneArea = hasViews.internalFindViewById(R.id.fragment_meta_detail_telephone_area);
        mLabelTelephone = ((TextView) hasViews.internalFindViewById(R.id.fragment_meta_detail_lbl_telephone));
        mUrlArea = hasViews.internalFindViewById(R.id.fragment_meta_detail_url_area);
        mLabelUrl = ((TextView) hasViews.internalFindViewById(R.id.fragment_meta_detail_lbl_url));
        mPriceArea = hasViews.internalFindViewById(R.id.fragment_meta_detail_price_area);
        mLabelPrice = ((TextView) hasViews.internalFindViewById(R.id.fragment_meta_detail_lbl_price));
        mModelNumberArea = hasViews.internalFindViewById(R.id.fragment_meta_detail_model_number_area);
        mLabelModelNumber = ((TextView) hasViews.internalFindViewById(R.id.fragment_meta_detail_lbl_model_number));
        mMakerNameArea = hasViews.internalFindViewById(R.id.fragment_meta_detail_maker_name_area);
        mLabelMakerName = ((TextView) hasViews.internalFindViewById(R.id.fragment_meta_detail_lbl_maker_name));
        mProductCodeArea = hasViews.internalFindViewById(R.id.fragment_meta_detail_product_code_area);
        mLabelProductCode = ((TextView) hasViews.internalFindViewById(R.id.fragment_meta_detail_lbl_product_code));
        mButtonMap = ((Button) hasViews.internalFindViewById(R.id.fragment_meta_detail_btn_map));
        mMapArea = hasViews.internalFindViewById(R.id.fragment_meta_detail_map_area);
        mButtonClipping = ((ImageButton) hasViews.internalFindViewById(R.id.fragment_meta_detail_btn_clipping));
        {
            // Clicks on the URL label, map button and clipping button are routed to their
            // handlers; each listener is set only if its view exists.
            View view = hasViews.internalFindViewById(R.id.fragment_meta_detail_lbl_url);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MetaDetailFragment_.this.labelUrlPressed();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.fragment_meta_detail_btn_map);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MetaDetailFragment_.this.buttonMapPressed();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.fragment_meta_detail_btn_clipping);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MetaDetailFragment_.this.buttonClippingPressed();
                    }
                });
            }
        }
        // The map fragment is looked up in the parent fragment manager only; loadMap also searches
        // the child manager.
        mMapFragment = ((MapFragment)getFragmentManager().findFragmentById(R.id.fragment_map));
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            // tvMeta stays null when the key is absent, and afterViews dereferences it, so the
            // argument is required.
            if (args.containsKey("tv_meta")) {
                tvMeta = ((TVMeta) args.getParcelable("tv_meta"));
            }
        }
    }

    @Override
    protected void loadMap(final LatLng latLng) {
        // Posted to the main thread with no delay and skipped once the view is destroyed, because
        // the geocoding thread may call this after the view is gone.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (!viewDestroyed_) {
                    MetaDetailFragment_.super.loadMap(latLng);
                }
            }
        }, 0);
    }

    @Override
    protected void getAddress(final String address) {
        // Runs the geocoding request off the UI thread with an empty id and serial and no delay;
        // any throwable goes to the default uncaught exception handler instead of being lost with
        // the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MetaDetailFragment_.super.getAddress(address);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MetaDetailFragment> {


        @Override
        public MetaDetailFragment build() {
            MetaDetailFragment_ fragment_ = new MetaDetailFragment_();
            // Arguments collected through tvMeta are attached before the fragment is returned, so
            // they are in place when onCreate reads them.
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ tvMeta(TVMeta tvMeta) {
            // Stored under the same tv_meta key that injectFragmentArguments_ reads.
            args.putParcelable("tv_meta", tvMeta);
            return this;
        }

    }

}
