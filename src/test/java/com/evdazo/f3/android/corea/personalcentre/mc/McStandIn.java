package com.evdazo.f3.android.corea.personalcentre.mc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import mcserver.McServer;

/**
 * The host's part for tests and the launcher: the stand-in MC server on a free port, set as the
 * app's HTTP proxy, and a wait that runs the main looper until a reply has been shown.
 */
final class McStandIn {

    static McServer start() throws IOException {
        McServer server = new McServer(0);
        proxyTo(server.getPort());
        return server;
    }

    static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply in time");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
