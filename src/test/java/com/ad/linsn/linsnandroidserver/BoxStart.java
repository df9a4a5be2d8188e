package com.ad.linsn.linsnandroidserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see the README): boots the box and serves until it is stopped. The test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxStart {
    @Test
    public void serve() throws Exception {
        BoxHost host = new BoxHost().boot();
        System.out.println("LinsnServer is serving port 9985 in the box environment; Ctrl-C stops it");
        while (true) {
            host.serve(1000);
        }
    }
}
