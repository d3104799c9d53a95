// Stand-in for Fast Android Networking's ANRequest and its builders: a blocking request handed on
// to OkHttp; the body is returned as a string or JSON object, or written to a file for a download.
package com.androidnetworking.common;

import com.androidnetworking.AndroidNetworking;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Each execute method runs the OkHttp call on the calling thread, and any failure gives a response
 * built only from a null result, where the library's failed response carries an ANError describing
 * what went wrong.
 */
public class ANRequest {
    private final Builder builder;
    private final File downloadFile;

    private ANRequest(Builder builder) {
        this.builder = builder;
        downloadFile = builder.fileName != null ? new File(builder.dirPath, builder.fileName) : null;
    }

    private Response call() throws IOException {
        RequestBody body = builder.body == null && "GET".equals(builder.method) ? null
                : RequestBody.create(null, builder.body != null ? builder.body : new byte[0]);
        Request request = new Request.Builder().url(builder.url).headers(builder.headers.build())
                .method(builder.method, body).build();
        OkHttpClient client = builder.client != null ? builder.client : AndroidNetworking.getDefaultClient();
        return client.newCall(request).execute();
    }

    public ANResponse<String> executeForString() {
        try (Response response = call()) {
            return new ANResponse<>(response.isSuccessful() ? response.body().string() : null);
        } catch (Exception e) {
            return new ANResponse<>(null);
        }
    }

    public ANResponse<JSONObject> executeForJSONObject() {
        ANResponse<String> text = executeForString();
        try {
            return new ANResponse<>(text.isSuccess() ? new JSONObject(text.getResult()) : null);
        } catch (Exception e) {
            return new ANResponse<>(null);
        }
    }

    /** Writes a 2xx body to dirPath/fileName; the result is that file's path. */
    public ANResponse<String> executeForDownload() {
        try (Response response = call()) {
            if (!response.isSuccessful())
                return new ANResponse<>(null);
            File dir = downloadFile.getParentFile();
            if (dir != null)
                dir.mkdirs();
            try (BufferedSink sink = Okio.buffer(Okio.sink(downloadFile))) {
                sink.writeAll(response.body().source());
            }
            return new ANResponse<>(downloadFile.getAbsolutePath());
        } catch (Exception e) {
            downloadFile.delete();
            return new ANResponse<>(null);
        }
    }

    public static class Builder {
        private final String method;
        private final String url;
        private final Headers.Builder headers = new Headers.Builder();
        private byte[] body;
        private OkHttpClient client;
        private final String dirPath;
        private final String fileName;

        /** dirPath and fileName are null except for a download. */
        public Builder(String method, String url, String dirPath, String fileName) {
            this.method = method;
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public Builder addHeaders(String name, String value) {
            headers.add(name, value);
            return this;
        }

        public Builder addByteBody(byte[] bytes) {
            body = bytes;
            return this;
        }

        /**
         * The priority is ignored in this stub, whereas the library uses it to order requests in
         * its queue.
         */
        public Builder setPriority(Priority priority) {
            return this;
        }

        public Builder setOkHttpClient(OkHttpClient okHttpClient) {
            client = okHttpClient;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
