/*
 * Subclass of QrActivity that binds the barcode preview and the close button when the content view
 * is set, then calls afterViews, which starts decoding. The nested builder makes the Intent that
 * starts this class, with no extras.
 */
package jp.co.syrodex.secondscreen.ui.activity.summer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import com.journeyapps.barcodescanner.CompoundBarcodeView;

import jp.co.syrodex.secondscreen.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class QrActivity_
    extends QrActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier fired from each setContentView overload to run onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is current while init_ registers and super.onCreate runs, then
        // the previous one is restored; setContentView comes after, so mBarcodeView is set before
        // afterViews uses it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_qr);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches the activity window; an unknown id gives null.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry point for starting this screen, for example
     * QrActivity_.intent(activity).startForResult(1).
     */
    public static QrActivity_.IntentBuilder_ intent(Context context) {
        return new QrActivity_.IntentBuilder_(context);
    }

    public static QrActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new QrActivity_.IntentBuilder_(supportFragment);
    }

    public static QrActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new QrActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The layout must contain this preview, because afterViews uses it at once.
        mBarcodeView = ((CompoundBarcodeView) hasViews.internalFindViewById(R.id.activity_qr_preview));
        View view_activity_qr_btn_close = hasViews.internalFindViewById(R.id.activity_qr_btn_close);
        // The close button is optional; when it is present, a tap finishes with no transition.
        if (view_activity_qr_btn_close!= null) {
            view_activity_qr_btn_close.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QrActivity_.this.buttonClosePressed();
                }

            }
            );
        }
        // This is called from every setContentView, so setting the content view again would start
        // another continuous decode.
        afterViews();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<QrActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, QrActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // getActivity() is read now, so an unattached fragment leaves the builder with a null
            // context.
            super(fragment.getActivity(), QrActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), QrActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order: support fragment, platform fragment, an activity context for a result,
            // else a plain start that ignores requestCode.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the same context used for the launch.
            return new PostActivityStarter(context);
        }

    }

}
