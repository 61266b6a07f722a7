/*
 * Static helpers over the account singleton and the preference store. Most getters forward to
 * AccountManager.getInst(), while the user id and user identifier are read straight from
 * preferences. login either shows a toast with the current phone or opens LoginActivity, and
 * logout records a stat event and then runs LogoutTask. The debug checks compare the singleton's
 * token and secret with the copies in preferences and throw when they differ, and validateCookie
 * starts reactivation when the stored cookie is missing or malformed.
 */
package com.daltedex.dialer.base.account;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.daltedex.base.tplog.TLog;
import com.daltedex.dialer.base.baseutil.BaseUtil;
import com.daltedex.dialer.base.pref.PrefEssentialUtil;
import com.daltedex.dialer.base.stat.StatRecorder;
import com.daltedex.dialer.base.ui.ToastUtil;

import java.util.HashMap;

public class AccountUtil {
    private static final String TAG = "NEW_LOGIN AccountUtil";

    public static String getAuthToken() {
        return AccountManager.getInst().getToken();
    }

    public static String getCookie() {
        return AccountManager.getInst().getCookie();
    }

    public static String getUserId() {
        return PrefEssentialUtil.getKeyString("account_user_id", "");
    }

    public static boolean isLogged() {
        return AccountManager.getInst().isLogin();
    }

    public static String getSecret() {
        return AccountManager.getInst().getSecret();
    }

    public static String getLoginNormalizePhone() {
        return AccountManager.getInst().getLoginNormalizePhone();
    }

    public static String getUserIdentifier() {
        return PrefEssentialUtil.getKeyString("user_identifier", "");
    }

    /**
     * 通过 cookie 解析出 token
     *
     * @param cookie 格式如 auth_token=xxx;Path=/
     * @return token
     */
    public static String parseAuthTokenFromCookie(String cookie) {
        if(TextUtils.isEmpty(cookie)) {
            return "";
        }

        // The first "auth_token=" anywhere in the string is used, and the value runs up to the
        // next ';' or to the end. For example, "auth_token=abc;Path=/" gives start 11 and end 14,
        // so the result is "abc". "auth_token=abc" with no ';' also gives "abc", and
        // "auth_token=;" gives "".
        String keyHeader = "auth_token=";
        int start = cookie.indexOf(keyHeader);

        if(start < 0) {
            // 未找到 cookie 中的 token
            return "";
        }
        start += keyHeader.length();

        int end = cookie.indexOf(";", start);
        if(end < 0) {
            end = cookie.length();
        }
        return cookie.substring(start, end);
    }

    public static void registerListener(IAccountListener listener) {
        AccountManager.getInst().registerListener(listener);
    }

    public static void unregisterListener(IAccountListener listener) {
        AccountManager.getInst().unregisterListener(listener);
    }

    public static void login(Context context, String loginFrom) {
        login(context, loginFrom, LoginActivity.TITLE_TYPE_DEFAULT);
    }

    public static void login(Context context, String loginFrom, int jumpFrom) {
        // When already logged in, no activity is started and the toast shows the normalized login
        // phone instead.
        if (isLogged()) {
            ToastUtil.showMessage(context, "您已经处于登录状态，号码: " + getLoginNormalizePhone(), Toast.LENGTH_LONG);
            return;
        }
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("login_from", loginFrom);
        // jumpFrom is sent as the title type extra, and the two-argument overload fills it with
        // TITLE_TYPE_DEFAULT.
        intent.putExtra("login_title_type", jumpFrom);
        // This flag is needed because the context may not be an Activity, for example the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void logout(Context context, boolean isKickOff) {
        // 我的页面退出登录需要统计登录退出的手机号码
        HashMap<String, Object> map = new HashMap<>();
        // The stat is recorded before LogoutTask is created, so the phone number comes from
        // preferences as they were before the logout runs.
        map.put("center_logout_number", PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", ""));
        map.put("is_kickoff", isKickOff);
        StatRecorder.record("path_personal_center", map);

        // 执行退出登录
        new LogoutTask(context, isKickOff).execute();
    }

    public static void outputToken() {
        String tokenFromAccount = getAuthToken();
        String tokenFromPref = AccountUtil.parseAuthTokenFromCookie(PrefEssentialUtil.getKeyString("seattle_tp_cookie", ""));
        // Both tokens are read in every build, but only debug mode throws on a mismatch. Release
        // builds return quietly.
        if (BaseUtil.isDebugMode() && !TextUtils.equals(tokenFromAccount, tokenFromPref)) {
            TLog.i(TAG, "CRASH !!!!!!!!!!!!!!!!!!!!!!!!");
            throw new IllegalStateException(String.format("AccountManager token unequal, %s %s",
                    tokenFromAccount, tokenFromPref));
        }
    }

    public static void outputSecret() {
        String secretFromAccount = getSecret();
        String secretFromPref = PrefEssentialUtil.getKeyString("seattle_tp_secret", "");
        // This is the same debug-only consistency check as outputToken, applied to the secret.
        if (BaseUtil.isDebugMode() && !TextUtils.equals(secretFromAccount, secretFromPref)) {
            TLog.i(TAG, "CRASH !!!!!!!!!!!!!!!!!!!!!!!!");
            throw new IllegalStateException(String.format("AccountManager secret unequal, %s %s",
                    secretFromAccount, secretFromPref));
        }
    }

    /**
     * This times 100 token reads from the singleton against 100 cookie parses from preferences and
     * logs each total in milliseconds. It has no other effect.
     */
    public static void testPerformance() {
        { // 数据缓存性能
            long startAccount = System.currentTimeMillis();
            final int LOOP = 100;
            for (int i = 0; i < LOOP; ++i) {
                getAuthToken();
            }
            TLog.i(TAG, "tokenFromAccount cost: %s", System.currentTimeMillis() - startAccount);
            long startPref = System.currentTimeMillis();
            for (int i = 0; i < LOOP; ++i) {
                parseAuthTokenFromCookie(PrefEssentialUtil.getKeyString("seattle_tp_cookie", ""));
            }
            TLog.i(TAG, "tokenFromPref    cost: %s", System.currentTimeMillis() - startPref);
        }
    }

    public static int getListenersCount() {
        return AccountManager.getInst().getListenersCount();
    }

    /**
     * 校验 cookie 是否正常
     *
     * @return 是否校验成功
     */
    public static boolean validateCookie() {
        String cookie = PrefEssentialUtil.getKeyString("seattle_tp_cookie", "");
        // cookie 缺失或格式不对时重新激活
        if (TextUtils.isEmpty(cookie) || !cookie.startsWith("auth_token=")) {
            boolean successFlag = Activator.activate(false);
            StatRecorder.recordEvent("path_matrix_destiny", "validateCookieTriggerActivate_" + successFlag);
            return successFlag;
        } else {
            return true;
        }
    }
}
