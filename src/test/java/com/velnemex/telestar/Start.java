package com.velnemex.telestar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.screens.nowontv.NowOnTVScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): the app in its host. Starts the stand-ins, launches MainActivity as
 * the launcher does, waits for the first screen's data, saves target/start.png and prints what the
 * screen lists. With -Dlink=telestar://open/<path> it then opens that deep link the way a
 * notification does and saves target/start-link.png too. It runs with the host configuration every job
 * needs (StandIn.Runner: the Apache HTTP client of the PVR helper).
 */
@RunWith(StandIn.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StandIn.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        StandIn.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frameContent) instanceof NowOnTVScreenFragment);
        StandIn.run(5000);
        show(main, "target/start.png");

        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            MainActivity linked = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            StandIn.run(8000);
            Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity shown = linked;
            if (next != null && next.getComponent() != null && !next.getComponent().getClassName().endsWith("InterstitialAdsViewerActivity")) {
                shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                StandIn.run(5000);
            }
            show(shown, "target/start-link.png");
        }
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
