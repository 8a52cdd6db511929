/*
 * Publishes the application as the static CONTEXT that EasyToast.showShort(int) reads, then loads
 * Constants; CONTEXT stays null until onCreate has run.
 */
package com.evdazo.f3.android.corea.manager;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口：先保存全局Context，再初始化Constants（Constants加载时要用到CONTEXT）
 */
public class App extends Application {

    public static Context CONTEXT;

    @Override
    public void onCreate() {
        super.onCreate();
        CONTEXT = this;
        Constants.InitValue(this);
    }
}
