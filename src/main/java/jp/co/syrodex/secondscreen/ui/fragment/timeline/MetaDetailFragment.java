/*
 * Shows the details of one TVMeta item passed in as a fragment argument. afterViews fills the
 * labels, shows or hides each optional area depending on whether its value is present, loads the
 * photo and sets the clip button's state. When an address is present, getAddress geocodes it off
 * the UI thread through a Maps geocoding JSON request and hands the coordinates to loadMap, which
 * centers an embedded map on them and adds a marker. The click handlers open the URL in the host
 * activity's browser, open the address in an external map app, and add or remove the item's
 * clipping, with mIsProcessing preventing overlapping requests.
 */
package jp.co.syrodex.secondscreen.ui.fragment.timeline;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.manager.tv.ClippingManager;
import jp.co.syrodex.secondscreen.model.TVMeta;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;
import jp.co.syrodex.secondscreen.util.DateFormatUtil;
import jp.co.syrodex.secondscreen.util.ToastUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are bound by id before afterViews runs, so the view fields below hold values only during
 * the view's lifetime.
 */
@EFragment(R.layout.fragment_meta_detail)
public class MetaDetailFragment extends BaseFragment {
    private static final String TAG = MetaDetailFragment.class.getSimpleName();

    @ViewById(R.id.fragment_meta_detail_lbl_program_name)
    TextView mLabelProgramName;

    @ViewById(R.id.fragment_meta_detail_lbl_datetime)
    TextView mLabelDatetime;

    @ViewById(R.id.fragment_meta_detail_img_photo)
    ImageView mImagePhoto;

    @ViewById(R.id.fragment_meta_detail_lbl_word_name)
    TextView mLabelWordName;

    @ViewById(R.id.fragment_meta_detail_lbl_comment)
    TextView mLabelComment;

    @ViewById(R.id.fragment_meta_detail_address_area)
    View mAddressArea;

    @ViewById(R.id.fragment_meta_detail_lbl_address)
    TextView mLabelAddress;

    @ViewById(R.id.fragment_meta_detail_telephone_area)
    View mTelephoneArea;

    @ViewById(R.id.fragment_meta_detail_lbl_telephone)
    TextView mLabelTelephone;

    @ViewById(R.id.fragment_meta_detail_url_area)
    View mUrlArea;

    @ViewById(R.id.fragment_meta_detail_lbl_url)
    TextView mLabelUrl;

    @ViewById(R.id.fragment_meta_detail_price_area)
    View mPriceArea;

    @ViewById(R.id.fragment_meta_detail_lbl_price)
    TextView mLabelPrice;

    @ViewById(R.id.fragment_meta_detail_model_number_area)
    View mModelNumberArea;

    @ViewById(R.id.fragment_meta_detail_lbl_model_number)
    TextView mLabelModelNumber;

    @ViewById(R.id.fragment_meta_detail_maker_name_area)
    View mMakerNameArea;

    @ViewById(R.id.fragment_meta_detail_lbl_maker_name)
    TextView mLabelMakerName;

    @ViewById(R.id.fragment_meta_detail_product_code_area)
    View mProductCodeArea;

    @ViewById(R.id.fragment_meta_detail_lbl_product_code)
    TextView mLabelProductCode;

    @ViewById(R.id.fragment_meta_detail_btn_map)
    Button mButtonMap;

    @ViewById(R.id.fragment_meta_detail_map_area)
    View mMapArea;

    @ViewById(R.id.fragment_meta_detail_btn_clipping)
    ImageButton mButtonClipping;

    /**
     * Item shown by this fragment; afterViews and every click handler read it, so it must be
     * supplied under the tv_meta argument.
     */
    @FragmentArg("tv_meta")
    TVMeta tvMeta;

    /**
     * Embedded map; loadMap looks it up again because it may be registered with either the child
     * or the parent fragment manager.
     */
    @FragmentById(R.id.fragment_map)
    MapFragment mMapFragment;

    /**
     * True while an add or remove clipping request is in flight; it is set and cleared on the UI
     * thread, so a second tap is ignored until the first request's continuation runs.
     */
    boolean mIsProcessing;

    @AfterViews
    protected void afterViews() {
        setupTitlebar("タイムライン詳細", true);

        // The photo is shown only when an image URL exists; otherwise the view is set to GONE and
        // takes no space.
        String imgUrl = tvMeta.getValue("img_url");
        if (!Strings.isNullOrEmpty(imgUrl)) {
            mImagePhoto.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(imgUrl, mImagePhoto, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {}
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

                @Override
                public void onLoadingCancelled(String imageUri, View view) {}

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    // Stretch the image to the screen width, keeping its aspect ratio
                    double scale = (float)size.x / bitmap.getWidth();
                    // For a 1080-pixel-wide screen and a 540x300 bitmap, scale is 2.0 and the
                    // height becomes 600; FIT_XY fills that box, and only the height of the
                    // existing params is changed.
                    ViewGroup.LayoutParams param = view.getLayoutParams();
                    ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                    param.height = (int)(bitmap.getHeight() * scale);
                }
            });
        } else {
            mImagePhoto.setVisibility(View.GONE);
        }

        mLabelProgramName.setText(tvMeta.getValue("program_name"));

        Date datetime = tvMeta.getParagraphStartTime();
        // The paragraph start time is formatted with a fixed pattern of month, day, weekday and
        // hour:minute.
        mLabelDatetime.setText(DateFormatUtil.format("M月d日(E) H:mm", datetime));
        mLabelWordName.setText(tvMeta.getValue("word_name"));

        // Comment, address, telephone, URL, price, model number, maker and product code all follow
        // one rule: null or empty hides the area with GONE; otherwise the text is set and the area
        // is made visible.
        String comment = tvMeta.getValue("comment");
        if (Strings.isNullOrEmpty(comment)) {
            mLabelComment.setVisibility(View.GONE);
        } else {
            mLabelComment.setText(comment);
            mLabelComment.setVisibility(View.VISIBLE);
        }

        // The address drives three views. With no address, the label area, map button and map area
        // are all hidden. With an address, the map area is left as it is and is made visible only
        // in loadMap once the map is ready.
        String address = tvMeta.getValue("address");
        if (Strings.isNullOrEmpty(address)) {
            mAddressArea.setVisibility(View.GONE);
            mButtonMap.setVisibility(View.GONE);
            mMapArea.setVisibility(View.GONE);
        } else {
            mLabelAddress.setText(address);
            mAddressArea.setVisibility(View.VISIBLE);
            mButtonMap.setVisibility(View.VISIBLE);
            // Starts geocoding on a background thread; the result arrives later through loadMap.
            getAddress(address);
        }

        String telephone = tvMeta.getValue("tel");
        if (Strings.isNullOrEmpty(telephone)) {
            mTelephoneArea.setVisibility(View.GONE);
        } else {
            mLabelTelephone.setText(telephone);
            mTelephoneArea.setVisibility(View.VISIBLE);
        }

        String url = tvMeta.getValue("url");
        if (Strings.isNullOrEmpty(url)) {
            mUrlArea.setVisibility(View.GONE);
        } else {
            // The whole URL text is underlined; taps on this label are handled by labelUrlPressed.
            Spannable fromSpan = Spannable.Factory.getInstance().newSpannable(url);
            UnderlineSpan underlineSpan = new UnderlineSpan();
            fromSpan.setSpan(underlineSpan, 0, url.length(),
                    fromSpan.getSpanFlags(underlineSpan));
            mLabelUrl.setText(fromSpan, TextView.BufferType.SPANNABLE);

            mUrlArea.setVisibility(View.VISIBLE);
        }

        String price = tvMeta.getValue("price");
        if (Strings.isNullOrEmpty(price)) {
            mPriceArea.setVisibility(View.GONE);
        } else {
            mLabelPrice.setText(price);
            mPriceArea.setVisibility(View.VISIBLE);
        }

        String modelNumber = tvMeta.getValue("model_number");
        if (Strings.isNullOrEmpty(modelNumber)) {
            mModelNumberArea.setVisibility(View.GONE);
        } else {
            mLabelModelNumber.setText(modelNumber);
            mModelNumberArea.setVisibility(View.VISIBLE);
        }

        String makerName = tvMeta.getValue("maker_name");
        if (Strings.isNullOrEmpty(makerName)) {
            mMakerNameArea.setVisibility(View.GONE);
        } else {
            mLabelMakerName.setText(makerName);
            mMakerNameArea.setVisibility(View.VISIBLE);
        }

        String productCode = tvMeta.getValue("product_code");
        if (Strings.isNullOrEmpty(productCode)) {
            mProductCodeArea.setVisibility(View.GONE);
        } else {
            mLabelProductCode.setText(productCode);
            mProductCodeArea.setVisibility(View.VISIBLE);
        }

        // The clip button's selected state mirrors whether this item's id is already clipped.
        mButtonClipping.setSelected(ClippingManager.isClipped(tvMeta.getValue("id")));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Removes the map fragment registered under fragment_map, so a later inflation of this layout
     * does not meet the old one; commitAllowingStateLoss lets the removal go through even after
     * the activity state has been saved.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentManager fm = getFragmentManager();
        MapFragment f = (MapFragment) fm.findFragmentById(R.id.fragment_map);
        if (f != null)
            fm.beginTransaction().remove(f).commitAllowingStateLoss();
    }

    /**
     * Runs on the UI thread and is skipped once the view is destroyed, because getAddress calls it
     * from a background thread that can finish after that.
     */
    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void loadMap(final LatLng latLng) {
        // Also returns when the fragment is not attached or is being removed, since getActivity
        // and the fragment managers used below need an attached fragment.
        if (!isAdded() || isRemoving()) {
            return;
        }

        // The child manager is tried first, then the parent manager; if neither holds the map, a
        // short toast is shown and nothing else happens.
        mMapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.fragment_map);
        if (mMapFragment == null) {
            mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.fragment_map);
        }
        if (mMapFragment == null) {
            ToastUtil.showShortToast("地図を起動できませんでした");
            return;
        }
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The map is initialized before any camera update. The camera then jumps without
                // animation to the point at zoom level 15, the map area is revealed and a single
                // marker is placed there.
                MapsInitializer.initialize(getActivity());
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                mMapArea.setVisibility(View.VISIBLE);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                googleMap.addMarker(markerOptions);
            }
        });
    }

    /**
     * Opens the item's URL through the host activity, so the host must be an AppActivity or the
     * cast throws ClassCastException.
     */
    @Click(R.id.fragment_meta_detail_lbl_url)
    protected void labelUrlPressed() {
        ((AppActivity)getActivity()).showBrowser(tvMeta.getValue("url"));
    }

    /**
     * Hands the address to an app that handles geo URIs; 0,0 with a q query asks for a text
     * search, e.g. the address 1 Main St becomes geo:0,0?q=1%20Main%20St.
     */
    @Click(R.id.fragment_meta_detail_btn_map)
    protected void buttonMapPressed() {
        Intent intent= new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("geo:0,0?q=" + Uri.encode(tvMeta.getValue("address"))));
        startActivity(intent);
    }

    @Click(R.id.fragment_meta_detail_btn_clipping)
    protected void buttonClippingPressed() {
        // Taps are ignored while a request is pending or when NetworkManager reports no reachable
        // network.
        if (mIsProcessing ||
            !NetworkManager.checkReachable(getActivity())) {
            return;
        }

        mIsProcessing = true;

        // Toggles the clipping: a clipped item is unclipped and an unclipped one is clipped. Each
        // continuation runs on the UI thread and clears mIsProcessing whatever the outcome. It
        // changes the button's selected state only when the task neither faulted nor was
        // cancelled, so a failed request leaves the button as it was.
        if (ClippingManager.isClipped(tvMeta.getValue("id"))) {
            ClippingManager.delClipping(tvMeta.getValue("id")).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    mIsProcessing = false;
                    if (!task.isFaulted() && !task.isCancelled()) {
                        mButtonClipping.setSelected(false);
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        } else {
            ClippingManager.addClipping(tvMeta.getValue("id")).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    mIsProcessing = false;
                    if (!task.isFaulted() && !task.isCancelled()) {
                        mButtonClipping.setSelected(true);
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    @Background
    protected void getAddress(String address) {
        // The address is percent-encoded so that spaces and non-ASCII characters survive in the
        // query string; sensor=false is passed as a fixed parameter.
        address = Uri.encode( address );
        String api = AppConst.MAPS_ENDPOINT + "maps/api/geocode/json?address="+address+"&sensor=false";
        HttpGet httpGet = new HttpGet(api);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            // The whole response body is read one byte at a time into the builder; on a protocol
            // or I/O error the builder keeps whatever was read, possibly nothing.
            response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            int b;
            while ((b = stream.read()) != -1) {
                stringBuilder.append((char) b);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

        JSONObject jsonObject = new JSONObject();
        LatLng latLng = null;
        try {
            Log.d("MAPSAPI", stringBuilder.toString());
            // An empty or partial body fails to parse here and ends in the JSONException branch,
            // leaving latLng null.
            jsonObject = new JSONObject(stringBuilder.toString());

            String status = jsonObject.getString("status");
            // Only status OK is used, and then only the first result; e.g. location
            // {"lat":35.68,"lng":139.76} yields LatLng(35.68, 139.76). Any other status leaves
            // latLng null.
            if (status.equals("OK")) {
                String lng = jsonObject.getJSONArray("results").getJSONObject(0)
                        .getJSONObject("geometry").getJSONObject("location")
                        .getString("lng");

                String lat = jsonObject.getJSONArray("results").getJSONObject(0)
                        .getJSONObject("geometry").getJSONObject("location")
                        .getString("lat");
                Log.d("MAPSAPI", "latlng " + lat + ", " + lng);

                latLng = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // A map is loaded only when coordinates were found; every other path ends here without
        // visible effect beyond the log.
        if (latLng != null) {
            loadMap(latLng);
        }
    }
}
