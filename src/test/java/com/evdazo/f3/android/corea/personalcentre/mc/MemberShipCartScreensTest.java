/*
 * Launches the two membership-card screens under Robolectric and checks what they show: the info
 * text and toast on success, the server message for an unknown card set, the network-failure toast
 * when nothing is reachable, and no output once a screen is destroyed during its call.
 */
package com.evdazo.f3.android.corea.personalcentre.mc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.evdazo.f3.ec690089.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;

import mcserver.McServer;

@RunWith(RobolectricTestRunner.class)
public class MemberShipCartScreensTest {

    private McServer server;

    @After
    public void stopServer() {
        // Null in the tests that never start a server.
        if (server != null) {
            server.stop();
        }
    }

    private static TextView infoTv(Activity activity) {
        return activity.findViewById(R.id.info_tv);
    }

    @Test
    public void manualScreenShowsCardSetExplanation() throws Exception {
        server = McStandIn.start();
        Activity screen = McStandIn.launch(MemberShipCartManualInfoUI.class, "card_set_id", "1001").get();

        // Waits for info_tv to get text; the toast from the same reply is checked afterwards.
        McStandIn.await(() -> infoTv(screen).length() > 0);

        assertEquals("凭会员卡到店消费可累积积分和经验，积分可抵扣现金。", infoTv(screen).getText().toString());
        assertEquals("获取成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shopsScreenShowsStoreCount() throws Exception {
        server = McStandIn.start();
        Activity screen = McStandIn.launch(MemberShipCartShopsUI.class, "member_id", "1001").get();

        McStandIn.await(() -> infoTv(screen).length() > 0);

        assertEquals("店铺数量为:3", infoTv(screen).getText().toString());
    }

    @Test
    public void unknownCardSetShowsServerMessageOnly() throws Exception {
        server = McStandIn.start();
        // Card set 9999 is unknown to the server, so only its message appears and info_tv stays
        // empty.
        Activity screen = McStandIn.launch(MemberShipCartManualInfoUI.class, "card_set_id", "9999").get();

        McStandIn.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("会员卡不存在", ShadowToast.getTextOfLatestToast());
        assertEquals("", infoTv(screen).getText().toString());
    }

    @Test
    public void noNetworkShowsFailedNetworkToast() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket yields a port with nothing listening, so the
        // proxied request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        McStandIn.proxyTo(closedPort);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so NetUtils.isNetworkAvailable reports false.
        shadowOf(cm).setActiveNetworkInfo(null);

        McStandIn.launch(MemberShipCartShopsUI.class, "member_id", "1001");

        McStandIn.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.global_failed_network),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyingScreenCancelsItsCall() throws Exception {
        // This socket accepts the connection but never answers, keeping the screen's call pending
        // while the screen is destroyed.
        try (ServerSocket silent = new ServerSocket(0)) {
            McStandIn.proxyTo(silent.getLocalPort());
            ActivityController<MemberShipCartManualInfoUI> controller =
                    McStandIn.launch(MemberShipCartManualInfoUI.class, "card_set_id", "1001");
            // Accept and read time out after 5 seconds, failing the test instead of hanging if the
            // request never arrives or the connection is never closed.
            silent.setSoTimeout(5000);
            try (Socket call = silent.accept()) {
                controller.pause().stop().destroy();

                call.setSoTimeout(5000);
                byte[] buffer = new byte[8192];
                while (call.getInputStream().read(buffer) != -1) {
                    // the request itself; then the cancelled call closes the connection
                }
            }
            // Runs anything already posted to the main thread before checking that the destroyed
            // screen got no text and showed no toast.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("", infoTv(controller.get()).getText().toString());
            assertEquals(0, ShadowToast.shownToastCount());
        }
    }
}
