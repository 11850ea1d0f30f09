package jp.co.syrodex.secondscreen;

import com.seltetec.vobilesyncapi.utilities.avprocessor.Adna;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

import org.robolectric.shadows.ShadowAudioRecord;

import stubs.sync.SyncServer;

/**
 * The sync side of the app's tests and of the start runner: the SDK's sync stand-in, named by
 * secondscreen.sync in the backend stand-in's sync config, serving the hint list (hints.json) of a
 * reference clip, and the microphone (Robolectric's AudioRecord) fed with that clip or other sound.
 */
public final class SyncFixture {
    /** The content id of the reference clip in the hint list. */
    public static final String CONTENT_ID = "CONTENT-7";
    private static SyncServer server;

    private SyncFixture() {
    }

    /** Starts the sync stand-in once per JVM and points secondscreen.sync (read by the backend stand-in) at it. */
    public static synchronized SyncServer start() throws Exception {
        if (server == null) {
            File files = Files.createTempDirectory("sync").toFile();
            server = new SyncServer(files);
            writeHints(files, server.port());
            System.setProperty("secondscreen.sync", "127.0.0.1:" + server.port());
        }
        return server;
    }

    /** The microphone hears the reference clip (or, when false, unrelated sound) from now on. */
    public static void hear(boolean reference) throws Exception {
        start();
        feed(reference ? reference() : noise(2, 20, 8000), 16000);
    }

    /** The reference clip: 20 s of 8 kHz sound. */
    public static byte[] reference() {
        return noise(1, 20, 8000);
    }

    /** Writes the reference clip's DNA (ref.dna, made by the native stand-in's dnagen) and the hint list naming it. */
    public static void writeHints(File files, int port) throws Exception {
        if (Adna.dnagen(reference(), files + "/ref.tmp", files + "/ref.dna", files + "/ref.pcm") != 0) {
            throw new IllegalStateException("dnagen failed");
        }
        Files.write(new File(files, "hints.json").toPath(), ("{\"id\":\"h1\",\"type\":\"audio\",\"version\":" + Adna.version()
                + ",\"hints\":[{\"hint\":\"http://127.0.0.1:" + port + "/files/ref.dna\",\"content_id\":\"" + CONTENT_ID + "\"}]}").getBytes());
    }

    /** Seconds of 16-bit noise whose loudness changes every 5 ms. */
    public static byte[] noise(long seed, int seconds, int rate) {
        Random random = new Random(seed);
        ByteBuffer pcm = ByteBuffer.allocate(seconds * rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        double level = 0;
        for (int i = 0; i < seconds * rate; i++) {
            if (i % (rate / 200) == 0) level = 1000 + random.nextInt(8000);
            pcm.putShort((short) (random.nextGaussian() * level));
        }
        return pcm.array();
    }

    /** The microphone: the clip in reads of up to 4 KB, as it would be heard (after a start-up wait), a few ms late at times. */
    public static void feed(byte[] audio, int bytesPerSecond) {
        final Random jitter = new Random(3);
        final long[] start = {0};
        final int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = Math.min(Math.min(size, 4096), audio.length - at[0]);
                if (start[0] == 0) start[0] = System.currentTimeMillis() + n / 16;
                if (n <= 0) return 0;
                System.arraycopy(audio, at[0], data, offset, n);
                at[0] += n;
                long due = start[0] + at[0] * 1000L / bytesPerSecond + jitter.nextInt(4);
                while (System.currentTimeMillis() < due) {
                    try { Thread.sleep(1); } catch (InterruptedException e) { return n; }
                }
                return n;
            }
        });
    }
}
