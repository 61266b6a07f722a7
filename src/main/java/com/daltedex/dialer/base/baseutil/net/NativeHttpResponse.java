package com.daltedex.dialer.base.baseutil.net;

public class NativeHttpResponse {
    public final String body;
    /** The response's Set-Cookie header, or null. */
    public final String cookie;

    NativeHttpResponse(String body, String cookie) {
        this.body = body;
        this.cookie = cookie;
    }
}
