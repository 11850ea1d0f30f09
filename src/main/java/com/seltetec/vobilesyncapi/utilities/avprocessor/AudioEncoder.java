package com.seltetec.vobilesyncapi.utilities.avprocessor;

import com.seltetec.vobilesyncapi.utilities.MediaFileUtils;
import com.seltetec.vobilesyncapi.utilities.logging.FileLogger;
import com.seltetec.vobilesyncapi.utilities.logging.LogResponse;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/** Encodes buffered audio data to AAC or audio DNA after reception. */
public final class AudioEncoder
{
    /** Accumulates incoming chunks before they are handed to the worker. */
    private AudioChunk buffer;

    /**
     * The loop wherein new data is received, tagged, and enqueued
     * for consumption
     */
    private QueueWorker worker;

    private Thread workerThread;

    private LevelListener listener;

    /** Enabled flag */
    private volatile boolean recording = false;

    private int mode;

    /**
     * Set only by the five-argument constructor and read only by DnaWorker. They are chunk counts,
     * not bytes.
     */
    int batchChunks;
    int windowChunks;

    String pathPrefix;

    /**
     * Constructor
     * @param eventHandler that is notified on new sound level
     * @param mode encoding mode; use {@code EncodingMode.DNA} or
     *   {@code EncodingMode.AAC} 
     */
    public AudioEncoder(final LevelListener eventHandler, int mode)
    {
        this.mode = mode;

        // 64,000-byte accumulation buffer. The other constructor uses 16,000 bytes, which is one
        // second of 8 kHz 16-bit mono audio.
        init(eventHandler, 64 * 1000);
    }

    public AudioEncoder(final LevelListener eventHandler, int batchChunks, int windowChunks, int mode, String pathPrefix)
    {
        this.batchChunks = batchChunks;
        this.windowChunks = windowChunks;

        this.mode = mode;

        this.pathPrefix = pathPrefix;

        init(eventHandler, 16 * 1000);
    }

    /**
     * mode must be AAC or DNA. Otherwise worker stays null, and trim(), takeResult() and feed()
     * have no worker to call.
     */
    private void init(LevelListener eventHandler, int bufferSize) {
        listener = eventHandler;
        buffer = new AudioChunk(bufferSize);
        if (mode == EncodingMode.AAC) {
            worker = new AacWorker();
        } else if (mode == EncodingMode.DNA) {
            worker = new DnaWorker();
        }
        workerThread = new Thread(worker);
        // Lowest priority, so encoding yields to the recording thread.
        workerThread.setPriority(Thread.MIN_PRIORITY);
        workerThread.start();
    }

    public final void trim() {
        worker.trimOutput();
    }

    /**
     * Blocks until a result is available. Returns null if interrupted.
     */
    public final Object takeResult() {
        return worker.takeOutput();
    }

    /**
     * Feeds a chunk of samples into the encoder
     * @param audioChunk incoming PCM buffer
     */
    public final void feed(final AudioChunk audioChunk)
    {
        // Level is the mean absolute byte value divided by 100, taken over raw bytes rather than
        // 16-bit samples. For example, 4 bytes whose absolute values sum to 200 give 200 / 4 / 100
        // = 0.5. It is reported even when not recording, and an all-zero chunk reports nothing.
        final byte[] theBytes = audioChunk.data;
        float theSum = 0f;
        for (int i = 0; i < audioChunk.length; i++)
        {
            theSum += Math.abs(theBytes[i]);
        }
        if (theSum > 0f && audioChunk.length > 0)
        {
            listener.onLevel(theSum / audioChunk.length / 100);
        }
        if (recording)
        {
            // Each incoming chunk must fit in an empty buffer. A chunk longer than the buffer
            // capacity cannot be appended.
            if (buffer.hasRoom(audioChunk.length))
            {
                buffer.append(audioChunk);
            }
            else
            {
                // Copied because buffer is reset and refilled immediately. The worker gets its own
                // array, trimmed to length.
                worker.enqueue(buffer.copy());
                buffer.reset();
                buffer.append(audioChunk);
            }
        }
    }

    public final void setRecording(final boolean record)
    {
        recording = record;
    }

    /**
     * Stops the worker
     */
    public final void stop()
    {
        // Clears the flag and interrupts the worker so that a blocked take() returns.
        if (worker != null) worker.stop();
        if (workerThread != null) workerThread.interrupt();
    }

    /* =================================================================
     * Classes
     * =================================================================
     */
    /**
     * Receives level updates as encoding progresses
     */
    public interface LevelListener
    {
        /**
         * Called when new sound buffer is received along.
         * @param level mean absolute byte value of the buffer divided by 100
         */
        void onLevel(float level);
    }

    /** Contains those produced results ready for consumption. */
    class QueueWorker implements Runnable
    {
        private AudioEncoder owner = AudioEncoder.this;

        /**
         * Incoming buffer contents are appended to this instance
         */
        protected LinkedBlockingQueue<AudioChunk> inputQueue;
                
        /**
         * Receives the encoded instance
         */
        protected LinkedBlockingQueue<Object> outputQueue;

        /** Running flag */
        protected volatile boolean running;

	    /* -----------------------------------------------------------------
	     * Constructor
	     * -----------------------------------------------------------------
	     */
        QueueWorker()
        {
            super();
            inputQueue = new LinkedBlockingQueue<AudioChunk>();
            outputQueue = new LinkedBlockingQueue<Object>();
            running = true;
        }

        @Override
        public void run()
        {
            //no op
        }

        /** Queues a chunk for the worker. */
        final void enqueue(final AudioChunk audioChunk)
        {
            inputQueue.add(audioChunk);
        }

        /** Stops the loop. */
        final void stop()
        {
            running = false;
        }

        /**
         * Removes all but the most recent {@code n} results.
         */
        final void trimOutput() {
            // Keeps the 5 newest results. For example, size 8 removes the 3 oldest, and size 5 or
            // less removes nothing.
            int size = outputQueue.size();
            int n = 5;
            int trimCount = size - n;
            if (trimCount <= 0) {
                return;
            }
            for (int i = 0; i < trimCount; i++) {
                try {
                    outputQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Takes a result from the queue.
         */
        final Object takeOutput() {

            try {
                return outputQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Takes those PCM buffers from the inputQueue and outputs those
     * AAC slices.
     * <p/>
     * It is assumed that the source data is from PCM16 samples.
     */
    final class AacWorker extends QueueWorker
    {
        private AudioEncoder owner = AudioEncoder.this;

        /* -----------------------------------------------------------------
         * Constructor
         * -----------------------------------------------------------------
         */
        AacWorker()
        {
            super();
        }

        /** @see {@link Runnable} interface */
        @Override
        public final void run()
        {
            while (running)
            {
                try
                {
                    AudioChunk theInput = inputQueue.take();
                    // Encodes the whole data array. That is correct only because queued chunks
                    // come from AudioChunk.copy(), whose array is exactly length bytes.
                    byte[] theOutput = Faac.encode(theInput.data,
                            44100, 1);
                    outputQueue.add(theOutput);
                }
                catch (final Exception anException)
                {
                    anException.printStackTrace();
                }
            }
        }
    }

    /**
     * Collects a sliding window of PCM buffers and turns each batch
     * into an audio DNA file whose path is put on the outputQueue.
     */
    final class DnaWorker extends QueueWorker
    {
        private ArrayList<byte[]> pending = new ArrayList<byte[]>();
        private int pendingBytes;

        /* -----------------------------------------------------------------
         * Constructor
         * -----------------------------------------------------------------
         */
        DnaWorker()
        {
            super();
        }

        /** @see {@link Runnable} interface */
        @Override
        public final void run()
        {
            pendingBytes = 0;
            while (running)
            {
                try
                {
                    AudioChunk theInput = inputQueue.take();
                    // Sliding window of at most windowChunks chunks: the oldest is dropped before
                    // adding. With windowChunks 4 and batchChunks 3, every chunk from the third
                    // onward triggers a batch of the last 3 or 4 chunks, so successive batches
                    // overlap.
                    if (pending.size() > windowChunks - 1) {
                        // Subtracts data.length while the addition uses length. These match only
                        // because the chunks were produced by copy().
                        int removed = pending.get(0).length;
                        pending.remove(0);
                        pendingBytes -= removed;
                    }
                    pending.add(theInput.data);
                    pendingBytes += theInput.length;

                    if (pending.size() >= batchChunks) {
                        // The newest chunk's timestamp names the files and measures elapsed time.
                        final long timestamp = theInput.timestamp;
                        final String timestampStr = String.valueOf(timestamp);
                        final byte[] merged = new byte[pendingBytes];
                        int theOffset = 0;

                        for( byte[] chunk : pending) {
                            System.arraycopy(chunk, 0, merged, theOffset, chunk.length);
                            theOffset += chunk.length;
                        }

                        // Each batch runs on its own thread so the loop keeps draining input.
                        // Results can therefore reach outputQueue out of order.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (!running) return;

                                // 16,000 bytes per second matches 8 kHz 16-bit mono. For example,
                                // 48,000 bytes gives "3.000".
                                double duration = (float) merged.length / 16000.0f;
                                final String mainPcmPath = pathPrefix + String.format("%.3f", duration) + "_" + timestampStr + ".pcm";
                                // Replaces every "pcm" in the path, including any inside
                                // pathPrefix.
                                final String mainDnaPath = mainPcmPath.replace("pcm", "dna");

                                // A nonzero result queues nothing, but the sample is still logged
                                // and the pcm file still deleted.
                                int result = Adna.dnagen(merged, mainDnaPath + ".tmp", mainDnaPath, mainPcmPath);
                                if (result == 0) {
                                    long elapsed = System.currentTimeMillis() - timestamp;
                                    String message = String.format("dnagen %d", elapsed);

                                    outputQueue.add(mainDnaPath);
                                }

                                FileLogger.saveSampleFile(mainPcmPath);
                                LogResponse.recordSample(mainPcmPath, timestampStr, duration);

                                try {
                                    MediaFileUtils.deleteRecursively(new File(mainPcmPath));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
                catch (final Exception anException)
                {
                    anException.printStackTrace();
                }
            }
        }
    }
}
