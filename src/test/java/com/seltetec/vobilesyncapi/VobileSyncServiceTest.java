package com.seltetec.vobilesyncapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaFormat;
import android.os.Looper;

import com.seltetec.vobilesyncapi.jsbridge.WebSyncPlugin;
import com.seltetec.vobilesyncapi.utilities.config.ConfigParser;
import com.seltetec.vobilesyncapi.utilities.config.SyncConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import jp.co.syrodex.secondscreen.SyncFixture;
import stubs.sync.SyncServer;

/**
 * The hint-based audio query end to end: connect to the sync stand-in, load a hint made from a
 * reference clip, and listen (AudioRecord fed PCM in real time).
 */
@RunWith(RobolectricTestRunner.class)
public class VobileSyncServiceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private SyncServer server;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        File files = folder.newFolder("files");
        server = new SyncServer(files);
        SyncFixture.writeHints(files, server.port());
    }

    @After
    public void tearDown() {
        VobileSyncService.sharedService().disconnect();
        ShadowAudioRecord.clearSource();
        ShadowMediaCodec.clearCodecs();
        server.stop();
    }

    @Test
    public void referenceAudioIsCaughtAndSynced() throws Exception {
        VobileSyncQuery query = startQuery(server.port(), SyncFixture.noise(1, 12, 8000), 11);
        waitFor(() -> events.contains("sync"));
        query.stopQuery();
        assertTrue(events.toString(), events.get(0).startsWith("result CONTENT-7"));
        assertTrue(events.toString(), events.indexOf("sync") > 1);
    }

    @Test
    public void unrelatedAudioTimesOut() throws Exception {
        startQuery(server.port(), SyncFixture.noise(2, 12, 8000), 5);
        waitFor(() -> events.contains("timeout"));
        assertEquals("[timeout]", events.toString());
    }

    @Test
    public void unreachableServiceFailsTheConnection() throws Exception {
        int port = server.port();
        server.stop();
        connect(config(port, 10));
        waitFor(() -> !events.isEmpty());
        assertEquals("[failed VobileSyncServiceConnectionCommunicationError]", events.toString());
    }

    @Test
    public void configNamesQueryAndHintSource() {
        final SyncConfiguration[] parsed = new SyncConfiguration[1];
        new ConfigParser().parse(config(8080, 7), (config, error) -> parsed[0] = config);
        assertEquals("127.0.0.1", parsed[0].getHost());
        assertEquals(7, parsed[0].getQuery(VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints).getDuration());
        assertEquals(VobileSyncQuery.LiveMode.NonLive, parsed[0].getHintSources(VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints).get(0).getLiveMode());
        assertTrue(parsed[0].getHintSources(VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints).get(0).getSource().endsWith("/files/hints.json"));
    }

    @Test
    public void audioQueryGetsTheContentItsSamplesCameFrom() throws Exception {
        byte[] song = SyncFixture.noise(5, 6, 44100);
        server.addContent("SONG-3", song);
        VobileSyncQuery query = startQuery(VobileSyncQueryType.VobileSyncQueryTypeAudio, config(server.port(), "<Duration>4</Duration>",
                "<AllowLogs>false</AllowLogs>"), song, 44100, null);
        waitFor(() -> !events.isEmpty());
        query.stopQuery();
        assertEquals("result SONG-3", events.get(0));
    }

    @Test
    public void audioQueryOfUnknownSoundEndsWhenItsSamplesAreSent() throws Exception {
        server.addContent("SONG-3", SyncFixture.noise(5, 6, 44100));
        startQuery(VobileSyncQueryType.VobileSyncQueryTypeAudio, config(server.port(), "<Duration>2</Duration>", "<AllowLogs>false</AllowLogs>"),
                SyncFixture.noise(6, 6, 44100), 44100, null);
        waitFor(() -> !events.isEmpty());
        assertEquals("[timeout]", events.toString());
    }

    @Test
    public void logSessionIsPostedOnlyWhenLogsAreAllowed() throws Exception {
        connect(config(server.port(), "<Duration>2</Duration>", "<AllowLogs>false</AllowLogs>"));
        waitFor(() -> events.contains("connected"));
        VobileSyncService.sharedService().disconnect();
        connect(config(server.port(), "<Duration>2</Duration>", ""));
        waitFor(() -> events.size() == 2 && server.logs().size() == 1);
        String session = VobileSyncService.sharedService().getSessionID();
        VobileSyncService.sharedService().disconnect();
        waitFor(() -> server.logs().size() == 2);
        assertEquals(2, server.logs().size());
        assertTrue(server.logs().get(0), server.logs().get(0).startsWith("/log/start_logging") && server.logs().get(0).contains(session));
        assertTrue(server.logs().get(1), server.logs().get(1).startsWith("/log/submit") && server.logs().get(1).contains(session));
    }

    @Test
    public void pageConnectsAndStartsThroughTheJsBridge() throws Exception {
        Files.write(new File(folder.getRoot(), "files/config.xml").toPath(), config(server.port(), 10).getBytes());
        SyncFixture.feed(SyncFixture.noise(1, 12, 8000), 16000);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebContainer container = new WebContainer(activity);
        container.setup(activity, "TEST_API_KEY", "http://127.0.0.1:" + server.port() + "/files/page.html", null);
        shadowOf(Looper.getMainLooper()).idle();
        WebSyncPlugin msc = (WebSyncPlugin) shadowOf(container.internalWebview()).getJavascriptInterface("msc");
        msc.connect("http://127.0.0.1:" + server.port() + "/files/config.xml");
        waitFor(() -> page(container).contains("connectSuccess"));
        assertTrue(page(container), page(container).contains("connectSuccess"));
        msc.setupTypeAndLive("audiohint", "nonlive");
        waitFor(() -> page(container).contains("prepareSuccess"));
        msc.start("1");
        waitFor(() -> page(container).contains("queryStarted"));
        assertTrue(page(container), page(container).contains("queryStarted"));
        msc.stop();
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
        return startQuery(VobileSyncQueryType.VobileSyncQueryTypeAudioUsingHints, config(port, 10), audio, 8000, new QueryParameter(seconds));
    }

    private VobileSyncQuery startQuery(VobileSyncQueryType type, String config, byte[] audio, int rate, QueryParameter parameter) throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        SyncFixture.feed(audio, rate * 2);
        connect(config);
        waitFor(() -> events.contains("connected"));
        events.clear();
        final VobileSyncQuery[] created = new VobileSyncQuery[1];
        VobileSyncService.sharedService().createQuery(type, new VobileSyncQueryActivityCallbacks() {
            @Override public void didInitializeAudioWithQuery(VobileSyncQuery query) { query.startQuery(); }
            @Override public void queryDidTimeout(VobileSyncQuery query) { event("timeout"); }
            @Override public void didEndQuery(VobileSyncQuery query, long duration) { }
            @Override public void didFailWithError(VobileSyncQuery query, VobileSyncError error) { event("error " + error.errorCode); }
            @Override public void didReceiveQueryResult(VobileSyncQuery query, JSONObject content) {
                event("result " + content.optJSONArray("results").optJSONObject(0).optString("content_id"));
            }
            @Override public void queryHadNoMatch(VobileSyncQuery query) { event("nomatch"); }
            @Override public void didSync(VobileSyncQuery query, VobileSyncQuerySyncAccuracy accuracy, double drift, JSONObject object) {
                if (accuracy.value >= VobileSyncQuerySyncAccuracy.Low) event("sync");
            }
        }, parameter, new VobileSyncService.OnQueryCreateListener() {
            @Override public void onQueryCreated(VobileSyncQuery query) { created[0] = query; query.initialize(); }
            @Override public void onCreationFailed(VobileSyncError error) { event("not created " + error.errorCode); }
        });
        waitFor(() -> created[0] != null || !events.isEmpty());
        assertNotNull(events.toString(), created[0]);
        return created[0];
    }

    private void connect(String config) {
        Application app = RuntimeEnvironment.getApplication();
        VobileSyncService.sharedService().connectService(app, "TEST_API_KEY", new ByteArrayInputStream(config.getBytes()), null,
                new VobileSyncService.OnConnectListener() {
                    @Override public void onServiceConnected() { event("connected"); }
                    @Override public void onConnectionFailed(VobileSyncError error) { event("failed " + error.errorCode); }
                });
    }

    private String config(int port, int duration) {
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
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
