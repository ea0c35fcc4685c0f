package stubs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Stand-in for the ad networks' servers, shared by the network stand-ins in stubs/java: a load
 * answers on the main thread a moment later, with a fill or with "no fill". The system property
 * stubs.ads.nofill lists the networks (dfp, fb, retency, appnexus, ima) that answer no fill.
 */
public final class AdStandIn {

    private AdStandIn() {}

    /** Runs filled or noFill on the main thread, as the configuration says for the network. */
    public static void answer(String network, Runnable filled, Runnable noFill) {
        boolean fills = !Arrays.asList(System.getProperty("stubs.ads.nofill", "").split(",")).contains(network);
        new Handler(Looper.getMainLooper()).postDelayed(fills ? filled : noFill, 50);
    }

    /** The placeholder ad: a solid box with the word "Ad", at least a 320x50 dp banner. */
    public static TextView placeholder(Context context) {
        TextView view = new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        view.setMinWidth((int) (320 * density));
        view.setMinHeight((int) (50 * density));
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF2E7D32);
        return view;
    }

    /** Shows the placeholder full screen; onDismiss runs when the user closes it. */
    public static void showFullScreen(Context context, final Runnable onDismiss) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(placeholder(context));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                onDismiss.run();
            }
        });
        dialog.show();
    }
}
