/*
 * Drives LoginActivity through Robolectric against the local login server from HostTestBase: how
 * AccountUtil.login opens the screen or skips it, the phone and network checks before a code
 * request, a full SMS login and its persistence, and failures with an empty or wrong code. Each
 * click waits until a new toast appears and returns its text, so assertions compare toasts.
 */
package com.daltedex.dialer.base.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends HostTestBase {
    private static final String PHONE = "+8613800138000";
    /**
     * Robolectric's application; its shadow records started activities and its connectivity
     * service can be changed per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private LoginActivity openScreen(int titleType) {
        // The intent that AccountUtil.login started is taken from the shadow and used to create
        // and set up the screen.
        AccountUtil.login(app, "from_test", titleType);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void type(LoginActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void loginOpensTheScreenUnlessLoggedIn() {
        AccountUtil.login(app, "from_test");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("from_test", intent.getStringExtra("login_from"));
        // With no title type given, the intent carries 1, the default title type.
        assertEquals(1, intent.getIntExtra("login_title_type", 0));
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.login_title),
                ((TextView) screen.findViewById(R.id.login_title)).getText().toString());
        TextView needTitle = openScreen(2).findViewById(R.id.login_title);
        assertEquals(app.getString(R.string.login_title_need), needTitle.getText().toString());

        // Once an account is logged in, login starts no screen and instead shows a toast that
        // contains the phone.
        AccountManager.getInst().login(PHONE, "auth_token=t;Path=/", "s", "u", "from_test");
        AccountUtil.login(app, "from_test");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(PHONE));
    }

    @Test
    public void getCodeChecksThePhoneAndTheNetwork() throws Exception {
        LoginActivity screen = openScreen(1);
        type(screen, R.id.login_phone, "12345");
        assertEquals(app.getString(R.string.login_phone_invalid), click(screen, R.id.login_get_code));
        // The rejected number never reaches the server, so no code is stored for it.
        assertNull(server.codeFor("+8612345"));

        type(screen, R.id.login_phone, "13800138000");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the screen report no network and send nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.login_network_unavailable), click(screen, R.id.login_get_code));
        assertNull(server.codeFor(PHONE));

        // Restoring the saved network lets the request go out; the server then holds a six-digit
        // code for the normalized phone.
        shadowOf(cm).setActiveNetworkInfo(network);
        assertEquals(app.getString(R.string.login_code_sent), click(screen, R.id.login_get_code));
        assertTrue(server.codeFor(PHONE).matches("\\d{6}"));
    }

    @Test
    public void loginWithTheSmsCodeStoresTheAccount() throws Exception {
        List<String> heard = new ArrayList<>();
        AccountUtil.registerListener(new IAccountListener() {
            @Override
            public void onLoginSuccess(String loginFrom) {
                heard.add(loginFrom);
            }

            @Override
            public void onLogoutSuccess(boolean isKickOff) {
            }
        });
        LoginActivity screen = openScreen(1);
        type(screen, R.id.login_phone, "13800138000");
        click(screen, R.id.login_get_code);
        // The code is read straight from the server's store, as a user would read it from the SMS.
        type(screen, R.id.login_code, server.codeFor(PHONE));
        assertEquals(app.getString(R.string.login_success), click(screen, R.id.login_submit));
        assertTrue(screen.isFinishing());
        assertEquals(List.of("from_test"), heard);

        // Checks run twice: once on the in-memory account and once after reloadAccount forces a
        // load from the prefs, proving the login was persisted.
        for (int load = 0; load < 2; load++) {
            assertTrue(AccountUtil.isLogged());
            assertEquals(PHONE, AccountUtil.getLoginNormalizePhone());
            assertTrue(AccountUtil.getCookie().matches("auth_token=[0-9a-f]{32};Path=/"));
            // Characters 11 to 42 of auth_token=<32 hex>;Path=/ are the 32 hex digits, which must
            // equal the parsed token.
            assertEquals(AccountUtil.getCookie().substring(11, 43), AccountUtil.getAuthToken());
            assertEquals(32, AccountUtil.getSecret().length());
            assertEquals(16, AccountUtil.getUserId().length());
            reloadAccount();
        }
    }

    @Test
    public void emptyOrWrongCodeLeavesTheUserLoggedOut() throws Exception {
        LoginActivity screen = openScreen(1);
        type(screen, R.id.login_phone, "13800138000");
        assertEquals(app.getString(R.string.login_code_empty), click(screen, R.id.login_submit));
        click(screen, R.id.login_get_code);
        // Picks a code that surely differs from the real one, so the login is rejected.
        type(screen, R.id.login_code, server.codeFor(PHONE).equals("000000") ? "111111" : "000000");
        // The server's error message is shown as is, and the screen stays open with the user
        // logged out.
        assertEquals("验证码错误", click(screen, R.id.login_submit));
        assertFalse(AccountUtil.isLogged());
        assertFalse(screen.isFinishing());
    }
}
