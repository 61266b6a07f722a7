/*
 * Builds login-related POST requests to the login API and turns their JSON replies into result
 * codes or result objects. A login goes from authLogin to authLoginInner, which tries the HTTPS
 * request first and falls back to a second request on port 80 when the first gives no result or no
 * secret. A login that does not succeed is retried once after one second. Each request sends the
 * current account cookie, and the cookie from each reply is copied onto the returned result. Small
 * checks for network, phone format and device maker sit alongside.
 */
package com.daltedex.dialer.base.account;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.daltedex.dialer.base.OSUtil;
import com.daltedex.dialer.base.baseutil.BaseUtil;
import com.daltedex.dialer.base.baseutil.net.HttpClientWrapper;
import com.daltedex.dialer.base.baseutil.net.NativeHttpResponse;
import com.daltedex.dialer.base.stat.StatRecorder;
import com.google.gson.Gson;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class LoginHelper {
    private static final String LOGIN_API_AUTH_VERIFICATION = "/auth/send_verification";
    private static final String LOGIN_API_AUTH_LOGIN = "/auth/login";
    private static final String LOGIN_API_AUTH_LOGOUT = "/auth/logout";
    // 返回码为 2000 则表示成功
    static int requestVerifyCode(String phoneNumber, String type) {
        // The return value is the server's result_code. It is -1 when there is no reply or the
        // body is empty, -2 when the body is not JSON or has no integer result_code, and -3 for
        // any other exception.
        JSONObject message = new JSONObject();
        try {
            message.put("account_name", phoneNumber);
            message.put("account_type", "com.daltedex.auth.phone");
            message.put("type", type);
        } catch (JSONException e) {
            // unreachable
        }

        NativeHttpResponse nativeHttpResponse = new HttpClientWrapper(3).requestMethod(HttpClientWrapper.METHOD_POST)
                .host("api.login.example").port(80)
                .api(LOGIN_API_AUTH_VERIFICATION).cookie(AccountUtil.getCookie())
                .message(String.valueOf(message)).version(1).allowRequestGzip(true)
                .connectTimeOut(20, TimeUnit.SECONDS).readTimeOut(10, TimeUnit.SECONDS).send();
        // A null response is treated like an empty body, so the check below covers both no reply
        // and an empty reply.
        String response = nativeHttpResponse != null ? nativeHttpResponse.body : "";

        if (TextUtils.isEmpty(response)) {
            return -1;
        }

        try {
            Map<String, Object> data = new HashMap<>();
            data.put("event", "verify_code_response");
            data.put("response", response);
            // The raw body is recorded before it is parsed, so it is logged even when the parse
            // then fails with -2.
            StatRecorder.record("path_matrix_destiny", data);

            return new JSONObject(response).getInt("result_code");
        } catch (JSONException e) {
            // 客户端规避，若在此出现crash，记录crash信息
            Map<String, Object> data = new HashMap<>();
            data.put("event", "verify_code_crash_2");
            data.put("crash", e.getMessage());
            StatRecorder.record("path_matrix_destiny", data);
            return -2;
        } catch (Exception e) {
            // 客户端规避，若在此出现crash，记录crash信息
            Map<String, Object> data = new HashMap<>();
            data.put("event", "verify_code_crash_3");
            data.put("crash", e.getMessage());
            StatRecorder.record("path_matrix_destiny", data);
            return -3;
        }
    }

    static VerifyResult authLogin(String phoneNumber, String verifyCode) {
        VerifyResult result = authLoginInner(phoneNumber, verifyCode);
        // Any code other than RESULT_OK_CODE triggers the retry, including the 10000 result from
        // generateErrorVerifyResult. Since each inner call can send two requests, one login can
        // send up to four.
        if (result.getResultCode() != LoginActivity.RESULT_OK_CODE) {
            // 若首次登录校验失败，则再次尝试
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // On interrupt, the flag is set again and the first result is returned with no
                // retry.
                return result;
            }
            result = authLoginInner(phoneNumber, verifyCode);

            Map<String, Object> data = new HashMap<>();
            data.put("event", "authLogin_retry_login");
            data.put("result", result.getResultCode());
            // Only logins that were retried reach this stat, and it carries the code from the
            // second attempt.
            StatRecorder.record("path_matrix_destiny", data);
        }
        return result;
    }

    static LogoutResult authLogout() {
        // Returns null when the body is empty or cannot be parsed.
        NativeHttpResponse nativeHttpResponse = new HttpClientWrapper(1).requestMethod(HttpClientWrapper.METHOD_POST)
                .host("api.login.example").port(80)
                .api(LOGIN_API_AUTH_LOGOUT).cookie(AccountUtil.getCookie())
                .message("").version(1).allowRequestGzip(true)
                .connectTimeOut(20, TimeUnit.SECONDS).readTimeOut(10, TimeUnit.SECONDS).send();
        String response = nativeHttpResponse != null ? nativeHttpResponse.body : "";

        if (TextUtils.isEmpty(response)) {
            return null;
        }

        try {
            LogoutResult result = new Gson().fromJson(response, LogoutResult.class);
            // nativeHttpResponse is non-null here, because a null response leaves the body empty
            // and returns above. The cookie is copied only when the reply has one, whereas the
            // login paths copy it whether or not it is empty.
            if(result != null && !TextUtils.isEmpty(nativeHttpResponse.cookie)) {
                result.setCookie(nativeHttpResponse.cookie);
            }
            return result;
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            return null;
        }
    }

    private static VerifyResult authLoginInner(String phoneNumber, String verifyCode) {
        // This flag is set to 1 only when the fallback request has been used, and it decides
        // whether the fallback-success stat is recorded.
        int encryptTryFlag = 0;

        // 先走 https 流程，失败后再走加密流程
        VerifyResult result = verifyCode(phoneNumber, verifyCode);
        // A parsed reply without a secret also triggers the fallback, even if it carries a failure
        // code.
        if (result == null || TextUtils.isEmpty(result.getSecret())) {
            encryptTryFlag = 1;
            result = encryptVerifyCode(phoneNumber, verifyCode);
            // The fallback stats are skipped when the adapter reports a debug server.
            if (!BaseUtil.getAdapter().isDebugServer()) {
                StatRecorder.record("path_encrypt_login", "encrypt_login_https_failed", true);
            }
        }
        if (result == null) {
            // Returning this result instead of null means authLogin can always read a result code.
            return generateErrorVerifyResult();
        }
        if (result.getResultCode() == LoginActivity.RESULT_OK_CODE && !TextUtils.isEmpty(result.getSecret())
                && encryptTryFlag == 1 && !BaseUtil.getAdapter().isDebugServer()) {
            StatRecorder.record("path_encrypt_login", "encrypt_login_success", true);
        }
        return result;
    }


    /**
     * This sends the same login body as verifyCode, but to port 80 without isHttps. It returns
     * null on an empty body or on any parse error, and parse errors are posted to the crash
     * reporter.
     */
    private static VerifyResult encryptVerifyCode(String phoneNumber, String verifyCode) {
        JSONObject message = new JSONObject();
        try {
            message.put("account_name", phoneNumber);
            message.put("account_type", "com.daltedex.auth.phone");
            message.put("verification", verifyCode);
        } catch (JSONException e) {
            // unreachable
        }
        NativeHttpResponse nativeHttpResponse = new HttpClientWrapper(4).requestMethod(HttpClientWrapper.METHOD_POST)
                .host("api.login.example").port(80)
                .api(LOGIN_API_AUTH_LOGIN).cookie(AccountUtil.getCookie())
                .message(String.valueOf(message)).version(1).allowRequestGzip(true)
                .connectTimeOut(20, TimeUnit.SECONDS).readTimeOut(10, TimeUnit.SECONDS).send();

        String response = nativeHttpResponse != null ? nativeHttpResponse.body : "";
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            VerifyResult result = new Gson().fromJson(response, VerifyResult.class);
            if(result != null) {
                result.setCookie(nativeHttpResponse.cookie);
            }
            return result;
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            return null;
        }
    }


    // 正常流程
    private static VerifyResult verifyCode(String phoneNumber, String verifyCode) {
        JSONObject message = new JSONObject();
        try {
            message.put("account_name", phoneNumber);
            message.put("account_type", "com.daltedex.auth.phone");
            message.put("verification", verifyCode);
        } catch (JSONException e) {
            // unreachable
        }
        NativeHttpResponse nativeHttpResponse = new HttpClientWrapper(3).requestMethod(HttpClientWrapper.METHOD_POST)
                .host("api.login.example").port(443)
                .api(LOGIN_API_AUTH_LOGIN).cookie(AccountUtil.getCookie())
                .message(String.valueOf(message)).version(1).allowRequestGzip(true)
                .isHttps(true)
                .connectTimeOut(20, TimeUnit.SECONDS).readTimeOut(10, TimeUnit.SECONDS).send();
        String response = nativeHttpResponse != null ? nativeHttpResponse.body : "";

        if (TextUtils.isEmpty(response)) {
            // 网络异常时 response 可能为空
            return null;
        }

        // result stays null if Gson returns null for the body. In that case the caller goes to the
        // fallback.
        VerifyResult result = null;
        try {
            result = new Gson().fromJson(response, VerifyResult.class);
            if(result != null) {
                result.setCookie(nativeHttpResponse.cookie);
            }
        } catch (IllegalStateException e) {
            Map<String, Object> data = new HashMap<>();
            data.put("event", "verify_code_exception");
            data.put("crash", e.getMessage());
            StatRecorder.record("path_matrix_destiny", data);
            // The recovery result has no cookie yet, so it is set here from the same response.
            result = specialDealVerifyCodeResponse(response);
            if(result != null) {
                result.setCookie(nativeHttpResponse.cookie);
            } else {
                StatRecorder.recordEvent("path_matrix_destiny", "deal_verify_code_failed");
            }
        } catch (Exception e) {
            // 客户端规避，若在此出现crash，记录crash信息
            Map<String, Object> data = new HashMap<>();
            data.put("event", "verify_code_2_exception");
            data.put("crash", e.getMessage());
            StatRecorder.record("path_matrix_destiny", data);
            result = specialDealVerifyCodeResponse(response);
            if(result != null) {
                result.setCookie(nativeHttpResponse.cookie);
            } else {
                StatRecorder.recordEvent("path_matrix_destiny", "deal_verify_code_failed");
            }
        }
        return result;
    }

    private static VerifyResult specialDealVerifyCodeResponse(String response) {
        //修复解析response
        VerifyResult result = null;
        try {
            // In the manual parse, only result_code is required, because getInt throws when it is
            // missing. The other fields fall back to "" through optString, and the secret is taken
            // from the "result" key.
            JSONObject jsonObject = new JSONObject(response);
            result = new VerifyResult();
            result.setAccessToken(jsonObject.optString("access_token"));
            result.setErrMsg(jsonObject.optString("err_msg"));
            result.setResultCode(jsonObject.getInt("result_code"));
            result.setSecret(jsonObject.optString("result"));
            result.setTicket(jsonObject.optString("ticket"));
            StatRecorder.recordEvent("path_matrix_destiny", "deal_verify_code_json_suc");
            return result;
        }catch (Exception e){
            try {
                // 去掉首尾字符后再解析
                String specialResult = response.substring(1, response.length() - 1);
                result = new Gson().fromJson(specialResult,
                        VerifyResult.class);
                StatRecorder.recordEvent("path_matrix_destiny", "deal_verify_code_gson_suc");
                return result;
            }catch (Exception ee){
                return null;
            }
        }
    }


    /**
     * The result has only its code set, so its secret and token are left at their defaults.
     */
    private static VerifyResult generateErrorVerifyResult() {
        VerifyResult result = new VerifyResult();
        result.setResultCode(10000);
        return result;
    }

    static boolean isChineseMobile(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        // The pattern allows an optional "+86", then "1", then a digit from 3 to 9, then nine more
        // digits, so there are eleven digits in all. matches() needs the whole string to fit,
        // which means spaces, dashes or other prefixes cause a rejection.
        String regex = "^((\\+86)?(1[3-9]))\\d{9}$";
        return phoneNumber.matches(regex);
    }

    static boolean isNetworkAvailable() {
        return getAvailableNetwork() != null;
    }

    static NetworkInfo getAvailableNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) BaseUtil.getAppContext().getSystemService
                    (Context.CONNECTIVITY_SERVICE);
            // A network that is active but not available counts as no network.
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                return networkInfo;
            } else {
                return null;
            }
        } catch (RuntimeException e) {
            // In debug mode, lookup failures are rethrown so they show up. In release they are
            // reported as no network.
            if (BaseUtil.isDebugMode()) {
                throw e;
            } else {
                return null;
            }
        } catch (Exception e) {
            if (BaseUtil.isDebugMode()) {
                throw e;
            } else {
                return null;
            }
        }
    }

    static boolean isMiui() {
        return OSUtil.isMiui();
    }

    static boolean isMiuiV9(){
        // The version name must equal "V9" apart from case, so a longer name such as "V9.5" does
        // not match.
        return isMiui() && "V9".equalsIgnoreCase(OSUtil.getMiuiVersionName());
    }

    static boolean isOppoJudgeByManufacturer(){
        // This compares the manufacturer string apart from case, so it only matches when the whole
        // string equals "oppo".
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
