/*
 * Builds the form and multipart POST requests for the cloud's device endpoints and sends them all
 * through one shared OkHttp client. The static methods fill a FormBody and put the token in the
 * query string where an endpoint needs one. Each request goes with its ApiAction to enqueue.
 * enqueue turns the OkHttp result into exactly one listener call: onResponse with the body text
 * and the args map, or onFailure with an HttpException.
 */
package com.welrarex.middleware.net;

import com.welrarex.middleware.ApiAction;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The calls to the vendor cloud. All of them are asynchronous: the answer goes to the listener on
 * an OkHttp thread, onResponse with the body for a 2xx answer, onFailure otherwise. The listener
 * may be null.
 */
public class HttpSender {

    /**
     * Each endpoint name is appended to this base, which ends with a slash.
     */
    private static final String BASE = "https://api.vendor.example/service/index.php/api/sb_app/";

    /**
     * Created when the class loads, so the static request methods need no setup call first.
     */
    private static final HttpSender instance = new HttpSender();

    /**
     * All calls share this one client and therefore its connection and thread pools.
     */
    private final OkHttpClient client = new OkHttpClient();

    private HttpSender() {
    }

    public static HttpSender getInstance() {
        return instance;
    }

    /**
     * The caller picks the ApiAction the answer carries. Activate, record and upload fix theirs.
     */
    public static void requestToken(String sn, ApiAction action, ResponseListener<?> listener) {
        FormBody.Builder form = new FormBody.Builder();
        add(form, "sn", sn);
        // The token endpoint is the only form call that takes no token in the URL.
        instance.post(BASE + "token", form.build(), listener, action, null);
    }

    public static void requestActivate(String token, String sn, String code, String store, String tel,
                                       String person, ResponseListener<?> listener) {
        FormBody.Builder form = new FormBody.Builder();
        add(form, "sn", sn);
        add(form, "code", code);
        add(form, "store", store);
        add(form, "tel", tel);
        add(form, "person", person);
        // The token goes in the query string; the device and store fields go in the form body.
        instance.post(BASE + "activate?token=" + token, form.build(), listener, ApiAction.ACTIVATE, null);
    }

    /**
     * Like requestToken, the ApiAction comes from the caller, so the same call can serve different
     * listeners.
     */
    public static void requestDeviceInfo(String token, String sn, String version, String vid, String pid,
                                         ApiAction action, ResponseListener<?> listener) {
        FormBody.Builder form = new FormBody.Builder();
        add(form, "sn", sn);
        add(form, "version", version);
        add(form, "vid", vid);
        add(form, "pid", pid);
        instance.post(BASE + "device?token=" + token, form.build(), listener, action, null);
    }

    /**
     * The three counts are sent as decimal text. data and extra pass through as given, for example
     * a RecordInfo start time and its counts JSON, and are sent empty when null.
     */
    public static void uploadRecord(String token, String id, String sn, int featureCount, int trc, int tsrc,
                                    String data, String extra, ResponseListener<?> listener) {
        FormBody.Builder form = new FormBody.Builder();
        add(form, "id", id);
        add(form, "sn", sn);
        add(form, "count", String.valueOf(featureCount));
        add(form, "trc", String.valueOf(trc));
        add(form, "tsrc", String.valueOf(tsrc));
        add(form, "data", data);
        add(form, "extra", extra);
        instance.post(BASE + "record?token=" + token, form.build(), listener, ApiAction.RECORD, null);
    }

    /**
     * No listener, so the answer and any failure of this upload are dropped.
     */
    public static void upload(String sku, String serial, String path, boolean flag) {
        upload(sku, serial, path, flag, null);
    }

    /**
     * Uploads a picture as multipart/form-data: sku, sn, flag ("1"/"0") and the file.
     */
    public static void upload(String sku, String serial, String path, boolean flag, ResponseListener<?> listener) {
        File file = new File(path);
        // RequestBody.create with a File streams the file when OkHttp writes the request, not
        // while the body is built.
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("sku", sku)
                .addFormDataPart("sn", serial)
                .addFormDataPart("flag", flag ? "1" : "0")
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        instance.post(BASE + "upload", body, listener, ApiAction.UPLOAD, null);
    }

    /**
     * A plain GET that carries no args, so the listener's extra is null.
     */
    public void request(String url, ResponseListener<?> listener, ApiAction action) {
        enqueue(new Request.Builder().url(url).get().build(), listener, action, null);
    }

    /**
     * @param args handed back unchanged to the listener as extra
     */
    public void post(String url, RequestBody body, ResponseListener<?> listener, ApiAction action,
                     Map<String, String> args) {
        // The args map is not sent; enqueue only hands it back to the listener as extra.
        enqueue(new Request.Builder().url(url).post(body).build(), listener, action, args);
    }

    // FormBody refuses null values; a missing value is sent empty.
    private static void add(FormBody.Builder form, String name, String value) {
        form.add(name, value == null ? "" : value);
    }

    private void enqueue(Request request, final ResponseListener<?> listener, final ApiAction action,
                         final Map<String, String> extra) {
        // Kept so that failures can report which URL they belong to.
        final String url = request.url().toString();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    // String.valueOf turns a null exception message into the text "null".
                    listener.onFailure(url, action, new HttpException(String.valueOf(e.getMessage()), e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try (Response r = response) {
                    // A non-2xx answer reaches only onFailure, with a message such as "HTTP 404",
                    // and never onResponse.
                    if (!r.isSuccessful()) {
                        if (listener != null) {
                            listener.onFailure(url, action, new HttpException("HTTP " + r.code()));
                        }
                        return;
                    }
                    // The whole body is read inside the try, so the response is closed before the
                    // listener runs.
                    body = r.body().string();
                } catch (IOException e) {
                    // An error while reading the body is reported the same way as a connection
                    // failure.
                    onFailure(call, e);
                    return;
                }
                if (listener != null) {
                    listener.onResponse(body, action, extra);
                }
            }
        });
    }
}
