/*
 * Runs work on a fixed thread pool sized to the expected count and sends completion steps through
 * a single-thread executor. Rejoin bodies therefore run one at a time in submission order, and the
 * remaining counter is only touched on that thread.
 */
package com.velnemex.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs operations concurrently, rejoins them one at a time and runs the
 * callback once all of them have rejoined.
 *
 */
public class SerialOperationsHelper {

    private String mName;
    private int mRemainingCount;
    private Runnable mCallback;
    private ExecutorService mConcurentExecutor;
    private ExecutorService mSerialExecutor;

    /**
     * Defines the amount of runners.
     */
    public SerialOperationsHelper(String name, int count, Runnable callback) {
        mName = name;
        mRemainingCount = count;
        mCallback = callback;
        // newFixedThreadPool throws IllegalArgumentException for a count of zero or less, so count
        // must be positive.
        mConcurentExecutor = Executors.newFixedThreadPool(count);
        mSerialExecutor = Executors.newSingleThreadExecutor();
    }

    public void dispatch(Runnable runnable) {
        mConcurentExecutor.execute(runnable);
    }

    public void rejoin(final Runnable runnable) {
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
				if(mRemainingCount == 0){
					return;
				}
                if (runnable != null)
                    runnable.run();
                mRemainingCount -= 1;
                // With a count of 3, the third rejoin takes the counter from 1 to 0. It then runs
                // the callback on the serial thread and shuts down both executors.
                if (mRemainingCount == 0) {
                    mCallback.run();
                    mConcurentExecutor.shutdown();
                    mSerialExecutor.shutdown();
                }
            }
        });
    }
}
