/*
 * Tests AccountUtil's logout and cookie validation against the login service that the test base
 * reaches through `server`. The first test logs in through AccountManager and then logs out, once
 * as a normal logout and once as a kick-off. It checks the StatRecorder log line, the listener
 * callback, the cleared login fields and the fresh cookie. The second test checks when
 * validateCookie calls activation and what it returns once the server is stopped.
 */
package com.daltedex.dialer.base.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class LogoutTest extends HostTestBase {
    private static final String PHONE = "+8613800138000";
    private static final String OLD_COOKIE = "auth_token=old;Path=/";

    @Test
    public void logoutClearsTheLoginAndKeepsTheFreshCookie() throws Exception {
        // Gets one isKickOff value per logout callback, in order; the listener stays registered
        // for both loop passes.
        List<Boolean> heard = new ArrayList<>();
        AccountUtil.registerListener(new IAccountListener() {
            @Override
            public void onLoginSuccess(String loginFrom) {
            }

            @Override
            public void onLogoutSuccess(boolean isKickOff) {
                heard.add(isKickOff);
            }
        });
        // Logs in again on each pass because the previous logout cleared the login.
        for (boolean kickOff : new boolean[] {false, true}) {
            AccountManager.getInst().login(PHONE, OLD_COOKIE, "secret", "uid", "from_test");
            // Clearing the logs first makes get(0) the first StatRecorder line written by this
            // logout rather than by login.
            ShadowLog.clear();
            AccountUtil.logout(RuntimeEnvironment.getApplication(), kickOff);
            String stat = ShadowLog.getLogsForTag("StatRecorder").get(0).msg;
            assertTrue(stat.startsWith("path_personal_center "));
            assertTrue(stat.contains("center_logout_number=" + PHONE));
            assertTrue(stat.contains("is_kickoff=" + kickOff));

            int count = heard.size();
            // The callback may come later; this waits for an entry past count, which belongs to
            // this pass.
            waitFor(() -> heard.size() > count);
            assertEquals(kickOff, heard.get(count));
            assertFalse(AccountUtil.isLogged());
            assertEquals("", AccountUtil.getLoginNormalizePhone());
            assertEquals("", AccountUtil.getSecret());
            assertEquals("", AccountUtil.getUserId());
            // The cookie is not emptied but replaced: 32 hex characters (16 random bytes) differ
            // from OLD_COOKIE, so this is the one the logout response set.
            assertTrue(AccountUtil.getCookie().matches("auth_token=[0-9a-f]{32};Path=/"));
        }
    }

    @Test
    public void validateCookieActivatesWhenTheCookieIsMissingOrMalformed() {
        assertTrue(AccountUtil.validateCookie());
        assertTrue(AccountUtil.getCookie().matches("auth_token=[0-9a-f]{32};Path=/"));
        String identifier = AccountUtil.getUserIdentifier();
        // 24 characters equals 12 random bytes written as hex.
        assertEquals(24, identifier.length());

        AccountManager.getInst().setCookie("token=bad");
        assertTrue(AccountUtil.validateCookie());
        assertTrue(AccountUtil.getCookie().startsWith("auth_token="));
        assertNotEquals(identifier, AccountUtil.getUserIdentifier());

        // With the server down, a well-formed cookie still validates unchanged, so it needs no
        // request; an empty one fails and stays empty.
        server.stop();
        String cookie = AccountUtil.getCookie();
        assertTrue(AccountUtil.validateCookie());
        assertEquals(cookie, AccountUtil.getCookie());
        AccountManager.getInst().setCookie("");
        assertFalse(AccountUtil.validateCookie());
        assertEquals("", AccountUtil.getCookie());
    }
}
