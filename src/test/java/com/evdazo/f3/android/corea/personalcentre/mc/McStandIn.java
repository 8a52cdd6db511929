package com.evdazo.f3.android.corea.personalcentre.mc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import mcserver.McServer;

/**
 * The host's part for tests and the launcher: the stand-in MC server on a free port, set as the
 * app's HTTPS proxy with its certificate trusted, a screen's launch, and a wait that runs the main
 * looper until a reply has been shown.
 */
final class McStandIn {

    static McServer start() throws IOException {
        // Must be set before the first HTTPS connection in this JVM, since the default SSL context
        // reads these properties once; they make the server's certificate accepted.
        System.setProperty("javax.net.ssl.trustStore", McServer.KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", McServer.KEY_STORE_PASSWORD);
        // Port 0 lets the system pick a free port, which getPort() then reports.
        McServer server = new McServer(0);
        proxyTo(server.getPort());
        return server;
    }

    static void proxyTo(int port) {
        // JVM-wide properties: every later HTTPS request goes through this port until another call
        // changes it, including requests in later tests.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
    }

    /** Launches a screen the way Android starts it, with its one extra. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen, String extra, String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(extra, id);
        // setup() runs create, start, resume and visible, so requests made while the screen starts
        // have already been sent.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, checking the condition before each idle; idling
        // the main looper runs the callbacks HttpManager posted there.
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
