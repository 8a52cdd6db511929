/*
 * Wraps two platform calls: reading the device ID from TelephonyManager and opening a URL in a
 * viewer activity.
 */
package com.evdazo.f3.android.corea.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

public class Engine {

    /**
     * 获取设备号，无权限读取时返回""
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing permission raises SecurityException, and a device without an ID returns
            // null; both cases end as "", so callers never receive null.
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * 打开网页
     * @param url 网页地址
     * @param title 网页标题
     */
    public static void viewUrl(Context context, String url, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra(Intent.EXTRA_TITLE, title);
        // Callers may pass a non-Activity context such as the Application, and starting an
        // activity from one needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
