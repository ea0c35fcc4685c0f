package com.velnemex.telestar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowWifiInfo;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

import stubs.OperatorServer;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVAppConfig;
import com.velnemex.telestar.model.TVHttpClient;

import stubs.StubServer;
import stubs.TVGuideServer;
import stubs.ads.AdServers;
import stubs.boxes.Boxes;

/**
 * The host's side of a run: starts the stand-in servers and the TV boxes' home network, puts the device in
 * France and on the boxes' Wi-Fi, and waits for the app's asynchronous answers while running the main
 * looper (Volley delivers there).
 */
public final class StandIn {

    private StandIn() {}

    public static void start() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        TVGuideServer.start();
        AdServers.register();
        OperatorServer.register();
        StubServer.start();
        Boxes.startAll();
        home(RuntimeEnvironment.getApplication());
    }

    /**
     * The device on the boxes' home network: its Wi-Fi has this machine's address (the Free helper's
     * mDNS) and the DHCP gateway 127.0.0.255, two below this machine where the LaBox helper looks, and
     * the UPnP service the manifest declares binds as Android binds it (Robolectric binds none itself).
     */
    private static void home(Application app) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(connection);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0xFF00007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
        AndroidUpnpServiceImpl upnp = Robolectric.setupService(AndroidUpnpServiceImpl.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidUpnpServiceImpl.class),
            upnp.onBind(new Intent()));
    }

    /** Loads the app's configuration from the stand-in, as MainActivity does at start. */
    public static TVAppConfig config() throws InterruptedException {
        final Answer<TVAppConfig> config = new Answer<TVAppConfig>();
        TVAppConfig.config(new Callbacks.AppConfigCallback() {
            public void run(TVAppConfig c) {
                config.set(c);
            }
        });
        return config.get();
    }

    /** Lets the main looper (and its clock) and the app's threads run until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // System.currentTimeMillis follows the looper's clock here: count real sleeps (30 s).
        for (int i = 0; !condition.call(); i++) {
            if (i == 1500)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the app's requests in flight have been delivered. Robolectric drops the main looper's
     * queue when a test ends, and a lost delivery leaves its schedule segment locked for the next tests.
     */
    public static void settle() throws Exception {
        waitFor(() -> {
            final int[] inFlight = {0};
            TVHttpClient.getInstance().getVolleyRequestQueue().cancelAll(request -> ++inFlight[0] < 0);
            return inFlight[0] == 0;
        });
    }

    /** Lets the app run for the given time. */
    public static void run(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            startServices();
        }
    }

    /**
     * Runs each service that the app starts and lists it as running, as a device does: Robolectric only
     * records the start (the ad analytics' upload service, when the dispatcher asks for batches).
     */
    public static void startServices() throws Exception {
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>(manager.getRunningServices(Integer.MAX_VALUE));
            boolean isRunning = false;
            for (ActivityManager.RunningServiceInfo service : running)
                isRunning |= service.service.equals(started.getComponent());
            if (!isRunning) {
                Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create();
                ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
                service.service = started.getComponent();
                running.add(service);
                shadowOf(manager).setServices(running);
            }
        }
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    public static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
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

    /**
     * The runner of the start and of tests reaching https pages through the Apache HTTP client (the PVR helper). On a
     * device the client is the platform's legacy library; here it is httpclient 4.5, and Robolectric's
     * android-all also holds a few classes of the platform's older copy (conn.ssl, conn.scheme) that
     * would shadow and break it, so the whole package comes from the class path.
     */
    public static final class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // the class too: sandboxes are shared by configurations equal in classes, not packages
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
        }
    }
}
