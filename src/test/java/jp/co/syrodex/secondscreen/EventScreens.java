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

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        assertTrue(CommandManager.handleUrl(scheme() + command, app));
        return shadowOf(app).getNextStartedActivity();
    }

    /** The scheme CommandManager takes, read from its class so that it is written nowhere else. */
    public static String scheme() throws Exception {
        try (InputStream in = CommandManager.class.getResourceAsStream("CommandManager.class")) {
            Matcher m = Pattern.compile("[\\w.-]+://").matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            assertTrue(m.find());
            return m.group();
        }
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
