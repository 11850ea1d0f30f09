package jp.co.syrodex.secondscreen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import bolts.Task;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import stubs.backend.Backend;

/** What the app's tests share: the backend stand-in, a registered member, the main looper. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static void startBackend() throws Exception {
        Backend.start();
    }

    /** Runs the main looper until the task (completed on the main thread) is done. */
    public static <T> T await(Task<T> task) throws InterruptedException {
        for (int i = 0; i < 1000 && !task.isCompleted(); i++) {
            idle();
            Thread.sleep(5);
        }
        assertTrue("no reply", task.isCompleted());
        return task.getResult();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Registers a member at the stand-in and stores its uuid and confirm key as the first run does. */
    @SuppressWarnings("unchecked")
    public static String registerMember() throws Exception {
        String uuid = UUID.randomUUID().toString();
        Map<String, String> data = (Map<String, String>) ApiManager.getData(await(ApiManager.addMember(uuid, "1", "1990", "13")));
        PersistentManager.setUuid(uuid);
        PersistentManager.setConfirmKey(data.get("confirm_key"));
        return uuid;
    }
}
