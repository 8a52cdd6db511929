/*
 * Checks under Robolectric how Constants fills its static fields: at application start, from
 * stored preferences and the device ID through InitValue, in server URL resolution, in CSA URL
 * building and in per-activity update flags. Tests seed the preferences file through store() and
 * then read the statics back. Because the statics outlive a single test, the @After method returns
 * them to the values the other tests start from.
 */
package com.evdazo.f3.android.corea.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.evdazo.f3.android.corea.ui.UI;
import com.evdazo.f3.android.util.PreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStatics() {
        // Cleared rather than set, since the next test's application start derives it again;
        // appStartRunsInitValue expects ClientConfig.ModuleServer there.
        Constants.MODULE_INTERFACE_SERVER = "";
        Constants.MAIN_INTERFACE_SERVER = "";
        Constants.TT_UDP_SERVER = "";
        Constants.TT_UDP_PORT = 8080;
        Constants.REGIST_SEND_MESSAGE_PHONENUM_CMCC = "106500000000000000";
        Constants.hasUpdateModleList.clear();
    }

    /**
     * Takes key, value pairs and writes them as strings; an odd count throws
     * ArrayIndexOutOfBoundsException. commit() writes synchronously, so the values are visible to
     * the next call.
     */
    private void store(String... keyValues) {
        SharedPreferences.Editor editor = app.getSharedPreferences(PreferencesManager.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        editor.commit();
    }

    @Test
    public void appStartRunsInitValue() {
        assertSame(app, App.CONTEXT);
        assertEquals(ClientConfig.ModuleServer, Constants.MODULE_INTERFACE_SERVER);
    }

    @Test
    public void initValueCopiesStoredSettings() {
        store("user_id", "u01", "user_password", "pw", "udp_main_server", "udp.portal.example",
                "reg_toicp_cmcc", "10658", "reg_toicp_unicom", "10655", "reg_toicp_telecom", "10659",
                "http_main_server", "mod.portal.example");
        // The port is an int preference, so it cannot go through store(), which writes only
        // strings.
        app.getSharedPreferences(PreferencesManager.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putInt("udp_main_server_port", 9000).commit();
        // Gives the shadow TelephonyManager a device ID for InitValue to copy into Constants.imei.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        Constants.MODULE_INTERFACE_SERVER = "";

        Constants.InitValue(app);

        assertEquals("u01", Constants.userId);
        assertEquals("pw", Constants.password);
        assertEquals("860000000000001", Constants.imei);
        assertEquals("udp.portal.example", Constants.TT_UDP_SERVER);
        assertEquals(9000, Constants.TT_UDP_PORT);
        assertEquals("10658", Constants.REGIST_SEND_MESSAGE_PHONENUM_CMCC);
        assertEquals("10655", Constants.REGIST_SEND_MESSAGE_PHONENUM_UNICOM);
        assertEquals("10659", Constants.REGIST_SEND_MESSAGE_PHONENUM_NOTCMCC);
        assertEquals("http://mod.portal.example", Constants.MODULE_INTERFACE_SERVER);
    }

    @Test
    public void initValueKeepsDefaultsWithoutUdpServer() {
        // Only a CMCC number and no udp_main_server: the expected result is that none of the UDP
        // or registration values change, not even the stored CMCC number.
        store("reg_toicp_cmcc", "10658");

        Constants.InitValue(app);

        assertEquals("", Constants.TT_UDP_SERVER);
        assertEquals(8080, Constants.TT_UDP_PORT);
        assertEquals("106500000000000000", Constants.REGIST_SEND_MESSAGE_PHONENUM_CMCC);
    }

    @Test
    public void centralServerResolvesWithSchemeOrFallsBackToGlobalDomain() {
        Constants.MODULE_INTERFACE_SERVER = "";
        store("http_main_server", "mod.portal.example");
        assertEquals(ClientConfig.Global_ServerDomain, Constants.getCentralInterfaceServer(app));
        assertEquals("http://mod.portal.example", Constants.getModuleInterfaceServer(app));

        // Cleared before each new central_server so the result reflects the preference rather than
        // the value the previous lookup left in this field.
        Constants.MAIN_INTERFACE_SERVER = "";
        store("central_server", "central.portal.example");
        assertEquals("http://central.portal.example", Constants.getCentralInterfaceServer(app));

        Constants.MAIN_INTERFACE_SERVER = "";
        store("central_server", "https://central.portal.example");
        assertEquals("https://central.portal.example", Constants.getCentralInterfaceServer(app));
    }

    @Test
    public void csaUrlAddsFolderMethodAndModuleType() {
        assertEquals(ClientConfig.ModuleServer + "/Csa/sendmessage?ModuleType=7",
                Constants.GetCsaUrl(Constants.CSA_SEND_MESSAGE, 7));
    }

    @Test
    public void updateFlagIsPerActivityClass() {
        Activity ui = Robolectric.buildActivity(UI.class).get();
        Activity other = Robolectric.buildActivity(Activity.class).get();

        // The flag is keyed by the activity's class: type 3 set on UI matches 3 as an int or as
        // "3", but not 4, and not on a plain Activity.
        Constants.setUpdateStats(ui, 3);

        assertTrue(Constants.hasUpdate(ui, 3));
        assertTrue(Constants.hasUpdate(ui, "3"));
        assertFalse(Constants.hasUpdate(ui, 4));
        assertFalse(Constants.hasUpdate(other, 3));
    }
}
