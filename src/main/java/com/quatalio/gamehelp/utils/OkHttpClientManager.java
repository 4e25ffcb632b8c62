/*
 * Wraps a single shared OkHttp client for GET, form POST and file download. Async requests are
 * tagged with the outermost class name of their callback, so cancel(className) stops every request
 * started from that class. Responses run on an OkHttp worker thread; bodies are parsed there,
 * either passed through as a String or parsed by Gson into the callback's generic type, and the
 * outcome is posted to the main looper. A request that has been cancelled never reaches its
 * callback.
 */
package com.quatalio.gamehelp.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * OkHttp 网络请求管理。回调都在主线程执行；请求以回调所在的最外层类名为tag，
 * cancel(类名)后该类的请求不再回调。
 */
public class OkHttpClientManager {

    private static OkHttpClientManager mInstance;
    /**
     * Client set up in the constructor through FlavorUtils; shared by every request.
     */
    private OkHttpClient mOkHttpClient;
    /**
     * Handler bound to the main looper, so every callback runs on the UI thread.
     */
    private Handler mDelivery;
    private Gson mGson;

    private OkHttpClientManager() {
        mOkHttpClient = FlavorUtils.ProcessOkHttpClient(new OkHttpClient());
        mDelivery = new Handler(Looper.getMainLooper());
        mGson = new Gson();
    }

    /**
     * Created on first use; synchronized so concurrent first calls still build only one instance.
     */
    public static synchronized OkHttpClientManager getInstance() {
        if (mInstance == null) {
            mInstance = new OkHttpClientManager();
        }
        return mInstance;
    }

    /**
     * 同步GET，在子线程中调用，返回响应内容
     */
    public static String getAsyn(String url) throws IOException {
        // This overload blocks the calling thread with execute(), so it must not be called on the
        // main thread.
        Request request = new Request.Builder().url(url).build();
        Response response = getInstance().mOkHttpClient.newCall(request).execute();
        // The body is returned whatever the HTTP status, so an error page comes back as an
        // ordinary string.
        return response.body().string();
    }

    /**
     * 异步GET
     */
    public static <T> void getAsyn(String url, ResultCallback<T> callback) {
        // Tagging with the callback's outer class name is what lets cancel(className) find this
        // request.
        Request request = new Request.Builder().url(url).tag(getTag(callback)).build();
        getInstance().deliverResult(callback, request);
    }

    /**
     * 异步POST表单
     */
    public static <T> void postAsyn(String url, ResultCallback<T> callback, Map<String, String> params) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        // A null map sends an empty form body.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder().url(url).post(builder.build()).tag(getTag(callback)).build();
        getInstance().deliverResult(callback, request);
    }

    /**
     * 异步下载文件，保存为 destFileDir/URL最后一段，成功时回调文件的绝对路径
     */
    public static void downloadAsyn(final String url, final String destFileDir, final ResultCallback<String> callback) {
        final Request request = new Request.Builder().url(url).tag(getTag(callback)).build();
        final OkHttpClientManager manager = getInstance();
        final Call call = manager.mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                manager.sendFailedCallback(call, request, e, callback);
            }

            @Override
            public void onResponse(Response response) {
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response.code());
                    }
                    File dir = new File(destFileDir);
                    if (!dir.exists()) {
                        // Creates any missing parent directories; the return value of mkdirs is
                        // ignored, and a failure surfaces later as an IOException.
                        dir.mkdirs();
                    }
                    // For a path such as "/dl/game.apk" the file is saved as destFileDir/game.apk;
                    // an existing file with that name is overwritten.
                    File file = new File(dir, getFileName(request));
                    fos = new FileOutputStream(file);
                    byte[] buf = new byte[2048];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    // The absolute path is the success value, which is why this method takes a
                    // ResultCallback<String>.
                    manager.sendSuccessCallback(call, file.getAbsolutePath(), callback);
                } catch (IOException e) {
                    manager.sendFailedCallback(call, response.request(), e, callback);
                } finally {
                    try {
                        if (is != null) is.close();
                        // Errors while closing are ignored, because the callback has already been
                        // sent.
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * 取消tag(类名)下的所有请求
     */
    public static void cancel(Object tag) {
        // OkHttp cancels every queued or running call whose tag equals this object, here the
        // class-name string from getTag.
        getInstance().mOkHttpClient.cancel(tag);
    }

    /** 回调所在的最外层类名 */
    private static String getTag(ResultCallback<?> callback) {
        // Walks outward from the callback's class. For an anonymous callback
        // com.a.MyGiftFragment$1, the enclosing class is com.a.MyGiftFragment, which has no
        // enclosing class, so that name becomes the tag.
        Class<?> c = callback.getClass();
        while (c.getEnclosingClass() != null) {
            c = c.getEnclosingClass();
        }
        return c.getName();
    }

    private static String getFileName(Request request) {
        String path = request.httpUrl().encodedPath();
        int separatorIndex = path.lastIndexOf("/");
        // For the path "/files/a.zip", lastIndexOf gives 6 and the result is "a.zip"; a path
        // ending in "/" gives an empty name.
        return (separatorIndex < 0) ? path : path.substring(separatorIndex + 1);
    }

    private <T> void deliverResult(final ResultCallback<T> callback, Request request) {
        final Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                sendFailedCallback(call, request, e, callback);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // The body is read before the status check so that it is consumed and closed
                    // on error responses as well.
                    String string = response.body().string();
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response.code());
                    }
                    // String callbacks get the raw body; every other type goes through Gson, using
                    // the type captured when the callback was constructed.
                    if (callback.mType == String.class) {
                        sendSuccessCallback(call, string, callback);
                    } else {
                        // 空内容或"null"时Gson返回null
                        Object o = mGson.fromJson(string, callback.mType);
                        sendSuccessCallback(call, o, callback);
                    }
                } catch (Exception e) {
                    sendFailedCallback(call, response.request(), e, callback);
                }
            }
        });
    }

    private void sendFailedCallback(final Call call, final Request request, final Exception e, final ResultCallback callback) {
        // Cancellation is checked before posting and again inside run, because cancel may be
        // called between the post and the moment the main thread runs it.
        if (call.isCanceled()) {
            return;
        }
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (!call.isCanceled()) {
                    callback.onError(request, e);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void sendSuccessCallback(final Call call, final Object object, final ResultCallback callback) {
        if (call.isCanceled()) {
            return;
        }
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (!call.isCanceled()) {
                    callback.onResponse(object);
                }
            }
        });
    }

    /**
     * Callbacks must be anonymous or named subclasses with a concrete type argument; the type is
     * read from the subclass's generic superclass.
     */
    public static abstract class ResultCallback<T> {
        Type mType;

        public ResultCallback() {
            // Captures T when the callback is constructed: new ResultCallback<String>(){} stores
            // String.class, and deliverResult compares against that.
            mType = getSuperclassTypeParameter(getClass());
        }

        static Type getSuperclassTypeParameter(Class<?> subclass) {
            Type superclass = subclass.getGenericSuperclass();
            // A subclass that extends the raw ResultCallback has no type argument to read and
            // fails here, at construction.
            if (superclass instanceof Class) {
                throw new RuntimeException("Missing type parameter.");
            }
            ParameterizedType parameterized = (ParameterizedType) superclass;
            // Canonicalizing gives Gson a serializable Type that it compares by value.
            return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
        }

        public abstract void onError(Request request, Exception e);

        public abstract void onResponse(T response);
    }
}
