// Stand-in for Fast Android Networking's AndroidNetworking: the entry point that starts GET, POST and
// download requests; OkHttp does the HTTP.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
    private static OkHttpClient defaultClient;

    public static synchronized void initialize(Context context) {
        if (defaultClient == null)
            defaultClient = new OkHttpClient();
    }

    /** The client used by requests that set none; made on first use if initialize was not called. */
    public static synchronized OkHttpClient getDefaultClient() {
        initialize(null);
        return defaultClient;
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder("GET", url, null, null);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder("POST", url, null, null);
    }

    public static ANRequest.Builder download(String url, String dirPath, String fileName) {
        return new ANRequest.Builder("GET", url, dirPath, fileName);
    }
}
