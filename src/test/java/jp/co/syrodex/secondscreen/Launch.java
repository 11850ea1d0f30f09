package jp.co.syrodex.secondscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import jp.co.syrodex.secondscreen.manager.core.CommandManager;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity_;
import stubs.backend.Backend;

/**
 * Starts the app as a launcher would, under Robolectric (its host here): builds the activity of the
 * package's launch intent, with the backend stand-in running, prints the visible views with ids and texts and saves a PNG of each
 * screen to target/screens. -Dsteps=a,b,... then acts in order: "id" clicks the view with that id,
 * "id=N" picks item N of a spinner or list (or types N into a text field), "back" presses Back,
 * "wait=S" lets S seconds pass, "mic=ref" (or "mic=other") grants RECORD_AUDIO and has the
 * microphone hear the reference clip of the sync stand-in's hint list (or unrelated sound),
 * "listen=S" lets S seconds of real time pass (the microphone hears in real time), "link=URL" has
 * the page shown in a web view follow a link to URL (a URL without a scheme is one of the app's
 * commands), "shake=N" shakes the device N times
 * (accelerometer), "open=PATH" hands the command URL PATH (e.g. command/tadaya/post/) under the
 * app's scheme to CommandManager from AppActivity_ (started first if not showing), as a web page
 * or banner does, "qr=TEXT" has the QR scanner shown read a code of TEXT; an activity started by
 * a step is followed, and when it finishes the one below it comes back. Toasts shown are printed,
 * and a showing dialog is printed and pictured after its activity; an id is looked up in the showing
 * dialog first ("android:button1" is an AlertDialog's positive button). "allow" or "deny" answers
 * the permissions that the front activity (or one of its fragments) last asked for; "ok" or
 * "cancel" hands back the last intent started for a result that no activity takes (the Google
 * sign-in) as RESULT_OK or RESULT_CANCELED; "push=ID" has the backend stand-in push the live meta
 * ID on the app's socket. A web view's page on the backend stand-in is loaded from it, as the web view
 * would (Robolectric's fetches nothing). -Dstart=CLASS starts that
 * declared activity instead of the launcher's (e.g. the API tester). Its name does not end in
 * Test, so the suite skips it: mvn -q test -Dtest=Launch [-Dsteps=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private int screen;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int toasts;
    /** The last intent started for a result that no activity takes, and the activity that started it. */
    private Intent asked;
    private Activity asker;
    private ShadowActivity.PermissionsRequest answered;
    /** The last page of the backend stand-in that the runner loaded for a web view (which fetches nothing here). */
    private String loaded;

    @Test
    public void launch() throws Exception {
        System.out.println("backend stand-in on " + Backend.start() + ", sync stand-in on " + SyncFixture.start().port());
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (System.getProperty("start") != null) {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), System.getProperty("start"));
        }
        if (intent == null) {
            System.out.println("The launcher activity is not built yet.");
            return;
        }
        Activity activity = settle(start(intent));
        String steps = System.getProperty("steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            System.out.println("> " + step);
            if (step.equals("back")) {
                activity.onBackPressed();
            } else if (step.equals("allow") || step.equals("deny")) {
                answerPermissions(activity, step.equals("allow"));
            } else if (step.equals("ok") || step.equals("cancel")) {
                if (asked == null) {
                    System.out.println("nothing waits for a result");
                } else {
                    boolean ok = step.equals("ok");
                    answer(ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? asked : null);
                }
            } else if (step.startsWith("push=")) {
                java.net.HttpURLConnection push = (java.net.HttpURLConnection) new java.net.URL("http://"
                        + AppConst.BACKEND_HOST + "/tmc/socket/push?id=" + step.substring(5)).openConnection();
                push.setRequestMethod("POST");
                System.out.println("pushed to " + new String(push.getInputStream().readAllBytes()) + " socket(s)");
            } else if (step.startsWith("open=")) {
                AppActivity app = activity instanceof AppActivity ? (AppActivity) activity
                        : (AppActivity) start(new Intent(activity, AppActivity_.class));
                while (shadowOf(app).getNextStartedActivity() != null) {
                    // what the app started on its own (the catch alert) stays behind the command's screen
                }
                CommandManager.handleUrl(CommandManager.SCHEME + "://" + step.substring(5), app);
                Intent next = shadowOf(app).getNextStartedActivity();
                activity = next == null ? app : start(next);
            } else if (step.startsWith("qr=")) {
                EventScreens.scan(barcodeView(activity.getWindow().getDecorView()), step.substring(3));
            } else if (step.startsWith("mic=")) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
                SyncFixture.hear(step.equals("mic=ref"));
            } else if (step.startsWith("link=")) {
                WebView page = webView(activity.getWindow().getDecorView());
                String url = step.substring(5);
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url.contains("://") ? url : CommandManager.SCHEME + "://" + url);
            } else if (step.startsWith("shake=")) {
                for (int i = 0; i < Integer.parseInt(step.substring(6)); i++) {
                    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                            .setValues(new float[] {i % 2 == 0 ? 8f : -8f, 0f, 9.8f}).build());
                }
            } else if (step.startsWith("listen=")) {
                for (long end = System.currentTimeMillis() + Long.parseLong(step.substring(7)) * 1000; System.currentTimeMillis() < end; ) {
                    shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
                    Thread.sleep(20);
                }
            } else if (step.startsWith("wait=")) {
                shadowOf(Looper.getMainLooper()).idleFor(Long.parseLong(step.substring(5)), TimeUnit.SECONDS);
            } else {
                String[] parts = step.split("=", 2);
                int id = activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
                Dialog dialog = ShadowDialog.getLatestDialog();
                View view = id == 0 || dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView().findViewById(id);
                if (view == null && id != 0) view = activity.getWindow().getDecorView().findViewById(id);
                if (view == null) {
                    System.out.println("no view " + parts[0] + " on this screen");
                } else if (parts.length == 1) {
                    view.performClick();
                } else if (view instanceof AdapterView) {
                    int position = Integer.parseInt(parts[1]);
                    AdapterView<?> list = (AdapterView<?>) view;
                    list.setSelection(position);
                    if (list.getOnItemClickListener() != null) {
                        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                                list.getItemIdAtPosition(position));
                    }
                } else if (view instanceof android.widget.RadioGroup) {
                    ((ViewGroup) view).getChildAt(Integer.parseInt(parts[1])).performClick();
                } else {
                    ((TextView) view).setText(parts[1]);
                }
            }
            activity = settle(activity);
        }
    }

    /**
     * Lets a second pass (and replies from the stand-ins arrive), then follows the activity this one
     * started, if any, or goes back to the one below when this one finishes (repeatedly).
     */
    private Activity settle(Activity activity) throws Exception {
        while (true) {
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null && next.getAction() != null) {
                // no activity here takes it (the sign-in, a permission request): answered by a step
                System.out.println("(asks " + next.getAction() + ")");
                asked = next;
                asker = activity;
            } else if (next != null && next.getComponent() != null) {
                activity = start(next);
            } else if (activity.isFinishing() && stack.stream().skip(1).anyMatch(c -> !c.get().isFinishing())) {
                print(activity);
                stack.pop().pause().stop().destroy();
                while (stack.peek().get().isFinishing()) stack.pop();
                activity = stack.peek().restart().resume().get();
                idle();
            } else {
                print(activity);
                return activity;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.peek().pause().stop();
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        idle();
        return stack.peek().get();
    }

    /** The first visible barcode scanner view under view, or null. */
    private static CompoundBarcodeView barcodeView(View view) {
        if (view instanceof CompoundBarcodeView && view.isShown()) return (CompoundBarcodeView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CompoundBarcodeView found = barcodeView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The first visible web view under view, or null. */
    private static WebView webView(View view) {
        if (view instanceof WebView && view.isShown()) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Grants or refuses the permissions last asked for, as a user tapping Allow or Deny would, and
     * hands the answer back: a fragment's request through the result of its request intent, the
     * activity's own to its onRequestPermissionsResult.
     */
    private void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        boolean fromFragment = asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction());
        String[] names = fromFragment ? asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
                : request != null && request != answered ? request.requestedPermissions : null;
        if (names == null) {
            System.out.println("no permission request");
            return;
        }
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        }
        if (fromFragment) {
            answer(Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        } else {
            answered = request;
            activity.onRequestPermissionsResult(request.requestCode, names, results);
        }
    }

    /** Hands the intent that waits for a result back to the activity that started it, with this result. */
    private void answer(int resultCode, Intent data) {
        Intent intent = asked;
        asked = null;
        shadowOf(asker).receiveResult(intent, resultCode, data);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
    private void print(Activity activity) throws Exception {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        System.out.println("== screen " + (++screen) + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        picture(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
        WebView page = webView(activity.getWindow().getDecorView());
        String url = page == null ? null : page.getUrl();
        if (url != null && url.startsWith("http://" + AppConst.BACKEND_HOST + "/") && !url.equals(loaded)) {
            loaded = url;
            System.out.println("(page loaded: " + AppTestSupport.load(url).replaceAll(".*<p>|</p>.*", "") + ")");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== screen " + (++screen) + ": dialog " + dialog.getClass().getName());
            picture(dialog.getWindow().getDecorView(), "Dialog");
        }
    }

    /** Prints the visible views under root and saves a PNG of them, named by the screen number and name. */
    private void picture(View root, String name) throws Exception {
        printTree(root, "");
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, screen + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + png.getPath() + ")");
    }

    private static void printTree(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made at run time has no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof WebView) line.append(" <").append(((WebView) view).getUrl()).append('>');
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTree(group.getChildAt(i), indent + "  ");
        }
    }
}
