package com.velnemex.telestar.ui;

import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;

import com.velnemex.telestar.AppHost;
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
        AppHost.startServers();
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(com.velnemex.telestar.R.id.frameContent);
    }

    @Test
    public void launchShowsNowOnTV() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        AppHost.waitFor(() -> screen(activity) instanceof NowOnTVScreenFragment);
        AppHost.run(3000);
    }
}
