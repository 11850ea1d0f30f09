package jp.co.syrodex.secondscreen.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.ui.activity.MainActivity_;

/** A reply naming a newer version than the app's shows the update notice on the visible activity. */
@RunWith(RobolectricTestRunner.class)
public class VersionUpNoticeTest {

    @Test
    public void newerBackendVersionShowsTheUpdateNotice() throws Exception {
        assertNoticeFor("9.0.0");
    }

    /** The app is 2.4.0: a newer build number alone is a newer version too. */
    @Test
    public void newerBuildShowsTheUpdateNotice() throws Exception {
        assertNoticeFor("2.4.1");
    }

    private static void assertNoticeFor(String backendVersion) throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.registerMember();
        ContextManager.setUpdateDialogShown(false); // the flag lives for the process; each test is a new start
        System.setProperty("secondscreen.backend.version", backendVersion);
        try {
            Robolectric.buildActivity(MainActivity_.class).setup();
            for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                AppTestSupport.idle();
                Thread.sleep(10);
            }
        } finally {
            System.clearProperty("secondscreen.backend.version");
        }
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no update notice", notice);
        assertTrue(notice.isShowing());
        assertEquals("新しいバージョンがあります。Google Playで、アップデートを行なってください。",
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
    }
}
