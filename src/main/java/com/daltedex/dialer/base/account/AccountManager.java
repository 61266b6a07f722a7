/*
 * Keeps the signed-in account in memory as a lazily created singleton, loading cookie, secret and
 * phone from the essential prefs once and writing each change back to them. The auth token is
 * never stored on its own; it is always derived from the cookie, both at load and in setCookie.
 * login and logout change fields and prefs under the instance lock, then notify the registered
 * listeners after releasing it, on the calling thread.
 */
package com.daltedex.dialer.base.account;

import android.text.TextUtils;

import com.daltedex.dialer.base.pref.PrefEssentialUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The account in memory, loaded once from the prefs and written through to them on every change. */
public class AccountManager {
    private static final String KEY_COOKIE = "seattle_tp_cookie";
    private static final String KEY_SECRET = "seattle_tp_secret";
    private static final String KEY_PHONE = "touchpal_phonenumber_account";
    private static final String KEY_USER_ID = "account_user_id";

    /**
     * Volatile so that the double-checked locking in getInst publishes a fully built instance to
     * other threads.
     */
    private static volatile AccountManager sInst;

    /**
     * Copy-on-write, so login and logout can iterate while listeners register or unregister
     * without a ConcurrentModificationException.
     */
    private final List<IAccountListener> mListeners = new CopyOnWriteArrayList<>();
    private String mCookie;
    private String mToken;
    private String mSecret;
    private String mPhone;

    public static AccountManager getInst() {
        if (sInst == null) {
            synchronized (AccountManager.class) {
                if (sInst == null) {
                    sInst = new AccountManager();
                }
            }
        }
        return sInst;
    }

    private AccountManager() {
        mCookie = PrefEssentialUtil.getKeyString(KEY_COOKIE, "");
        mToken = AccountUtil.parseAuthTokenFromCookie(mCookie);
        mSecret = PrefEssentialUtil.getKeyString(KEY_SECRET, "");
        mPhone = PrefEssentialUtil.getKeyString(KEY_PHONE, "");
    }

    public String getToken() {
        return mToken;
    }

    public String getCookie() {
        return mCookie;
    }

    public String getSecret() {
        return mSecret;
    }

    public String getLoginNormalizePhone() {
        return mPhone;
    }

    /**
     * Login state follows the phone alone, so a cookie or token left after logout does not count.
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(mPhone);
    }

    public synchronized void setCookie(String cookie) {
        mCookie = cookie;
        mToken = AccountUtil.parseAuthTokenFromCookie(cookie);
        PrefEssentialUtil.setKey(KEY_COOKIE, cookie);
    }

    public void login(String normalizePhone, String cookie, String secret, String userId, String loginFrom) {
        synchronized (this) {
            // setCookie is synchronized on the same object; the lock is reentrant, so this nested
            // call does not block.
            setCookie(cookie);
            mSecret = secret;
            mPhone = normalizePhone;
            PrefEssentialUtil.setKey(KEY_SECRET, secret);
            PrefEssentialUtil.setKey(KEY_PHONE, normalizePhone);
            PrefEssentialUtil.setKey(KEY_USER_ID, userId);
        }
        for (IAccountListener listener : mListeners) {
            listener.onLoginSuccess(loginFrom);
        }
    }

    /** @param cookie the fresh cookie the server sent with the logout, or empty to keep the old one */
    public void logout(String cookie, boolean isKickOff) {
        synchronized (this) {
            // An empty or null cookie leaves the old cookie and token in place; only secret, phone
            // and user id are cleared.
            if (!TextUtils.isEmpty(cookie)) {
                setCookie(cookie);
            }
            mSecret = "";
            mPhone = "";
            PrefEssentialUtil.setKey(KEY_SECRET, "");
            PrefEssentialUtil.setKey(KEY_PHONE, "");
            PrefEssentialUtil.setKey(KEY_USER_ID, "");
        }
        for (IAccountListener listener : mListeners) {
            listener.onLogoutSuccess(isKickOff);
        }
    }

    public void registerListener(IAccountListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(IAccountListener listener) {
        mListeners.remove(listener);
    }

    public int getListenersCount() {
        return mListeners.size();
    }
}
