package jp.co.syrodex.secondscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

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
 * a step is followed, and when it finishes the one below it comes back. -Dstart=CLASS starts that
 * declared activity instead of the launcher's (e.g. the API tester). Its name does not end in
 * Test, so the suite skips it: mvn -q test -Dtest=Launch [-Dsteps=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private int screen;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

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
                View view = id == 0 ? null : activity.getWindow().getDecorView().findViewById(id);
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
            if (next != null && next.getComponent() != null) {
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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
    private void print(Activity activity) throws Exception {
        System.out.println("== screen " + (++screen) + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        printTree(root, "");
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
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
