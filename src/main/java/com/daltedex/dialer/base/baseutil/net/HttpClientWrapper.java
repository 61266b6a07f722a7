/*
 * Builds one HTTP request through chained setters and performs it in send, which retries sendOnce
 * up to the attempt count whenever an IOException is thrown. Each try opens a fresh
 * HttpURLConnection, sets timeouts, Api-Version and cookie headers, writes an optionally gzipped
 * UTF-8 body for POST, reads the body from the normal or error stream and returns it with the
 * Set-Cookie header. Any status code counts as a response, so only I/O failures are retried.
 */
package com.daltedex.dialer.base.baseutil.net;

import android.text.TextUtils;

import com.daltedex.base.tplog.TLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/** One HTTP request, set up step by step and made by {@link #send()}. */
public class HttpClientWrapper {
    private static final String TAG = "HttpClientWrapper";
    public static final int METHOD_POST = 1;

    private final int mAttempts;
    private boolean mPost;
    private boolean mHttps;
    private String mHost;
    /**
     * -1 makes URL use the scheme's default port, 80 for http and 443 for https.
     */
    private int mPort = -1;
    private String mApi = "/";
    private String mCookie;
    private String mMessage;
    private int mVersion;
    private boolean mGzip;
    /**
     * Both timeouts stay 0 unless set, and HttpURLConnection treats 0 as no timeout.
     */
    private long mConnectTimeoutMs;
    private long mReadTimeoutMs;

    /** @param attempts how many times {@link #send()} tries while no response comes */
    public HttpClientWrapper(int attempts) {
        mAttempts = attempts;
    }

    public HttpClientWrapper requestMethod(int method) {
        // Any method value other than METHOD_POST selects GET.
        mPost = method == METHOD_POST;
        return this;
    }

    public HttpClientWrapper isHttps(boolean https) {
        mHttps = https;
        return this;
    }

    public HttpClientWrapper host(String host) {
        mHost = host;
        return this;
    }

    public HttpClientWrapper port(int port) {
        mPort = port;
        return this;
    }

    public HttpClientWrapper api(String api) {
        mApi = api;
        return this;
    }

    public HttpClientWrapper cookie(String cookie) {
        mCookie = cookie;
        return this;
    }

    public HttpClientWrapper message(String message) {
        mMessage = message;
        return this;
    }

    public HttpClientWrapper version(int version) {
        mVersion = version;
        return this;
    }

    public HttpClientWrapper allowRequestGzip(boolean gzip) {
        mGzip = gzip;
        return this;
    }

    public HttpClientWrapper connectTimeOut(long time, TimeUnit unit) {
        mConnectTimeoutMs = unit.toMillis(time);
        return this;
    }

    public HttpClientWrapper readTimeOut(long time, TimeUnit unit) {
        mReadTimeoutMs = unit.toMillis(time);
        return this;
    }

    /** @return the response, or null when none came in any attempt */
    public NativeHttpResponse send() {
        // With 3 attempts the loop tries at most three times and logs attempts 1 to 3; with 0 or
        // less it returns null without trying.
        for (int i = 0; i < mAttempts; i++) {
            try {
                // Returns at the first try that completes, whatever its status code.
                return sendOnce();
            } catch (IOException e) {
                TLog.i(TAG, "%s%s attempt %d failed: %s", mHost, mApi, i + 1, e);
            }
        }
        return null;
    }

    private NativeHttpResponse sendOnce() throws IOException {
        URL url = new URL(mHttps ? "https" : "http", mHost, mPort, mApi);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout((int) mConnectTimeoutMs);
            connection.setReadTimeout((int) mReadTimeoutMs);
            connection.setRequestMethod(mPost ? "POST" : "GET");
            connection.setRequestProperty("Api-Version", String.valueOf(mVersion));
            // An empty or null cookie sends no Cookie header at all.
            if (!TextUtils.isEmpty(mCookie)) {
                connection.setRequestProperty("Cookie", mCookie);
            }
            if (mPost) {
                // A null message posts an empty body, which is still gzipped when gzip is on.
                byte[] body = mMessage == null ? new byte[0] : mMessage.getBytes(StandardCharsets.UTF_8);
                if (mGzip) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    // Closing the gzip stream writes its trailer, so the bytes are read only after
                    // this block.
                    try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                        gzip.write(body);
                    }
                    body = zipped.toByteArray();
                    connection.setRequestProperty("Content-Encoding", "gzip");
                }
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // Status 400 and above provide their body through the error stream, which can be null;
            // that case gives an empty body.
            InputStream in = connection.getResponseCode() >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : readAll(in);
            return new NativeHttpResponse(body, connection.getHeaderField("Set-Cookie"));
        } finally {
            // Runs even when reading throws, so a failed attempt releases its connection before
            // the next.
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
