package com.velnemex.telestar.util.zapping;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.model.TVChannelLineup;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** What the zapping tests share: the host and the downloaded configuration, and waiting. */
final class Zapping {
    private Zapping() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The host (StandIn), then the app's configuration and lineups, downloaded as the app does at start. */
    static void start() throws Exception {
        StandIn.start();
        StandIn.config();
        StandIn.onWorker(new Callable<TVChannelLineup>() {
            public TVChannelLineup call() {
                return TVChannelLineup.activeInstance();
            }
        });
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Next thing the box received, running the main looper meanwhile. */
    static <T> T next(BlockingQueue<T> received) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T item = received.poll(20, TimeUnit.MILLISECONDS);
            if (item != null)
                return item;
        }
        fail("the box received nothing");
        return null;
    }

    /** Next activity the given one (or the application) started. */
    static Intent started(Activity activity) {
        return activity == null ? shadowOf(app()).getNextStartedActivity() : shadowOf(activity).getNextStartedActivity();
    }
}
