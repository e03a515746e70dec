/*
 * Posts push-token registrations to a remote service over OkHttp and reports an integer outcome to
 * the callback given at construction. Both methods build a form body from the shared field-name
 * constants, send it asynchronously and return at once; the result reaches the callback later on
 * an OkHttp background thread. subscribeToken reports 1 on any response, while subscribeUser
 * reports the server's parsed success value or 0.
 */
package com.norvavik.dalratix.api;

import com.norvavik.dalratix.model.GmResponse;
import com.norvavik.utils.Log;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class GmClient {

    /**
     * Form field names sent to the server; both methods share TOKEN, VERSION and APP, and only
     * subscribeUser adds LOGIN.
     */
    private static final String VERSION = "version";
    private static final String APP = "app";
    private static final String LOGIN = "login";
    private static final String TOKEN = "token";

    private static final String URI_BASE = "https://api.sample-app.example";
    private static final String URI_USER = URI_BASE + "/user";
    private static final String URI_TOKEN = URI_BASE + "/token";

    public interface OnRequestCallback {
        void onRequestSuccess(int success);
    }

    private OkHttpClient mHttpClient = new OkHttpClient();
    private OnRequestCallback mOnRequestCallback;

    /**
     * The listener must be non-null, since the response paths call it without a check.
     */
    public GmClient(OnRequestCallback onRequestCallback) {
        mOnRequestCallback = onRequestCallback;
    }

    public void subscribeToken(String gcmToken, String version, String app) {
        try {
            RequestBody formBody = new FormEncodingBuilder()
                    .add(TOKEN, gcmToken)
                    .add(VERSION, version)
                    .add(APP, app)
                    .build();

            Request request = new Request.Builder()
                    .url(URI_TOKEN)
                    .post(formBody)
                    .build();

            mHttpClient.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Request request, IOException e) {
                    Log.d("-- onFailure: ", request);
                }

                @Override public void onResponse(Response response) throws IOException {
                    Log.d("-- onResponse: ", response);
                    // Reports 1 whenever a response arrives, even one with an error status, since
                    // isSuccessful is not checked here.
                    mOnRequestCallback.onRequestSuccess(1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void subscribeUser(String gcmToken, String userName, String version, String app) {
        try {
            RequestBody formBody = new FormEncodingBuilder()
                    .add(TOKEN, gcmToken)
                    .add(VERSION, version)
                    .add(APP, app)
                    .add(LOGIN, userName)
                    .build();

            Request request = new Request.Builder()
                    .url(URI_USER)
                    .post(formBody)
                    .build();

            mHttpClient.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Request request, IOException e) {
                    Log.d("-- onFailure: ", request);
                    // A network failure reports 0, so the caller hears back in this case too.
                    mOnRequestCallback.onRequestSuccess(0);
                }

                @Override public void onResponse(Response response) throws IOException {
                    Log.d("-- onResponse: ", response);
                    // Starts at 0, so a non-2xx status, an unreadable body or JSON without the
                    // field all end up reporting 0; for example, a 500 skips the parse and reports
                    // 0.
                    int success = 0;
                    try {
                        if (response.isSuccessful()) {
                            String json = response.body().string();
                            GmResponse gmResponse = GsonUtils.fromJson(json, GmResponse.class);
                            success = gmResponse.getSuccess();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sits outside the try, so the callback runs once per response whatever the
                    // parse did.
                    mOnRequestCallback.onRequestSuccess(success);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
