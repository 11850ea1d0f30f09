/*
 * Turns a whole PCM buffer into a self-contained AAC byte stream in one call. Each call creates a
 * new encoder and feeds it the PCM in input-buffer-sized chunks, draining output in the same loop.
 * The encoder is stopped and released in finally, even when encoding throws. Codec configuration
 * output is skipped, and every other output frame gets a 7-byte ADTS header from adtsHeader.
 */
package com.seltetec.vobilesyncapi.utilities.avprocessor;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes one slice of 16-bit PCM to AAC-LC with the platform's encoder; each AAC frame gets an
 * ADTS header, so the slice can be sent and decoded on its own.
 */
final class Faac {

    static byte[] encode(byte[] pcm, int sampleRate, int channels) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int offset = 0;
        boolean inputDone = false;
        try {
            while (true) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        int n = Math.min(buffer.remaining(), pcm.length - offset);
                        buffer.put(pcm, offset, n);
                        offset += n;
                        // The chunk that uses up the PCM is flagged as end of stream. An empty pcm
                        // array sends one zero-length buffer carrying that flag.
                        inputDone = offset >= pcm.length;
                        // The timestamp converts bytes consumed to microseconds at two bytes per
                        // sample: 176400 bytes of 44100 Hz stereo give 1,000,000 µs.
                        codec.queueInputBuffer(in, 0, n, offset * 1000000L / (2L * channels * sampleRate), inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int index = codec.dequeueOutputBuffer(info, 10000);
                // Negative indexes are timeouts or format and buffer-change notices that carry no
                // data, so the loop simply tries again.
                if (index < 0) continue;
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    byte[] frame = new byte[info.size];
                    codec.getOutputBuffer(index).get(frame);
                    out.write(adtsHeader(frame.length + 7, sampleRate, channels));
                    out.write(frame);
                }
                codec.releaseOutputBuffer(index, false);
                // The loop ends only when an output buffer reports end of stream, and only after
                // that buffer has been released.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        } finally {
            codec.stop();
            codec.release();
        }
        return out.toByteArray();
    }

    private static byte[] adtsHeader(int length, int sampleRate, int channels) {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        // A rate missing from the table falls back to index 4, which is 44100 in the table.
        int rate = 4;
        for (int i = 0; i < rates.length; i++) if (rates[i] == sampleRate) rate = i;
        // The 13-bit frame length counts the 7 header bytes and is split over three bytes. A
        // 200-byte frame gives 207, stored as 0, 25 and (7 << 5) | 0x1F = 255.
        return new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) ((1 << 6) | (rate << 2) | (channels >> 2)),
                (byte) (((channels & 3) << 6) | (length >> 11)), (byte) ((length >> 3) & 0xFF), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC};
    }
}
