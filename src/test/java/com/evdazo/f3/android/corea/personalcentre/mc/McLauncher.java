/*
 * Runs one screen for manual checks: starts the MC server through McStandIn, launches the screen
 * chosen by the screen property with the extra property as its ID, waits for the first toast, then
 * prints the info text and the toast.
 */
package com.evdazo.f3.android.corea.personalcentre.mc;

import android.app.Activity;
import android.widget.TextView;

import com.evdazo.f3.ec690089.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import mcserver.McServer;

/**
 * Starts one screen with Robolectric as the host, against the stand-in MC server:
 * mvn -q test -Dtest=McLauncher -Dscreen=manual|shops -Dextra=ID
 */
@RunWith(RobolectricTestRunner.class)
public class McLauncher {

    @Test
    public void launch() throws Exception {
        McServer server = McStandIn.start();
        // Any value other than "manual" opens the shops screen; without properties the manual
        // screen opens for card set 1001.
        boolean manual = "manual".equals(System.getProperty("screen", "manual"));
        String extra = System.getProperty("extra", "1001");
        Activity activity = manual
                ? McStandIn.launch(MemberShipCartManualInfoUI.class, "card_set_id", extra).get()
                : McStandIn.launch(MemberShipCartShopsUI.class, "member_id", extra).get();
        // await fails after 10 seconds if no toast appears.
        McStandIn.await(() -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("info_tv: " + ((TextView) activity.findViewById(R.id.info_tv)).getText());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        server.stop();
    }
}
