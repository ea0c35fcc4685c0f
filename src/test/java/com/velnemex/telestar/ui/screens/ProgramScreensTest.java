package com.velnemex.telestar.ui.screens;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.ui.ApplicationActionResponder.ScreenType;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.screens.nowontv.NowOnTVScreenFragment;
import com.velnemex.telestar.ui.screens.selection.SelectionScreenFragment;
import com.velnemex.telestar.ui.screens.alltypes.AllTypesScreenFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgramScreensTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIn.start();
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameContent);
    }

    static void print(View view, String indent) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + " " + (view.getVisibility() == View.VISIBLE ? "" : "(hidden) ") + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + " ");
    }

    @Test
    public void explore() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> screen(activity) instanceof NowOnTVScreenFragment);
        StandIn.run(3000);
        System.out.println("==== NOW");
        print(screen(activity).getView(), "");
        activity.displayScreen(ScreenType.SELECTION);
        StandIn.run(5000);
        System.out.println("==== SELECTION " + screen(activity));
        print(screen(activity).getView(), "");
        activity.displayScreen(ScreenType.ALLTYPES);
        StandIn.run(5000);
        System.out.println("==== ALLTYPES " + screen(activity));
        print(screen(activity).getView(), "");
    }
}
