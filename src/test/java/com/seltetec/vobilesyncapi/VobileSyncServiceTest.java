/*
 * Exercises VobileSyncService against a SyncServer that is created for each test on a temporary
 * folder, with hints written into that folder. Each test connects with an XML configuration built
 * by config(), creates queries through createQuery, and records the callbacks it receives as short
 * strings in events; the assertions compare that list. Callbacks reach the test through the main
 * looper, so waitFor advances Robolectric's looper while real time passes. The shared service is
 * disconnected after each test and the audio and codec shadows are cleared. Two shadow classes
 * supply device behaviour that Robolectric lacks: process memory figures and YUV-to-JPEG encoding.
 */
package com.seltetec.vobilesyncapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Debug;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.seltetec.vobilesyncapi.jsbridge.WebSyncPlugin;
import com.seltetec.vobilesyncapi.utilities.config.ConfigParser;
import com.seltetec.vobilesyncapi.utilities.config.SyncConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import jp.co.syrodex.secondscreen.SyncFixture;
import stubs.sync.SyncServer;

/**
 * The hint-based audio query end to end: connect to the sync stand-in, load a hint made from a
 * reference clip, and listen (AudioRecord fed PCM in real time). The uploading queries too: audio,
 * and image and video on Robolectric's camera, the test doing the device's part (the preview's
 * surface, focus, preview frames).
 */
@RunWith(RobolectricTestRunner.class)
public class VobileSyncServiceTest {
    /**
     * Gives each test a fresh folder, so hints and config files never carry over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private SyncServer server;
    /**
     * Ordered record of callbacks and connection results; tests clear it between phases so that
     * later assertions see only the newest callbacks.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * JUnit makes a new test instance for each test, so the preview, camera and sample count start
     * empty every time.
     */
    private final Callbacks callbacks = new Callbacks();

    @Before
    public void setUp() throws Exception {
        File files = folder.newFolder("files");
        server = new SyncServer(files);
        // The hints get the server's port, and config() points the hint source at the same port
        // under /files/hints.json.
        SyncFixture.writeHints(files, server.port());
    }

    @After
    public void tearDown() {
        // Each test reaches the service through sharedService, so it is disconnected here, along
        // with the fed audio and the registered codecs, before the server stops.
        VobileSyncService.sharedService().disconnect();
        ShadowAudioRecord.clearSource();
        ShadowMediaCodec.clearCodecs();
        server.stop();
    }

    @Test
    public void referenceAudioIsCaughtAndSynced() throws Exception {
        // Hint query on 8000 Hz seed-1 noise with a QueryParameter of 11 seconds; the test expects
        // this audio to be recognised as CONTENT-7.
        VobileSyncQuery query = startQuery(server.port(), SyncFixture.noise(1, 12, 8000), 11);
        waitFor(() -> events.contains("sync"));
        query.stopQuery();
        // The result must be the first event, and the first sync must be at index 2 or later, so
        // at least one other event comes between them.
        assertTrue(events.toString(), events.get(0).startsWith("result CONTENT-7"));
        assertTrue(events.toString(), events.indexOf("sync") > 1);
    }

    @Test
    public void unrelatedAudioTimesOut() throws Exception {
        // The same query on seed-2 noise with a 5-second parameter must end in a timeout and
        // nothing else.
        startQuery(server.port(), SyncFixture.noise(2, 12, 8000), 5);
        waitFor(() -> events.contains("timeout"));
        assertEquals("[timeout]", events.toString());
    }

    @Test
    public void unreachableServiceFailsTheConnection() throws Exception {
        // The port is read before stopping, so the config names a port where the server no longer
        // listens.
        int port = server.port();
        server.stop();
        connect(config(port, 10));
        waitFor(() -> !events.isEmpty());
        assertEquals("[failed VobileSyncServiceConnectionCommunicationError]", events.toString());
    }

    @Test
    public void configNamesQueryAndHintSource() {
        final SyncConfiguration[] parsed = new SyncConfiguration[1];
        // The one-element array lets the lambda hand the result back; reading it on the next line
        // relies on parse calling back before it returns.
        new ConfigParser().parse(config(8080, 7), (config, error) -> parsed[0] = config);
        assertEquals("127.0.0.1", parsed[0].getHost());
        assertEquals(7, parsed[0].getQuery(VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints).getDuration());
        assertEquals(VobileSyncQuery.LiveMode.NonLive, parsed[0].getHintSources(VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints).get(0).getLiveMode());
        // Only the path's end is compared: config(int, int) always builds the hint URL from
        // server.port(), not from the 8080 given here.
        assertTrue(parsed[0].getHintSources(VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints).get(0).getSource().endsWith("/files/hints.json"));
    }

    @Test
    public void audioQueryGetsTheContentItsSamplesCameFrom() throws Exception {
        // Six seconds of seed-5 noise at 44100 Hz serve as both the server's SONG-3 content and
        // the microphone input.
        byte[] song = SyncFixture.noise(5, 6, 44100);
        server.addContent("SONG-3", song);
        // Uploading audio query with no hints, a 4-second duration, logs off and no
        // QueryParameter.
        VobileSyncQuery query = startQuery(VobileSyncQueryType.VobileSyncQueryTypeAudio, config(server.port(), "<Duration>4</Duration>",
                "<AllowLogs>false</AllowLogs>"), song, 44100, null);
        waitFor(() -> !events.isEmpty());
        query.stopQuery();
        assertEquals("result SONG-3", events.get(0));
    }

    @Test
    public void audioQueryOfUnknownSoundEndsWhenItsSamplesAreSent() throws Exception {
        // The server holds seed-5 audio, but the microphone gets seed-6 noise, so no result is
        // expected within the 2-second duration.
        server.addContent("SONG-3", SyncFixture.noise(5, 6, 44100));
        startQuery(VobileSyncQueryType.VobileSyncQueryTypeAudio, config(server.port(), "<Duration>2</Duration>", "<AllowLogs>false</AllowLogs>"),
                SyncFixture.noise(6, 6, 44100), 44100, null);
        waitFor(() -> !events.isEmpty());
        assertEquals("[timeout]", events.toString());
    }

    @Test
    public void logSessionIsPostedOnlyWhenLogsAreAllowed() throws Exception {
        // The first connection disallows logs; the second one has no AllowLogs element at all.
        connect(config(server.port(), "<Duration>2</Duration>", "<AllowLogs>false</AllowLogs>"));
        waitFor(() -> events.contains("connected"));
        VobileSyncService.sharedService().disconnect();
        connect(config(server.port(), "<Duration>2</Duration>", ""));
        // Two connected events with exactly one log request means the first connection posted
        // nothing and the second posted only its start.
        waitFor(() -> events.size() == 2 && server.logs().size() == 1);
        String session = VobileSyncService.sharedService().getSessionID();
        VobileSyncService.sharedService().disconnect();
        // Disconnecting is what posts the submit request, so the test waits for the second log
        // entry.
        waitFor(() -> server.logs().size() == 2);
        assertEquals(2, server.logs().size());
        assertTrue(server.logs().get(0), server.logs().get(0).startsWith("/log/start_logging") && server.logs().get(0).contains(session));
        assertTrue(server.logs().get(1), server.logs().get(1).startsWith("/log/submit") && server.logs().get(1).contains(session));
    }

    @Test
    public void pageConnectsAndStartsThroughTheJsBridge() throws Exception {
        // The page fetches this config over HTTP from the files folder that the server was given.
        Files.write(new File(folder.getRoot(), "files/config.xml").toPath(), config(server.port(), 10).getBytes());
        // 16000 is the figure startQuery passes for an 8000 Hz rate (rate * 2).
        SyncFixture.feed(SyncFixture.noise(1, 12, 8000), 16000);
        WebContainer container = container();
        // The bridge is the object that the container registered under the name msc; its replies
        // are read from the last URL the web view loaded.
        WebSyncPlugin msc = (WebSyncPlugin) shadowOf(container.internalWebview()).getJavascriptInterface("msc");
        msc.connect("http://127.0.0.1:" + server.port() + "/files/config.xml");
        waitFor(() -> page(container).contains("connectSuccess"));
        assertTrue(page(container), page(container).contains("connectSuccess"));
        // Each step waits for the previous step's reply on the page: connect, then
        // setupTypeAndLive, then start.
        msc.setupTypeAndLive("audiohint", "nonlive");
        waitFor(() -> page(container).contains("prepareSuccess"));
        msc.start("1");
        waitFor(() -> page(container).contains("queryStarted"));
        assertTrue(page(container), page(container).contains("queryStarted"));
        msc.stop();
    }

    /** A page that only captures images and starts before any setup gets an error, not a crash. */
    @Test
    public void imageCaptureOnlyPageStartedBeforeSetupGetsAnError() throws Exception {
        WebContainer container = container();
        WebSyncPlugin msc = (WebSyncPlugin) shadowOf(container.internalWebview()).getJavascriptInterface("msc");
        // Connects with a plain name instead of a config URL and starts without setupTypeAndLive.
        msc.connect("image-capture-only");
        msc.start("0");
        // Runs the posted reply so that the page's last URL holds the error.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(container), page(container).contains("Query not ready."));
    }

    private WebContainer container() {
        // A bare activity is enough to host the container's web view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebContainer container = new WebContainer(activity);
        container.setup(activity, "TEST_API_KEY", "http://127.0.0.1:" + server.port() + "/files/page.html", null);
        // Lets the container finish its setup work before the bridge is taken from the web view.
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }

    /** The calling app's side of a query: records its callbacks, gives a camera preview and keeps the camera it is handed. */
    private class Callbacks extends VobileSyncQueryActivityCallbacks {
        SurfaceView preview;
        Camera camera;
        int samples;

        /**
         * The query starts as soon as its audio is initialized, which is why startQuery only calls
         * initialize.
         */
        @Override public void didInitializeAudioWithQuery(VobileSyncQuery query) { query.startQuery(); }
        @Override public SurfaceView cameraPreview(VobileSyncQuery query) { return preview; }
        /**
         * The camera handed over here is kept so that tests can fire its focus and preview
         * callbacks.
         */
        @Override public void didInitializeCamera(VobileSyncQuery query, Camera camera) { this.camera = camera; }
        /**
         * Latest progress count; the video test waits on it after each frame it sends.
         */
        @Override public void clientProgress(VobileSyncQuery query, int samples) { this.samples = samples; }
        @Override public void queryDidTimeout(VobileSyncQuery query) { event("timeout"); }
        @Override public void didEndQuery(VobileSyncQuery query, long duration) { }
        @Override public void didFailWithError(VobileSyncQuery query, VobileSyncError error) { event("error " + error.errorCode + " " + error.description); }
        @Override public void didReceiveQueryResult(VobileSyncQuery query, JSONObject content) {
            // Records the content_id of the first entry in the results array.
            event("result " + content.optJSONArray("results").optJSONObject(0).optString("content_id"));
        }
        @Override public void queryHadNoMatch(VobileSyncQuery query) { event("nomatch"); }
        @Override public void didSync(VobileSyncQuery query, VobileSyncQuerySyncAccuracy accuracy, double drift, JSONObject object) {
            // Only syncs whose accuracy value is at least Low are recorded.
            if (accuracy.value >= VobileSyncQuerySyncAccuracy.Low) event("sync");
        }
    }

    @Test
    @Config(shadows = DeviceMemory.class)
    public void imageQueryGetsThePosterItsPictureShows() throws Exception {
        // The two posters come from different seeds, so each one has its own block pattern.
        server.addContent("POSTER-1", png(picture(1, 320, 240), 320, 240));
        server.addContent("POSTER-2", png(picture(2, 320, 240), 320, 240));
        connectWithCamera();
        VobileSyncQuery query = createQuery(VobileSyncQueryType.VobileSyncQueryTypeImage, null);
        // The query is prepared with the seed-1 picture, and startQuery runs once preparation is
        // done.
        query.prepare(bitmap(picture(1, 320, 240), 320, 240), query::startQuery);
        waitFor(() -> !events.isEmpty());
        assertEquals("[result POSTER-1]", events.toString());

        // The camera's picture is empty (Robolectric's), and a device's BitmapFactory makes no bitmap of no data.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        events.clear();
        VobileSyncQuery camera = openCamera(VobileSyncQueryType.VobileSyncQueryTypeImage);
        // The capture goes ahead only once focus reports success, which the shadow fires here.
        camera.captureImage();
        shadowOf(callbacks.camera).invokeAutoFocusCallback(true, callbacks.camera);
        waitFor(() -> !events.isEmpty());
        assertEquals("[error VobileSyncQueryImageNotTaken Image capture failed.]", events.toString());

        events.clear();
        // With no camera info left, opening a camera query reports that there is no camera.
        ShadowCamera.clearCameraInfo();
        openCamera(VobileSyncQueryType.VobileSyncQueryTypeImage);
        waitFor(() -> !events.isEmpty());
        assertEquals("[error VobileSyncQueryNotReady No camera.]", events.toString());
    }

    @Test
    @Config(qualifiers = "land", shadows = {DeviceMemory.class, DeviceYuvImage.class}) // landscape: Robolectric's Bitmap cannot turn a portrait device's frames
    public void videoQueryUploadsPreviewFramesUntilThePosterIsNamed() throws Exception {
        server.addContent("POSTER-1", png(picture(1, 320, 240), 320, 240));
        server.addContent("POSTER-2", png(picture(2, 320, 240), 320, 240));
        connectWithCamera();
        // The query is opened and started first; focus and frames follow, as on a device.
        VobileSyncQuery query = openCamera(VobileSyncQueryType.VobileSyncQueryTypeVideo);
        query.startQuery();
        Camera camera = callbacks.camera;
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // Frames are built at the preview size that the camera parameters report.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Sends at most five frames and stops as soon as any callback has arrived.
        for (int frame = 1; events.isEmpty() && frame <= 5; frame++) {
            // first a scene that no reference holds, then the poster
            shadowOf(camera).invokePreviewCallback(nv21(picture(frame == 1 ? 3 : 2, size.width, size.height), size.width, size.height));
            final int sent = frame;
            // Waits until progress reports that this frame was taken before the next frame is
            // sent.
            waitFor(() -> callbacks.samples == sent);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the next frame is asked for a second after the last
        }
        query.stopQuery();
        assertEquals("[result POSTER-2]", events.toString());
        // At least two samples, because the first frame shows seed 3, which no poster holds.
        assertTrue(String.valueOf(callbacks.samples), callbacks.samples >= 2);
    }

    /** Records a callback (and prints it: the README runs one test as an example). */
    private void event(String name) {
        System.out.println("callback: " + name);
        events.add(name);
    }

    private static String page(WebContainer container) {
        return String.valueOf(shadowOf(container.internalWebview()).getLastLoadedUrl());
    }

    private VobileSyncQuery startQuery(int port, byte[] audio, int seconds) throws Exception {
        // Hint query at 8000 Hz with a 10-second config duration; seconds goes into the
        // QueryParameter.
        return startQuery(VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints, config(port, 10), audio, 8000, new QueryParameter(seconds));
    }

    private VobileSyncQuery startQuery(VobileSyncQueryType type, String config, byte[] audio, int rate, QueryParameter parameter) throws Exception {
        // AAC encoder that copies its input straight to its output, with 8192-byte buffers.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        SyncFixture.feed(audio, rate * 2);
        connect(config);
        waitFor(() -> events.contains("connected"));
        // Cleared after connecting, so events holds only the query's own callbacks.
        events.clear();
        VobileSyncQuery query = createQuery(type, parameter);
        // initialize leads to didInitializeAudioWithQuery, which starts the query.
        query.initialize();
        return query;
    }

    private VobileSyncQuery createQuery(VobileSyncQueryType type, QueryParameter parameter) throws Exception {
        final VobileSyncQuery[] created = new VobileSyncQuery[1];
        VobileSyncService.sharedService().createQuery(type, callbacks, parameter, new VobileSyncService.OnQueryCreateListener() {
            @Override public void onQueryCreated(VobileSyncQuery query) { created[0] = query; }
            @Override public void onCreationFailed(VobileSyncError error) { event("not created " + error.errorCode); }
        });
        // Ends on either outcome; a failure leaves created[0] null and the assertion prints the
        // recorded error.
        waitFor(() -> created[0] != null || !events.isEmpty());
        assertNotNull(events.toString(), created[0]);
        return created[0];
    }

    /** Connects with one camera on the device (Robolectric's) and a preview for the queries to show it in. */
    private void connectWithCamera() throws Exception {
        // Registers one camera with id 0 and default CameraInfo.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        callbacks.preview = new SurfaceView(RuntimeEnvironment.getApplication());
        // Empty query part: audio type and nonlive only, with logs off.
        connect(config(server.port(), "", "<AllowLogs>false</AllowLogs>"));
        waitFor(() -> events.contains("connected"));
        events.clear();
    }

    /** A camera query initialized as an app does it; the preview's surface is then made, as the device makes it. */
    private VobileSyncQuery openCamera(VobileSyncQueryType type) throws Exception {
        VobileSyncQuery query = createQuery(type, null);
        query.initialize();
        SurfaceHolder holder = callbacks.preview.getHolder();
        // The callbacks are copied first, so callbacks added or removed during surfaceCreated
        // don't disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(callbacks.preview).getFakeSurfaceHolder().getCallbacks())) callback.surfaceCreated(holder);
        // Runs the work that the surface callbacks posted before the query is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return query;
    }

    /** A picture of 40-pixel grey blocks whose shades come from seed. */
    private static int[] picture(long seed, int width, int height) {
        // The same seed always gives the same 64 shades, so a poster and a frame made from one
        // seed match.
        Random random = new Random(seed);
        int[] shades = new int[64];
        for (int i = 0; i < shades.length; i++) shades[i] = random.nextInt(256);
        int[] luma = new int[width * height];
        // A pixel's block is (row / 40, column / 40), and its shade index is blockRow * 8 +
        // blockColumn, modulo 64; at width 320, the pixel x=85, y=50 is block (1, 2) and takes
        // shade 10, and a 320x240 picture uses 48 blocks.
        for (int i = 0; i < luma.length; i++) luma[i] = shades[(i / width / 40 * 8 + i % width / 40) % 64];
        return luma;
    }

    private static Bitmap bitmap(int[] luma, int width, int height) {
        int[] argb = new int[luma.length];
        // Equal red, green and blue values give a grey pixel of that brightness.
        for (int i = 0; i < luma.length; i++) argb[i] = Color.rgb(luma[i], luma[i], luma[i]);
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /** A reference poster as the sync service keeps it: a PNG file. */
    private static byte[] png(int[] luma, int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap(luma, width, height).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** A camera preview frame in NV21: the brightness of each pixel, then neutral colour at half resolution. */
    private static byte[] nv21(int[] luma, int width, int height) {
        // Luma takes width * height bytes, and the interleaved chroma takes half that again:
        // 320x240 gives 76800 + 38400 = 115200 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is zero chroma once offset, so every pixel keeps its grey; the luma then overwrites
        // the first width * height bytes.
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < luma.length; i++) frame[i] = (byte) luma[i];
        return frame;
    }

    /** A device's ActivityManager: it gives the memory figures of processes (Robolectric's gives none), which the SDK logs while it takes pictures. */
    @Implements(ActivityManager.class)
    public static class DeviceMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One default MemoryInfo is returned for each pid asked for, in the same order.
            Debug.MemoryInfo[] memory = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) memory[i] = new Debug.MemoryInfo();
            return memory;
        }
    }

    /**
     * YuvImage's JPEG encoding, done by the device's native code, which Robolectric lacks: NV21 to
     * RGB (BT.601), then Bitmap's own JPEG.
     */
    @Implements(YuvImage.class)
    public static class DeviceYuvImage {
        @RealObject YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int width = image.getWidth();
            byte[] nv21 = image.getYuvData();
            int[] argb = new int[rect.width() * rect.height()];
            for (int y = rect.top; y < rect.bottom; y++)
                for (int x = rect.left; x < rect.right; x++) {
                    // Chroma starts after the luma plane; each pair of rows shares one row of V,U
                    // pairs, one pair per two pixels: at width 320, height 240, the pixel x=5, y=3
                    // reads from 76800 + 320 + 4 = 77124.
                    int l = nv21[y * width + x] & 255, uv = width * image.getHeight() + y / 2 * width + x / 2 * 2;
                    // In NV21, V comes before U within each pair.
                    int v = (nv21[uv] & 255) - 128, u = (nv21[uv + 1] & 255) - 128;
                    argb[(y - rect.top) * rect.width() + x - rect.left] = Color.rgb(clamp(l + 1.402 * v), clamp(l - 0.344 * u - 0.714 * v), clamp(l + 1.772 * u));
                }
            return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(double value) {
            // Limits to 0..255 and truncates the fraction.
            return (int) Math.max(0, Math.min(255, value));
        }
    }

    private void connect(String config) {
        Application app = RuntimeEnvironment.getApplication();
        // The config is read from memory, and the listener records the connection's outcome as an
        // event.
        VobileSyncService.sharedService().connectService(app, "TEST_API_KEY", new ByteArrayInputStream(config.getBytes()), null,
                new VobileSyncService.OnConnectListener() {
                    @Override public void onServiceConnected() { event("connected"); }
                    @Override public void onConnectionFailed(VobileSyncError error) { event("failed " + error.errorCode); }
                });
    }

    private String config(int port, int duration) {
        // Only the port argument goes into ServicePort; the hint URL always uses the running
        // server's port.
        return config(port, "<UseHints>true</UseHints><AllowSync>true</AllowSync><Duration>" + duration + "</Duration>",
                "<HintSource><Type>audio</Type><LiveMode>nonlive</LiveMode><Source>http://127.0.0.1:" + server.port()
                + "/files/hints.json</Source><min_sample>2</min_sample><max_sample>3</max_sample></HintSource>"
                + "<AllowLogs>false</AllowLogs>"); // only the log test runs log sessions, so no other test's upload is under way
    }

    private String config(int port, String query, String rest) {
        return "<Configuration><MajorVersion>2</MajorVersion><MinorVersion>1</MinorVersion><ServiceHost>127.0.0.1</ServiceHost>"
                + "<ServicePort>" + port + "</ServicePort><Query><Type>audio</Type><LiveMode>nonlive</LiveMode>" + query + "</Query>"
                + rest + "</Configuration>";
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 30-second real-time limit; unlike AppTestSupport.waitFor it doesn't assert, so each
        // test checks the outcome itself.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A last idle delivers anything that was posted just as the condition came true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
