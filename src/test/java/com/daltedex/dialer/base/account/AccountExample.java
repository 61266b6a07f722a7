package com.daltedex.dialer.base.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: HostTestBase does the host app's part (login stand-in, proxy settings, BaseUtil);
 * then a user logs in with an SMS code and logs out. Run it with: mvn -q test -Dtest=AccountExample
 */
public class AccountExample extends HostTestBase {
    private static final String PHONE = "13800138000";

    @Test
    public void loginAndLogout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountUtil.login(app, "example");
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        ((EditText) screen.findViewById(R.id.login_phone)).setText(PHONE);
        System.out.println("toast: " + click(screen, R.id.login_get_code));
        ((EditText) screen.findViewById(R.id.login_code)).setText(server.codeFor("+86" + PHONE));
        System.out.println("toast: " + click(screen, R.id.login_submit));
        printAccount("after login ");

        AccountUtil.logout(app, false);
        waitFor(() -> !AccountUtil.isLogged());
        printAccount("after logout");
    }

    private static void printAccount(String when) {
        System.out.println(when + ": isLogged=" + AccountUtil.isLogged() + " phone="
                + AccountUtil.getLoginNormalizePhone() + " token=" + AccountUtil.getAuthToken());
    }
}
