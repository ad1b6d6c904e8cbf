package com.fenbelor.instastorysaver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import instagram.InstagramServer;

/** Starts the Instagram stand-in in this JVM once and points the app at it. */
class StandIn {
    private static InstagramServer server;

    static synchronized void start() throws Exception {
        if (server == null) {
            server = new InstagramServer(new File("stubs/instagram"), 0);
        }
        System.setProperty("instagram.url", "http://127.0.0.1:" + server.port());
    }

    /* Runs the main looper until the condition holds, as background work delivers there */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }
}
