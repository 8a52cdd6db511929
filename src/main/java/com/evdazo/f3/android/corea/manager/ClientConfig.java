package com.evdazo.f3.android.corea.manager;

/**
 * 客户端服务器配置
 */
public class ClientConfig {

    /** 应用服务器，不带结尾的"/" */
    public static final String ModuleServer = "http://app.portal.example";

    /** 未设置中心服务器时使用的全局服务器 */
    public static final String Global_ServerDomain = "http://global.portal.example";
}
