package jp.co.syrodex.secondscreen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

import jp.co.syrodex.secondscreen.manager.core.CommandManager;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity_;

/** What the event screens' tests share: a command URL handled by the app, a scanned code. */
public final class EventScreens {
    private EventScreens() {
    }

    /**
     * Hands the command (e.g. "command/tadaya/post/") under the app's own URL scheme to
     * CommandManager from a running AppActivity_, as a web page or banner does, and returns the
     * intent of the activity it starts.
     */
    public static Intent open(String command) throws Exception {
        AppActivity_ app = Robolectric.buildActivity(AppActivity_.class).setup().get();
        AppTestSupport.idle();
        assertTrue(CommandManager.handleUrl(CommandManager.SCHEME + "://" + command, app));
        return shadowOf(app).getNextStartedActivity();
    }

    /** Hands a decoded QR code to the callback the screen gave its barcode view (no camera here). */
    public static void scan(CompoundBarcodeView view, String text) throws Exception {
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(view.getBarcodeView()))
                .barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        AppTestSupport.idle();
    }
}
