/*
 * Sends POST requests through OkHttp on its background threads, parses the body with Gson into the
 * type each ResultCallback subclass declares, and posts either the result or the error to the main
 * thread. Both postAsync overloads share post() and differ only in content type. The tag attached
 * to each request lets cancelTag drop every call of one owner. The client, handler and Gson
 * instance are single static objects shared by all callers.
 */
package com.evdazo.f3.android.corea.manager;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 网络请求：POST后把返回的JSON解析为回调的泛型类型，回调在主线程执行
 */
public class HttpManager {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType STREAM = MediaType.parse("application/octet-stream");
    private static final OkHttpClient mOkHttpClient = new OkHttpClient();
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private static final Gson mGson = new Gson();

    public static void postAsync(String url, String json, ResultCallback callback, Object tag) {
        post(url, RequestBody.create(JSON, json), callback, tag);
    }

    public static void postAsync(String url, byte[] data, ResultCallback callback, Object tag) {
        post(url, RequestBody.create(STREAM, data), callback, tag);
    }

    /**
     * 取消该标志的所有请求
     */
    public static void cancelTag(Object tag) {
        mOkHttpClient.cancel(tag);
    }

    private static void post(String url, RequestBody body, final ResultCallback callback, Object tag) {
        Request request = new Request.Builder().url(url).post(body).tag(tag).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                sendError(callback, request, e);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // The body is read before the status check; a non-2xx status becomes an
                    // IOException such as "HTTP 500" and is reported through onError.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // A body that does not fit mType makes Gson throw a RuntimeException, which is
                    // also reported through onError.
                    final Object result = mGson.fromJson(body, callback.mType);
                    // Parsing runs on the OkHttp thread and only the callback moves to the main
                    // looper, so an exception thrown inside onResponse is not caught here.
                    mHandler.post(() -> callback.onResponse(result));
                } catch (IOException | RuntimeException e) {
                    sendError(callback, response.request(), e);
                }
            }
        });
    }

    private static void sendError(ResultCallback callback, Request request, Exception e) {
        mHandler.post(() -> callback.onError(request, e));
    }

    public static abstract class ResultCallback<T> {

        final Type mType;

        public ResultCallback() {
            // Reads T from the anonymous subclass's generic superclass, so callers must subclass
            // with a concrete type argument, e.g. new ResultCallback<Response4Java<ShopBean>>(){};
            // a raw subclass makes this cast throw ClassCastException.
            mType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }

        public abstract void onError(Request request, Exception e);

        public abstract void onResponse(T response);
    }
}
