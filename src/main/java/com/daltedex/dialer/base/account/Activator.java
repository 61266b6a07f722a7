/*
 * Posts a force flag to the activation endpoint with the stored cookie, adopts any Set-Cookie the
 * server returns through AccountManager.setCookie, and saves a non-empty user_identifier from the
 * JSON body to the prefs.
 */
package com.daltedex.dialer.base.account;

import android.text.TextUtils;

import com.daltedex.base.tplog.TLog;
import com.daltedex.dialer.base.baseutil.net.HttpClientWrapper;
import com.daltedex.dialer.base.baseutil.net.NativeHttpResponse;
import com.daltedex.dialer.base.pref.PrefEssentialUtil;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Activates the app on the login server, which hands out a fresh cookie. */
public class Activator {
    private static final String TAG = "NEW_LOGIN Activator";
    private static final String ACTIVATE_API = "/auth/activate";

    /** @return whether a valid auth_token cookie came back */
    public static boolean activate(boolean force) {
        JSONObject message = new JSONObject();
        try {
            message.put("force", force);
        } catch (JSONException e) {
            // unreachable
        }
        // Up to three attempts; 20 s and 10 s become 20000 and 10000 ms timeouts, and version 1 is
        // sent as the Api-Version header.
        NativeHttpResponse response = new HttpClientWrapper(3).requestMethod(HttpClientWrapper.METHOD_POST)
                .host("api.login.example").port(80)
                .api(ACTIVATE_API).cookie(AccountUtil.getCookie())
                .message(String.valueOf(message)).version(1).allowRequestGzip(true)
                .connectTimeOut(20, TimeUnit.SECONDS).readTimeOut(10, TimeUnit.SECONDS).send();
        // Null means every attempt threw an IOException, so the stored cookie stays untouched.
        if (response == null) {
            return false;
        }
        if (!TextUtils.isEmpty(response.cookie)) {
            AccountManager.getInst().setCookie(response.cookie);
        }
        try {
            String userIdentifier = new JSONObject(response.body).optString("user_identifier");
            if (!TextUtils.isEmpty(userIdentifier)) {
                PrefEssentialUtil.setKey("user_identifier", userIdentifier);
            }
        } catch (JSONException e) {
            TLog.i(TAG, "bad activation answer: %s", response.body);
        }
        // Success depends only on this response's Set-Cookie, so a reply without one reports false
        // even when the stored cookie already holds a token.
        return !TextUtils.isEmpty(AccountUtil.parseAuthTokenFromCookie(response.cookie));
    }
}
