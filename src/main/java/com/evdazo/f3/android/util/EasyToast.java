/*
 * Shows short toasts; the resource-ID form uses App.CONTEXT and so works only after App.onCreate,
 * while the string form uses the caller's context.
 */
package com.evdazo.f3.android.util;

import android.content.Context;
import android.widget.Toast;

import com.evdazo.f3.android.corea.manager.App;

public class EasyToast {

    public static void showShort(int resId) {
        Toast.makeText(App.CONTEXT, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
