package com.daltedex.dialer.base.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.daltedex.dialer.base.baseutil.BaseUtil;

import example.login.LoginServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Does the host app's part: the login stand-in behind the JVM's proxy settings, and BaseUtil's start. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected LoginServer server;

    @Before
    public void startHost() throws Exception {
        server = new LoginServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        BaseUtil.init(RuntimeEnvironment.getApplication(), () -> false);
        reloadAccount();
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Drops the AccountManager in memory, so that the next call loads it from the prefs. */
    protected static void reloadAccount() throws Exception {
        Field inst = AccountManager.class.getDeclaredField("sInst");
        inst.setAccessible(true);
        inst.set(null, null);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps a view as the user would and waits for the toast that answers it. */
    protected static String click(Activity screen, int id) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        screen.findViewById(id).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }
}
