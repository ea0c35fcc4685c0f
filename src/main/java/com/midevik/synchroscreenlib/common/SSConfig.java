/*
 * Holds static audio capture settings read by the recorder and other classes; as plain statics,
 * their values are shared across the process.
 */
package com.midevik.synchroscreenlib.common;

import android.media.AudioFormat;

public class SSConfig {

    //VERSION
    public static String VERSION = "2.1.2";

    public static final int TIMESHIFT_INTERVAL = 300;

    // AUDIO CAPTURE BUFFER
    public static int BUFFER_DURATION_SECONDS = 1;
    public static int SIZE_FIFO_BUFFER = 6;

    // AUDIO QUALITY SETTINGS
    private static int RATE = 1; //Rate multiplier
    public static int RECORDER_SAMPLERATE = 48000 * RATE;

    public static int RECORDER_CHANNEL = AudioFormat.CHANNEL_IN_MONO;

    public static int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private static int SAMPLE_SIZE = 2; // 16 bit = 2 * 8 bit

    // SIZE OF BUFFER
    public static int BUFFER_SIZE = RECORDER_SAMPLERATE * SAMPLE_SIZE;

    public static int FREQUENCY = 25;

    private static SSConfig INSTANCE = null;

    public static SSConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SSConfig();
        }
        return INSTANCE;
    }
}
