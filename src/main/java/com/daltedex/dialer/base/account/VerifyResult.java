/*
 * Holds the answer to a code verification: Gson fills the annotated fields from the JSON body, and
 * the transient cookie, which Gson skips, is set separately from the Set-Cookie header.
 */
package com.daltedex.dialer.base.account;

import com.google.gson.annotations.SerializedName;

public class VerifyResult {
    @SerializedName("result_code")
    private int resultCode;
    /**
     * Shown to the user as is when a login fails and this value is non-empty.
     */
    @SerializedName("err_msg")
    private String errMsg;
    /**
     * Read from the JSON key result; LoginActivity treats an empty value as a failed login even
     * with code 2000.
     */
    @SerializedName("result")
    private String secret;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("ticket")
    private String ticket;
    @SerializedName("user_id")
    private String userId;
    /** From the response's Set-Cookie header. */
    private transient String cookie;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getUserId() {
        return userId;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }
}
