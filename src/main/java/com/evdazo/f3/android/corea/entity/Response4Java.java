/*
 * Holds a reply that Gson fills by field name, with no setters; success() is true only for status
 * 1, so a reply without a status (left at 0) counts as a failure.
 */
package com.evdazo.f3.android.corea.entity;

/**
 * MC服务器的返回：status为1表示成功
 */
public class Response4Java<T> {

    public static final int STATUS_SUCCESS = 1;

    private int status;
    private String message;
    private T data;

    public boolean success() {
        return status == STATUS_SUCCESS;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
