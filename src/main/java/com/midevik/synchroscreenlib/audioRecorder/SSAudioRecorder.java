/*
 * Captures mono PCM audio from the microphone on a background thread and hands each full buffer to
 * a single observer. One shared instance works out the buffer size once, in its constructor.
 * startRecording builds an AudioRecord, starts it and launches a thread that loops in
 * writeAudioDataToBuffer while mIsRecording is true. stopRecording clears that flag, stops the
 * recorder, waits for the thread and then releases everything, so a later startRecording builds a
 * fresh recorder. The observer can be set or removed at any time and is checked for null before
 * each notification.
 */
package com.midevik.synchroscreenlib.audioRecorder;

import android.annotation.TargetApi;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import com.midevik.synchroscreenlib.common.ObservableAudioRecorder;
import com.midevik.synchroscreenlib.common.ObserverAudioRecorder;
import com.midevik.synchroscreenlib.common.SSCommon;
import com.midevik.synchroscreenlib.common.SSConfig;

public class SSAudioRecorder implements ObservableAudioRecorder {

    // VARIABLES
    private static SSAudioRecorder INSTANCE = null;
    private AudioRecord mAudioRecord;
    private byte[] mAudioData;
    /**
     * Size in bytes of both the recorder's internal buffer and each read; the observer is notified
     * only when a read fills all of it.
     */
    private int mBufferSize;

    private ObserverAudioRecorder mObservateurAudioRecorder = null;
    private Thread recordingThread = null;
    /**
     * Volatile so the recording thread sees a change made on another thread by stopRecording or
     * setRecording and leaves its loop.
     */
    private volatile boolean mIsRecording = false;

    public static SSAudioRecorder getInstance() {
		if (INSTANCE == null){
			INSTANCE = new SSAudioRecorder();
        }
		return INSTANCE;				
	}

	// CONSTRUCTEUR
	private SSAudioRecorder() {
        // The larger of the platform minimum and SSConfig.BUFFER_SIZE is kept. With SSConfig at
        // 48000 Hz, mono and 16-bit, BUFFER_SIZE is 96000 bytes, so one full read holds one second
        // of audio unless the platform minimum is larger.
        mBufferSize = AudioRecord.getMinBufferSize(SSConfig.RECORDER_SAMPLERATE,
                SSConfig.RECORDER_CHANNEL, SSConfig.RECORDER_AUDIO_ENCODING);

        int bufferShortSize = SSConfig.BUFFER_SIZE;

        if (bufferShortSize > mBufferSize) {
            this.mBufferSize = bufferShortSize;
        }
	}

	/**
     * Start audio recorder.
	 */
	public void startRecording() {
        // Recording is attempted only when the stored size is not the bad-value error code;
        // otherwise the call does nothing.
        if (mBufferSize != AudioRecord.ERROR_BAD_VALUE) {

            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    SSConfig.RECORDER_SAMPLERATE, SSConfig.RECORDER_CHANNEL,
                    SSConfig.RECORDER_AUDIO_ENCODING, mBufferSize);

            // A recorder that failed to initialize is released and dropped, no thread is started,
            // and isRecording stays false.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                if (SSCommon.getInstance().isUseLogs()) {
                    Log.e(SSCommon.getInstance().SYNCHROSCREEN, "AudioRecord init failed");
                }
                mAudioRecord.release();
                mAudioRecord = null;
            } else {
                // The byte array is allocated on each start because stopRecording sets it to null.
                mAudioData = new byte[mBufferSize];
                mAudioRecord.startRecording();
                // The flag must be true before the thread starts, or the loop would exit at once.
                mIsRecording = true;
                if (SSCommon.getInstance().isUseLogs()) {
                    Log.i(SSCommon.getInstance().SYNCHROSCREEN, "Start record");
                }

                recordingThread = new Thread(new Runnable() {
                    public void run() {
                        writeAudioDataToBuffer();
                    }
                }, "AudioRecorder Thread");
                recordingThread.start();
            }
        }
	}

    /**
     * Turns off automatic gain control, noise suppression and echo cancellation on the recorder's
     * audio session where the device offers them. Each effect is released right after being
     * disabled, and a state error from setEnabled is printed and skipped. Requires mAudioRecord to
     * be non-null.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addAudioEffects() {
        if (Build.VERSION.SDK_INT >= 16) {
            AutomaticGainControl agc = AutomaticGainControl.create(mAudioRecord.getAudioSessionId());
            if (agc != null) {
                try {
                    agc.setEnabled(false);
                } catch (IllegalStateException ie) {
                    ie.printStackTrace();
                } finally {
                    agc.release();
                }
            }

            NoiseSuppressor ns = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
            if (ns != null) {
                try {
                    ns.setEnabled(false);
                } catch (IllegalStateException ie) {
                    ie.printStackTrace();
                } finally {
                    ns.release();
                }
            }

            AcousticEchoCanceler aec = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
            if (aec != null) {
                try {
                    aec.setEnabled(false);
                } catch (IllegalStateException ie) {
                    ie.printStackTrace();
                } finally {
                    aec.release();
                }
            }
        }
    }

	/**
	 * Blocks on read for up to mBufferSize bytes per pass. The same mAudioData array goes to the
	 * observer each time and is overwritten by the next read, so an observer that keeps the data
	 * after update returns must copy it. Error codes and short reads are only logged, and the loop
	 * continues until mIsRecording turns false.
	 */
	private void writeAudioDataToBuffer() {
		int numberOfShort;
		while (mIsRecording) {
            numberOfShort = mAudioRecord.read(mAudioData, 0, mBufferSize);
            if (numberOfShort == mBufferSize) {
				updateObserverAudioRecorder(mAudioData);
			} else if (numberOfShort == AudioRecord.ERROR_INVALID_OPERATION) {
				if (SSCommon.getInstance().isUseLogs()) {
					Log.e(SSCommon.getInstance().SYNCHROSCREEN, "read() returned AudioRecord.ERROR_INVALID_OPERATION");
				}
            } else if (numberOfShort == AudioRecord.ERROR_BAD_VALUE) {
				if (SSCommon.getInstance().isUseLogs()) {
					Log.e(SSCommon.getInstance().SYNCHROSCREEN, "read() returned AudioRecord.ERROR_BAD_VALUE");
				}
			} else {
				if (SSCommon.getInstance().isUseLogs()) {
					Log.e(SSCommon.getInstance().SYNCHROSCREEN, "StoreBuffer failed");
				}
			}
		}
	}

	// METHODS
	/*
	 * Stoppe l'enregistrement
	 */
	public void stopRecording() {

		if (SSCommon.getInstance().isUseLogs()) {
			Log.i(SSCommon.getInstance().SYNCHROSCREEN, "Stop record");
		}
        if (mAudioRecord != null) {
            // Cleared before stop() so that the loop sees it once the pending read returns and
            // does not start another read.
            mIsRecording = false;

            mAudioRecord.stop();
            // Joining is skipped when this runs on the recording thread itself, for example inside
            // an observer callback, because a thread waiting on itself would never return.
            if (recordingThread != null && recordingThread != Thread.currentThread()) {
                try {
                    recordingThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            recordingThread = null;
            // Released only after the thread has finished, so no read runs against a released
            // recorder.
            mAudioRecord.release();
            mAudioRecord = null;

            mAudioData = null;
        }
	}

	/*
	 * Assigne un observateur qui sera notifie lors d'un nouveau buffer audio
	 */
	@Override
	public void setObserverAudioRecorder(ObserverAudioRecorder obs) {
		mObservateurAudioRecorder = obs;
	}

	/*
	 * Supprime un observateur de l enregistreur
	 */
	@Override
	public void removeObserverAudioRecorder() {
		mObservateurAudioRecorder = null;
	}

	/*
	 * Notifie l'observateur lorsqu un nouveau buffer audio est pret
	 */
	@Override
	public void updateObserverAudioRecorder(byte[] buffer) {
		if (this.mObservateurAudioRecorder != null) {
			mObservateurAudioRecorder.update(buffer);
		}
	}

	public ObserverAudioRecorder getObservateurAudioRecorder() {
		return mObservateurAudioRecorder;
	}

	public boolean isRecording() {
		return mIsRecording;
	}

	/**
	 * Setting false ends the read loop but, unlike stopRecording, leaves the recorder running and
	 * unreleased.
	 */
	public void setRecording(boolean mRecording) {
		this.mIsRecording = mRecording;
	}
}
