package com.velnemex.telestar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.jess.ui.TwoWayAdapterView;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.popups.InterstitialAdsViewerActivity;
import com.velnemex.telestar.ui.screens.nowontv.NowOnTVScreenFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import stubs.ads.AdServers;
import stubs.boxes.Boxes;

/**
 * The start command (README): the app in its host. Starts the stand-ins, launches MainActivity as
 * the launcher does, waits for the first screen's data, saves target/start.png and prints what the
 * screen lists. With -Dlink=telestar://open/<path> it then opens that deep link the way a
 * notification does and saves target/start-link.png too. With -Dsteps=a,b,... it then does what a
 * user does, step by step (README), and saves target/start-steps.png. It runs with the host
 * configuration every job needs (StandIn.Runner: the Apache HTTP client of the PVR helper).
 */
@RunWith(StandIn.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private final List<Activity> mScreens = new ArrayList<Activity>();

    @Test
    public void start() throws Exception {
        StandIn.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        StandIn.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frameContent) instanceof NowOnTVScreenFragment);
        StandIn.run(5000);
        show(main, "target/start.png");
        // the interstitial that the app opens over its first screen, shown as a device shows it
        Intent ad = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (ad != null && ad.getComponent() != null && ad.getComponent().getClassName().equals(InterstitialAdsViewerActivity.class.getName())) {
            Activity interstitial = Robolectric.buildActivity(InterstitialAdsViewerActivity.class, ad).setup().get();
            StandIn.run(5000);
            show(interstitial, "target/start-ad.png");
        }
        mScreens.add(main);

        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            open(link);
            show(shown(), "target/start-link.png");
        }
        String steps = System.getProperty("steps");
        if (steps != null && !steps.isEmpty()) {
            for (String step : steps.split(","))
                step(step);
            show(shown(), "target/start-steps.png");
        }
        // the bundled ad SDK, once it has served, uploads its ad events every 15 seconds
        if (((DefaultAFAdSDK) AFSDKFactory.getAFAdSDK()).areAdsLoaded())
            StandIn.waitFor(() -> !AdServers.AD_UNIT_EVENTS.isEmpty());
        System.out.println("== ad servers received: " + AdServers.AD_REQUESTS.size() + " ad request and " + AdServers.EVENTS.size()
                + " event uploads (mediation), " + AdServers.AD_UNIT_EVENTS.size() + " ad event uploads (ad unit)");
    }

    private Activity shown() {
        return mScreens.get(mScreens.size() - 1);
    }

    /** Opens a deep link the way a notification does. */
    private void open(String link) throws Exception {
        mScreens.add(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get());
        StandIn.run(8000);
        follow();
    }

    /**
     * One step of -Dsteps: "back"; id=text, typing the text ("@tv": the pairing code the TV shows) into
     * the view of that id; or the id or shown text of a view to tap, once it shows, with #n for its n-th item.
     */
    private void step(String step) throws Exception {
        System.out.println("== step " + step);
        if (step.equals("back")) {
            shown().onBackPressed();
        } else {
            String[] typed = step.split("=", 2);
            String[] nth = typed[0].split("#", 2);
            int n = nth.length == 2 ? Integer.parseInt(nth[1]) : 0;
            View[] view = new View[1];
            StandIn.waitFor(() -> (view[0] = find(shown().getWindow().getDecorView(), nth[0])) != null
                && (n == 0 || ((ViewGroup) view[0]).getChildCount() >= n));
            if (typed.length == 2)
                ((TextView) view[0]).setText(typed[1].replace("@tv", String.valueOf(Boxes.shownCode())));
            else
                tap(n == 0 ? view[0] : ((ViewGroup) view[0]).getChildAt(n - 1));
        }
        play(3000);
        follow();
    }

    /** Lets the app run, drawing the shown screen's frames as a device does (the menu drawer slides in while drawn). */
    private void play(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            StandIn.run(100);
            View window = shown().getWindow().getDecorView();
            window.draw(new Canvas(Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        }
    }

    /** Builds the screens the app started, and drops the finished ones. */
    private void follow() throws Exception {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
            if (next.getComponent() != null && !next.getComponent().getClassName().endsWith("InterstitialAdsViewerActivity")) {
                mScreens.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
                System.out.println("== opens " + shown().getClass().getSimpleName());
                play(3000);
            }
        for (int i = mScreens.size() - 1; i > 0; i--)
            if (mScreens.get(i).isFinishing())
                mScreens.remove(i);
    }

    /** The first view on screen with this id name or this text. */
    private static View find(View view, String name) {
        if (!view.isShown())
            return null;
        int id = view.getResources().getIdentifier(name, "id", view.getContext().getPackageName());
        if ((id != 0 && view.getId() == id || view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(name))
                && view.getGlobalVisibleRect(new Rect()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the view, or the nearest one around it that takes taps, or its row in a list. */
    private static void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.getParent() instanceof TwoWayAdapterView) {
                TwoWayAdapterView<?> grid = (TwoWayAdapterView<?>) v.getParent();
                int position = grid.getFirstVisiblePosition() + grid.indexOfChild(v);
                grid.performItemClick(v, position, grid.getAdapter().getItemId(position));
                return;
            }
        }
        view.performClick();
    }

    private static void show(Activity activity, String png) throws Exception {
        StandIn.screenshot(activity, png);
        System.out.println("== " + activity.getClass().getSimpleName() + " -> " + png);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
