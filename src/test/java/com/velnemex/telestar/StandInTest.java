package com.velnemex.telestar;

import org.junit.After;
import org.junit.Before;

/** What the app's test classes share: the host (StandIn) before each test, and no delivery left in flight when a test ends. */
public abstract class StandInTest {

    @Before
    public void servers() throws Exception {
        StandIn.start();
    }

    @After
    public void settle() throws Exception {
        StandIn.settle();
    }
}
