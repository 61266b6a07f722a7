/*
 * Tests account helpers against the local login server set up by HostTestBase: parsing the
 * auth_token from a cookie, listener registration, the debug-only consistency checks between
 * memory and prefs, and the two timing log lines.
 */
package com.daltedex.dialer.base.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.daltedex.dialer.base.pref.PrefEssentialUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class AccountUtilTest extends HostTestBase {
    private static final String PHONE = "+8613800138000";

    @Test
    public void parseAuthTokenFromCookie() {
        // The value after auth_token= is returned with or without a trailing ;Path=/; an empty
        // cookie or one without auth_token yields an empty string.
        assertEquals("abc", AccountUtil.parseAuthTokenFromCookie("auth_token=abc;Path=/"));
        assertEquals("abc", AccountUtil.parseAuthTokenFromCookie("auth_token=abc"));
        assertEquals("", AccountUtil.parseAuthTokenFromCookie(""));
        assertEquals("", AccountUtil.parseAuthTokenFromCookie("session=abc;Path=/"));
    }

    @Test
    public void listenersHearLoginsAndLogoutsUntilUnregistered() {
        List<String> heard = new ArrayList<>();
        IAccountListener listener = new IAccountListener() {
            @Override
            public void onLoginSuccess(String loginFrom) {
                heard.add("login " + loginFrom);
            }

            @Override
            public void onLogoutSuccess(boolean isKickOff) {
                heard.add("logout " + isKickOff);
            }
        };
        AccountUtil.registerListener(listener);
        assertEquals(1, AccountUtil.getListenersCount());
        AccountManager.getInst().login(PHONE, "auth_token=a;Path=/", "secret", "uid", "from_test");
        // An empty cookie keeps the old one, yet the logout still reaches listeners with isKickOff
        // true.
        AccountManager.getInst().logout("", true);
        AccountUtil.unregisterListener(listener);
        assertEquals(0, AccountUtil.getListenersCount());
        // This login happens after unregistering, so heard holds only the first login and the
        // logout, with their loginFrom and isKickOff values.
        AccountManager.getInst().login(PHONE, "auth_token=a;Path=/", "secret", "uid", "from_test");
        assertEquals(List.of("login from_test", "logout true"), heard);
    }

    @Test
    public void outputChecksThrowOnlyInDebugModeWhenThePrefsDisagree() {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        AccountManager.getInst().login(PHONE, "auth_token=a;Path=/", "secret", "uid", "from_test");
        // Marks the app debuggable so the checks are active; with memory and prefs agreeing,
        // neither throws.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        AccountUtil.outputToken();
        AccountUtil.outputSecret();

        // Writing the prefs directly, bypassing the in-memory account, makes memory and prefs
        // disagree.
        PrefEssentialUtil.setKey("seattle_tp_cookie", "auth_token=b;Path=/");
        PrefEssentialUtil.setKey("seattle_tp_secret", "other");
        assertThrows(IllegalStateException.class, AccountUtil::outputToken);
        assertThrows(IllegalStateException.class, AccountUtil::outputSecret);

        // With the debuggable flag cleared, the same disagreement no longer throws.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        AccountUtil.outputToken();
        AccountUtil.outputSecret();
    }

    @Test
    public void testPerformanceLogsBothTimings() {
        AccountUtil.testPerformance();
        // testPerformance writes exactly two lines under this tag, first the account timing and
        // then the prefs timing, each with a whole-number cost.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NEW_LOGIN AccountUtil");
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).msg.matches("tokenFromAccount cost: \\d+"));
        assertTrue(logs.get(1).msg.matches("tokenFromPref    cost: \\d+"));
    }
}
