/*
 * Opens the summer QR screen through EventScreens and feeds it two scanned codes. A code with only
 * an id leaves ContextManager.qrSuccessUrl unset. A code with id, date, type and kind sets it to
 * the success URL built from those four values and finishes the activity.
 */
package jp.co.syrodex.secondscreen.ui.activity.summer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.EventScreens;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.ui.BrowserManager;

@RunWith(RobolectricTestRunner.class)
public class QrActivityTest {

    @Test
    public void aFesCodeSetsTheSuccessPageAndCloses() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.registerMember();
        Intent intent = EventScreens.open("open/2016_summer/qr");
        assertEquals(QrActivity_.class.getName(), intent.getComponent().getClassName());
        QrActivity_ qr = Robolectric.buildActivity(QrActivity_.class, intent).setup().get();
        AppTestSupport.idle();

        // Cleared first, so the null check after the first scan depends on that scan alone.
        ContextManager.qrSuccessUrl = null;
        EventScreens.scan(qr.mBarcodeView, "https://fes.example/qr?id=3");
        assertNull(ContextManager.qrSuccessUrl);
        EventScreens.scan(qr.mBarcodeView, "https://fes.example/qr?id=3&date=20260801&type=7&kind=2");
        assertEquals(BrowserManager.getURLForQRSuccess("3", "20260801", "7", "2"), ContextManager.qrSuccessUrl);
        assertTrue(qr.isFinishing());
    }
}
