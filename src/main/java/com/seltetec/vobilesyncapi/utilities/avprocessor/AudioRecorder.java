/*
 * Captures mono 16-bit PCM from the microphone on whatever thread runs it and passes each read to
 * a BufferListener as an AudioChunk. run first blocks until setRecording(true) wakes it, then
 * reads until recording is cleared, and finally stops and releases the recorder. The same byte
 * array backs every chunk, so a listener must copy any data it keeps.
 */
package com.seltetec.vobilesyncapi.utilities.avprocessor;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public final class AudioRecorder implements Runnable {

    private BufferListener callback;
    private final Object lock = new Object();
    private volatile boolean recording;
    /**
     * Stays 0 until run gets past its wait, then holds half the recorder buffer size.
     */
    public static int bufferSize;

    private int sampleRate;
    private int channelConfig;

    /**
     * Constructor
     * @param listener that is called upon receiving new recorder buffer
     * @param encodingMode is used for determining the sampling rate to be used for
     *   initializing the {@link AudioRecord} instance; {@code EncodingMode.DNA}
     *   chooses 8000, any other mode chooses 44100
     */
    public AudioRecorder(final BufferListener listener, int encodingMode) {
        if (encodingMode == EncodingMode.DNA) sampleRate = 8 * 1000;
        else sampleRate = 44100;
        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        callback = listener;
    }

    public final void run() {
        synchronized (lock) {
            // The loop guards against spurious wakeups. An interrupt while waiting ends the thread
            // with IllegalStateException before any recorder is created.
            while (recording == false) {
                try {
                    lock.wait();
                } catch (final InterruptedException anException) {
                    throw new IllegalStateException("Wait() interrupted!", anException);
                }
            }
        }
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        // At 44100 Hz the minimum buffer is multiplied by 8 through the shift by 3, for example
        // 3584 becomes 28672, while the 8000 Hz DNA mode keeps the minimum.
        if (sampleRate != 8 * 1000) {
            minBufferSize = minBufferSize << 3;
        }

        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize);
        // Each read asks for half the recorder's buffer, for example 28672 / 2 = 14336 bytes.
        bufferSize = minBufferSize / 2;
        byte[] short_buffer = new byte[bufferSize];

        int read = 0;
        long st = 0;
        double used = 0;
        long t = 0;
        try {
            audioRecord.startRecording();
            while (this.recording) {
                t = System.currentTimeMillis();
                read = audioRecord.read(short_buffer, 0, short_buffer.length);
                used = (double)(System.currentTimeMillis() - t);

                if (read == AudioRecord.ERROR_INVALID_OPERATION) {
                    throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
                } else if (read == AudioRecord.ERROR_BAD_VALUE) {
                    throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
                } else if (read < 0) {
                    throw new IllegalStateException("read() returned error " + read);
                } else if (st == 0) {
                    // skip buffers until a read actually blocks for a while
                    if (read / 32 < used) {
                        // Until st is set, a buffer is dropped unless the read took longer than
                        // read/32 ms. For example, a 1600-byte read passes only if it blocked more
                        // than 50 ms. Once st is set, no further buffers are skipped.
                        st = System.currentTimeMillis();
                    } else {
                        continue;
                    }
                }

                AudioChunk theChunk = new AudioChunk();
                // The chunk shares short_buffer instead of copying it, so the next read overwrites
                // its contents.
                theChunk.data = short_buffer;
                theChunk.length = read;

                // Buffers longer than 4000 bytes are stamped with the current time. Shorter ones
                // are stamped back by length/8 ms, for example a 3200-byte buffer gets now minus
                // 400.
                if (short_buffer.length > 8 * 500) {
                    theChunk.timestamp = System.currentTimeMillis();
                }else {
                    theChunk.timestamp = System.currentTimeMillis() - short_buffer.length/8;
                }
                callback.onBuffer(theChunk);
            }

            // Reached only when recording was cleared normally.
            audioRecord.stop();
            audioRecord.release();
        } catch (Exception anException) {
            // On failure, stop is called only while the recorder is still recording, and then it
            // is released. The exception is printed rather than rethrown, so the thread simply
            // ends.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            anException.printStackTrace();
        }
    }

    public final void setRecording(final boolean record) {
        synchronized (lock) {
            recording = record;
            // Only setting true notifies. Clearing the flag is seen by the read loop after its
            // current read returns.
            if (recording) lock.notify();
        }
    }

    public interface BufferListener {
        void onBuffer(AudioChunk chunk);
    }


}
