/*
 * Paging data that Gson fills; totalCount stays 0 when the reply has no such field.
 */
package com.evdazo.f3.android.corea.personalcentre.mc.bean;

/**
 * 店铺分页数据
 */
public class ShopBean {

    private int totalCount;

    public int getTotalCount() {
        return totalCount;
    }
}
