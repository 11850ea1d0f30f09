/*
 * Connects an audio recorder to an audio encoder on behalf of one owning query. startProcessing
 * picks the encoder by mode, runs the recorder on its own maximum-priority thread, marks the query
 * idle and posts an audio-initialized message to it. Recorded chunks then arrive through onBuffer
 * and are fed to the encoder, and level reports from the encoder go back to the query as metering
 * messages. stopProcessing stops recording and the encoder, then waits for the recorder thread.
 * setActive, onBuffer and getProcessor need startProcessing to have created the encoder first.
 */
package com.seltetec.vobilesyncapi.internal;

import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.utilities.avprocessor.AudioChunk;
import com.seltetec.vobilesyncapi.utilities.avprocessor.AudioEncoder;
import com.seltetec.vobilesyncapi.utilities.avprocessor.AudioRecorder;
import com.seltetec.vobilesyncapi.utilities.avprocessor.EncodingMode;

final public class AudioQueryWorker
		implements AudioEncoder.LevelListener, AudioRecorder.BufferListener {

	@Override
	public final void onLevel(float level) {
		query.sendMessage(MessageTag.MSG_TAG_AUDIO_METERING, level);
	}

    private VobileSyncQuery query;
    private AudioRecorder audioRecorder;
    private AudioEncoder audioProcessor;
    private Thread workerThread;

	public AudioQueryWorker(VobileSyncQuery query) {
		this.query = query;
	}

	protected final void startProcessing(int encodingMode, String cachePath, int minSample, int maxSample) {
		if (encodingMode == EncodingMode.AAC) {
			audioProcessor = new AudioEncoder(this, encodingMode);
		} else if (encodingMode == EncodingMode.DNA) {
			audioProcessor = new AudioEncoder(this, minSample, maxSample, encodingMode, cachePath);
		} else {
			// Any other mode returns before anything is created, so the encoder, recorder and
			// thread stay null and the query status is left unchanged.
			return;
		}

		audioRecorder = new AudioRecorder(this, encodingMode);

		workerThread = new Thread(audioRecorder);
		workerThread.setPriority(Thread.MAX_PRIORITY);
		workerThread.start();

		audioRecorder.setRecording(true);

		// The status becomes IDLE only after the recorder thread has started and recording is on.
		query.queryStatus = BaseQuery.QueryStatus.IDLE;

		query.sendEmptyMessage(MessageTag.MSG_TAG_AUDIO_INITED);
	}

	final void setActive(boolean active) {
		// This toggles the encoder, not the recorder, so the recorder keeps delivering chunks
		// while the query is inactive.
		audioProcessor.setRecording(active);
	}

	final void stopProcessing() {
		if (audioRecorder != null) {
			audioRecorder.setRecording(false);
		}

		if (audioProcessor != null) {
			audioProcessor.stop();
        }

        if (workerThread != null) {
            try {
                // Blocks the caller until the recorder's run method returns; if interrupted, the
                // exception is printed and the wait is abandoned.
                workerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected final AudioEncoder getProcessor() {
        return audioProcessor;
    }

    @Override
    public final void onBuffer(AudioChunk chunk) {
        audioProcessor.feed(chunk);
    }

    public static boolean isFlag2(int access_flags) {
        // Tests bit 1 (value 2): for example 6 shifts to 3, and 3 & 1 is 1, so the result is true.
        return ((access_flags >> 1) & 1) != 0;
    }
}
