package com.velnemex.telestar.ui;


import android.support.v4.app.Fragment;

import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.ui.screens.nowontv.NowOnTVScreenFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIn.start();
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(com.velnemex.telestar.R.id.frameContent);
    }

    @Test
    public void launchShowsNowOnTV() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        StandIn.waitFor(() -> screen(activity) instanceof NowOnTVScreenFragment);
        StandIn.run(3000);
    }
}
