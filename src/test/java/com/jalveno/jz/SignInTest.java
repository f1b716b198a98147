/*
 * Opens MainActivity with or without a Google account added through Robolectric's AccountManager
 * shadow. It talks to the Backend HTTP server that setUp starts and tearDown stops, so
 * server.knows shows whether a sign-in reached it. Tests poll with await where GSign.PT changes
 * only after the call. GSign.PT is static and cleared in setUp, so no test sees a value left by
 * another.
 */
package com.jalveno.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.jalveno.stubs.Backend;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, heartbeat, account deletion and sign-out against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    static final String EMAIL = "mona@gmail.com";
    Backend server;

    @Before
    public void setUp() throws Exception {
        GSign.PT = null;
        server = Backend.start();
    }

    @After
    public void tearDown() { server.stop(); }

    static ActivityController<MainActivity> open(boolean account) {
        // The account is added before the activity is built, so the sign-in at start already finds
        // it.
        if (account) shadowOf(AccountManager.get(Fx.app())).addAccount(new Account(EMAIL, "com.google"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Fx.idle();
        return c;
    }

    /**
     * Polls up to 250 times 20 ms, about 5 seconds, calling Fx.idle between tries, then fails if
     * the condition still does not hold.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Fx.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String line(MainActivity a) { return a.account.getText().toString(); }

    @Test
    public void signsInSilentlyAtStartAndWithTheButton() throws Exception {
        MainActivity a = open(true).get();
        assertEquals("mona • " + EMAIL, line(a));
        await(() -> GSign.PT != null);
        assertTrue(server.knows(EMAIL));
        Fx.click(a.getWindow().getDecorView(), "خروج");
        assertEquals(MainActivity.NO_ACCOUNT, line(a));
        Fx.click(a.getWindow().getDecorView(), "دخول بجوجل");
        assertEquals("mona • " + EMAIL, line(a));
        await(() -> GSign.PT != null);
    }

    @Test
    public void heartbeatKeepsALivePtAndDropsARefusedOne() throws Exception {
        ActivityController<MainActivity> c = open(true);
        await(() -> GSign.PT != null);
        String pt = GSign.PT;
        GSign.beat();
        assertEquals(pt, GSign.PT);
        // The Backend's beat handler answers 401 for a pt it never issued, so after pause and
        // resume the beat is refused and GSign.PT is expected to become null.
        GSign.PT = "unknown";
        c.pause().resume();
        await(() -> GSign.PT == null);
    }

    @Test
    public void deletingTheAccountClearsItHereAndOnTheServer() throws Exception {
        MainActivity a = open(true).get();
        await(() -> GSign.PT != null);
        Fx.click(a.getWindow().getDecorView(), "امسح حسابي");
        await(() -> "الحساب اتمسح".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(GSign.PT);
        assertFalse(server.knows(EMAIL));
        assertEquals(MainActivity.NO_ACCOUNT, line(a));
    }

    @Test
    public void aPingThatReturnsAfterSignOutSetsNoPt() throws Exception {
        // The server answers one request at a time: a request whose body never comes holds it.
        Socket hold = new Socket("127.0.0.1", URI.create(System.getProperty("jz.api")).getPort());
        OutputStream out = hold.getOutputStream();
        // Content-Length 2 with no body keeps the server waiting; the two bytes of "{}" written
        // below complete this request and free the server for the queued ping.
        out.write("POST /api/beat HTTP/1.1\r\nHost: x\r\nContent-Length: 2\r\n\r\n".getBytes());
        out.flush();
        MainActivity a = open(true).get();
        Fx.click(a.getWindow().getDecorView(), "خروج");
        assertFalse(server.knows(EMAIL));
        out.write("{}".getBytes());
        out.flush();
        await(() -> server.knows(EMAIL));
        // The 300 ms wait gives the ping's answer time to come back; GSign.PT must stay null
        // because the sign-out came first.
        Thread.sleep(300);
        assertNull(GSign.PT);
        hold.close();
    }

    @Test
    public void withoutAGoogleAccountSignInFails() throws Exception {
        MainActivity a = open(false).get();
        String[] got = new String[2];
        // With no account, the silent run is expected to report "silent-fail" and the interactive
        // run "err".
        GSign.run(a, true, "1.0", (status, name, email) -> got[0] = status);
        GSign.run(a, false, "1.0", (status, name, email) -> got[1] = status);
        Fx.idle();
        assertEquals("silent-fail", got[0]);
        assertEquals("err", got[1]);
        Fx.click(a.getWindow().getDecorView(), "دخول بجوجل");
        assertEquals("الدخول منفعش", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.NO_ACCOUNT, line(a));
    }
}
