/*
 * Runs a continuous barcode scan in a camera preview, asking for camera permission if it is
 * missing, and turns each non-empty decoded text into a map of query parameters. The camera runs
 * only while the screen is resumed and permission is held; a refusal shows a toast and closes the
 * screen. Closing by any path uses no transition animation.
 */
package jp.co.syrodex.secondscreen.ui.activity.summer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.common.base.Strings;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;
import java.util.Map;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.CommandManager;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.ui.BrowserManager;
import jp.co.syrodex.secondscreen.util.ToastUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * FES QR code reader. A code carries its data as query parameters under the names the result
 * page takes (id, date, type, kind); on the first code with a FES id (type) the result page goes
 * into ContextManager.qrSuccessUrl, which the calling web page loads on resume, and this screen
 * closes.
 */
@EActivity(R.layout.activity_qr)
public class QrActivity extends Activity {

    /**
     * Request code matched in onRequestPermissionsResult; other codes are ignored there.
     */
    static final int CAMERA_PERMISSION_REQUEST_CODE = 2;

    @ViewById(R.id.activity_qr_preview)
    CompoundBarcodeView mBarcodeView;

    /**
     * Text of the last rejected code, so holding one bad code in view shows the toast once rather
     * than on every decode.
     */
    private String mLastInvalidText;

    @AfterViews
    protected void afterViews() {
        // Decoding starts here, but the camera only runs after resume, which is skipped until
        // permission is granted.
        mBarcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                if (!Strings.isNullOrEmpty(result.getText())) {
                    qrRead(result.getText());
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> list) {
            }
        });

        if (!checkCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    private boolean checkCameraPermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty result array, as when the request is interrupted, counts as a refusal.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.showLongToast("カメラが利用できません。\n設定からカメラへのアクセスを許可してください。");
                finish();
            } else {
                // onResume may already have run without permission, so the preview is resumed here
                // once permission is granted.
                mBarcodeView.resume();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkCameraPermission()) {
            mBarcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        // Pausing before super stops the camera as the screen leaves the front.
        mBarcodeView.pause();
        super.onPause();
    }

    protected void qrRead(String text) {
        // Everything after the first '?' is parsed as a query; with no '?', indexOf gives -1 and
        // the whole text is parsed, so 'id=1&type=a' and 'x?id=1&type=a' read alike.
        Map<String, String> args = CommandManager.dictionaryFromQueryString(Uri.parse("?" + text.substring(text.indexOf('?') + 1)));
        if (Strings.isNullOrEmpty(args.get("type"))) {
            // Not a FES code: said once per code, scanning goes on.
            if (!text.equals(mLastInvalidText)) {
                mLastInvalidText = text;
                ToastUtil.showShortToast("このQRコードは読み取れません");
            }
            return;
        }
        // A missing id, date or kind reaches the URL builder as null.
        ContextManager.qrSuccessUrl = BrowserManager.getURLForQRSuccess(args.get("id"), args.get("date"), args.get("type"), args.get("kind"));
        finish();
    }

    @Click(R.id.activity_qr_btn_close)
    protected void buttonClosePressed() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero resources remove the exit animation on every finish path, including a successful
        // scan.
        overridePendingTransition(0, 0);
    }
}
