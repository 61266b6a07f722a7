/*
 * Holds a logout answer: Gson fills result_code from the body, and the transient cookie is set
 * separately from the header.
 */
package com.daltedex.dialer.base.account;

import com.google.gson.annotations.SerializedName;

public class LogoutResult {
    @SerializedName("result_code")
    private int resultCode;
    /** From the response's Set-Cookie header. */
    private transient String cookie;

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }
}
