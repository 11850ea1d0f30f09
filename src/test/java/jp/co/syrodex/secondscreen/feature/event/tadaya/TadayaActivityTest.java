/*
 * Drives the event screen end to end under Robolectric. A backend is started, camera permission is
 * granted, and the activity is built from the intent the event router returns for its command
 * path. The test then walks through registration, the menu, a QR scan that applies, and profile
 * edits, in a fixed order because each scene is reached only from the one before. All helpers
 * share the single activity field, so each call acts on whichever scene is currently laid out.
 * click, type and until run the main looper so queued callbacks and backend replies land before
 * the next check.
 */
package jp.co.syrodex.secondscreen.feature.event.tadaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CompoundBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.EventScreens;
import jp.co.syrodex.secondscreen.R;

@RunWith(RobolectricTestRunner.class)
public class TadayaActivityTest {
    /**
     * Set once by the buildActivity call in the test; every helper reads views from it, so none
     * may run before that.
     */
    private TadayaActivity activity;

    @Test
    public void registerApplyByQrAndEditTheProfile() throws Exception {
        AppTestSupport.startBackend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = EventScreens.open("command/tadaya/post/");
        // Checks the routing first: the intent must target this activity, or the scene checks
        // below would run against the wrong screen.
        assertEquals(TadayaActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(TadayaActivity.class, intent).setup().get();
        assertShown(R.id.activity_tadaya_splash);

        // Not registered: after the splash, the registration form.
        AppTestSupport.idleFor(2500);
        // The 2500 ms advance must take the splash past its hand-over, since this check does not
        // poll.
        assertShown(R.id.activity_tadaya_initial);
        type(R.id.activity_tadaya_initial_edit_nickname, "たろう");
        type(R.id.activity_tadaya_initial_edit_email, "taro@example.com");
        // click asserts each target is enabled, so the agreement box is ticked before the register
        // button is pressed.
        click(R.id.activity_tadaya_initial_chk_agree);
        click(R.id.activity_tadaya_initial_btn_regist);
        // Registration waits on a backend reply, so the scene is polled for instead of asserted at
        // once.
        until(R.id.activity_tadaya_regist_complete);
        String number = text(R.id.activity_tadaya_regist_complete_txt_number);
        // The number shown must equal the one TadayaService has stored, proving the reply was kept
        // locally as well as displayed.
        assertEquals(number, String.valueOf(TadayaService.INSTANCE.load().getNumber()));

        // The backend's schedule is on air now: QR opens the scanner, a code applies.
        click(R.id.activity_tadaya_regist_complete_btn_menu);
        assertEquals(number, text(R.id.activity_tadaya_menu_txt_number));
        click(R.id.activity_tadaya_menu_btn_qr);
        until(R.id.activity_tadaya_camera);
        // The code is fed straight into the preview view, so no real camera frame is involved; the
        // earlier permission grant lets the camera scene open.
        EventScreens.scan((CompoundBarcodeView) activity.findViewById(R.id.activity_tadaya_camera_qr_preview), "F2026");
        until(R.id.activity_tadaya_complete);

        // Profile: the nickname goes to the backend, the e-mail is kept here.
        click(R.id.activity_tadaya_complete_btn_back);
        click(R.id.activity_tadaya_menu_btn_profile);
        click(R.id.activity_tadaya_profile_btn_edit_nickname);
        type(R.id.activity_tadaya_edit_nickname_edit_nickname, "じろう");
        click(R.id.activity_tadaya_edit_nickname_btn_regist);
        // The nickname change waits on the backend, hence the polling here.
        until(R.id.activity_tadaya_profile);
        assertEquals("じろう", text(R.id.activity_tadaya_profile_txt_nickname));
        click(R.id.activity_tadaya_profile_btn_edit_email);
        type(R.id.activity_tadaya_edit_email_edit_email, "jiro@example.com");
        click(R.id.activity_tadaya_edit_email_btn_regist);
        // Asserted with no polling because the e-mail step needs no backend round trip.
        assertShown(R.id.activity_tadaya_profile);
        assertEquals("jiro@example.com", text(R.id.activity_tadaya_profile_txt_email));
        // The registration number is unchanged by both profile edits.
        assertEquals(number, text(R.id.activity_tadaya_profile_txt_number));
    }

    /**
     * Fails on a disabled view instead of clicking it silently, then idles so the resulting scene
     * change is laid out before the next lookup.
     */
    private void click(int id) {
        assertTrue(activity.findViewById(id).isEnabled());
        activity.findViewById(id).performClick();
        AppTestSupport.idle();
    }

    /**
     * setText fires text watchers but sends no key events; idling lets those listeners run.
     */
    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        AppTestSupport.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertShown(int id) {
        assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }

    /** Lets the backend answer until the scene is shown. */
    private void until(int id) throws InterruptedException {
        // At most 400 rounds of idle plus a 5 ms sleep, about 2 s of wall time, before the final
        // assertion reports the scene as not shown.
        for (int i = 0; i < 400 && activity.findViewById(id).getVisibility() != View.VISIBLE; i++) {
            AppTestSupport.idle();
            Thread.sleep(5);
        }
        assertShown(id);
    }
}
