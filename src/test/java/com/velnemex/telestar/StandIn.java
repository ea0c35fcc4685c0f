package com.velnemex.telestar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.TVGuideServer;

/**
 * Test side of the stand-in API: starts it, puts the device in France, and waits for the app's
 * asynchronous answers while running the main looper (Volley delivers there).
 */
public final class StandIn {

    private StandIn() {}

    public static void start() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        TVGuideServer.start();
    }

    /** One value handed over by a callback. */
    public static final class Answer<T> {
        private final CountDownLatch mLatch = new CountDownLatch(1);
        private volatile T mValue;

        public void set(T value) {
            mValue = value;
            mLatch.countDown();
        }

        public T get() throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (!mLatch.await(10, TimeUnit.MILLISECONDS)) {
                idle();
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("no answer");
            }
            return mValue;
        }
    }

    /** Runs what waits on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a blocking call of the app on a worker thread, as the app does. */
    public static <T> T onWorker(final Callable<T> call) throws Exception {
        final Answer<T> answer = new Answer<T>();
        new Thread() {
            public void run() {
                try {
                    answer.set(call.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        return answer.get();
    }
}
