package com.velnemex.telestar;

import org.junit.After;
import org.junit.BeforeClass;

/** What the app's test classes share: the stand-in servers, and no delivery left in flight when a test ends. */
public abstract class StandInTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIn.start();
    }

    @After
    public void settle() throws Exception {
        StandIn.settle();
    }
}
