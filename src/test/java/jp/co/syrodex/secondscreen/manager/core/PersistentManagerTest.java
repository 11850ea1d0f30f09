/*
 * Checks the preference-backed PersistentManager under the app's own Application class, which
 * prepares the image loader and the store at launch. One test reads the defaults a fresh store
 * yields. The other writes values and then runs the store's init again, showing they come back
 * from saved preferences rather than memory.
 */
package jp.co.syrodex.secondscreen.manager.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnono.util.SharedpreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.syrodex.secondscreen.SecondScreenApplication_;

@RunWith(RobolectricTestRunner.class)
@Config(application = SecondScreenApplication_.class)
public class PersistentManagerTest {

    @Test
    public void applicationPreparesStoreAndImageLoader() {
        assertTrue(ImageLoader.getInstance().isInited());
        // A fresh install: no uuid (VersionManager's fresh-install test), catch alert and push on.
        assertEquals(null, PersistentManager.getUuid());
        assertTrue(PersistentManager.isCatchAlertEnabled());
        assertTrue(PersistentManager.isPushNotificationEnabled());
        assertFalse(PersistentManager.isSleepModeEnabled());
    }

    @Test
    public void valuesSurviveANewStore() {
        PersistentManager.setUuid("uuid-1");
        PersistentManager.setMile(120);
        PersistentManager.setCatchAlertEnabled(false);

        // Re-initialising the store after the writes forces the reads below to come from the
        // persisted values.
        SharedpreferencesManager.getIncetance().init(RuntimeEnvironment.getApplication().getApplicationContext());

        assertEquals("uuid-1", PersistentManager.getUuid());
        assertEquals(120, PersistentManager.getMile());
        assertFalse(PersistentManager.isCatchAlertEnabled());
    }
}
