package com.velnemex.telestar.util.zapping;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.model.TVAppConfig;
import com.velnemex.telestar.model.TVChannelLineup;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

/** What the zapping tests share: the host's part (service binding, Wi-Fi state) and waiting. */
final class Zapping {
    private Zapping() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The TV-guide API stand-in with the lineups loaded, and the remote-control switches of the
     * app config on, as the config API would set them.
     */
    static void enableRemotes() throws Exception {
        StandIn.start();
        StandIn.onWorker(new Callable<TVChannelLineup>() {
            public TVChannelLineup call() {
                return TVChannelLineup.activeInstance();
            }
        });
        for (String name : new String[] { "isLGRemoteActive", "isFreeRemoteActive", "isNumericableRemoteActive",
            "isOrangeRemoteActive", "isCanalsatRemoteActive" }) {
            Field field = TVAppConfig.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(TVAppConfig.getInstance(), true);
        }
    }

    /** Binding the UPnP service gives its binder, as Android would. */
    static void provideUpnpService() {
        AndroidUpnpServiceImpl service = Robolectric.setupService(AndroidUpnpServiceImpl.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AndroidUpnpServiceImpl.class),
            service.onBind(new Intent()));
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
        Intent intent = activity == null ? shadowOf(app()).getNextStartedActivity() : shadowOf(activity).getNextStartedActivity();
        return intent;
    }
}
