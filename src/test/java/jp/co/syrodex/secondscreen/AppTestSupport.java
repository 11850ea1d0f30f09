package jp.co.syrodex.secondscreen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import bolts.Task;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import stubs.backend.Backend;

/** What the app's tests share: the backend stand-in, a registered member, the main looper. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static void startBackend() throws Exception {
        Backend.start();
    }

    /** Takes the network away as the app sees it, until closed (the app then fetches a connected manager again). */
    public static AutoCloseable offline() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(null);
        ReflectionHelpers.setStaticField(NetworkManager.class, "sConnectivityManager", manager);
        return () -> ReflectionHelpers.setStaticField(NetworkManager.class, "sConnectivityManager", null);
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

    /** Lets real time pass (up to 20 s), the main looper's clock with it, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idleFor(20);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main looper 100 ms a step, faster than real time (timers, polling), until the condition holds. */
    public static void waitForScreen(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            idleFor(100);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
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

    /**
     * Makes the registered member a mile member through the request that the member page's Google
     * sign-up loads (WebViewFragment.handleSignInResult), as that page's web view would.
     */
    public static void signUp() throws Exception {
        load(AppConst.API_SECURE_ENDPOINT + "tmc/webMember/googleAuthAction?uuid=" + PersistentManager.getUuid()
                + "&confirmKey=" + PersistentManager.getConfirmKey() + "&status=0&res=google-account");
    }

    /** Loads a page of the backend stand-in as a web view would (Robolectric's fetches nothing); returns its text. */
    public static String load(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
