/*
 * Handles Google sign-in through Credential Manager and the server session that follows it. run
 * and delete request a Google ID token, have EX post each Credential Manager callback to the main
 * thread, and report back through Done. After a successful run, ping runs on a new thread, and the
 * pt the server returns is kept only in PT. beat sends PT and drops it on a 401. signOut bumps GEN
 * and clears PT, and ping checks GEN after its request, so a late response cannot restore the
 * session.
 */
package com.jalveno.jz;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * GSign — تسجيل الدخول بحساب Google عبر Credential Manager مع Web Client ID للخادم.
 * run: تسجيل دخول/دخول صامت. delete: يطلب حذف الحساب من الخادم.
 * ping: يرسل التوكن؛ الاستجابة تعطي pt يُحفظ في الذاكرة فقط.
 */
public class GSign {
    /**
     * The jz.api system property can override the server base, and every request path is appended
     * to it.
     */
    static final String API = System.getProperty("jz.api", "https://api.backend.example");
    static final String WEB_CLIENT = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    static final Handler H = new Handler(Looper.getMainLooper());
    /**
     * Runs each task by posting it to the main-thread Handler, so Done sees Credential Manager
     * results on the UI thread.
     */
    static final Executor EX = new Executor() {
        @Override public void execute(Runnable c) { H.post(c); }
    };
    /** توكن pt من ping: في الذاكرة فقط، يسقط بانغلاق التطبيق. */
    static volatile String PT = null;
    /** يزداد مع كل تسجيل خروج؛ نداءات ping العالقة ترى تغيّره وتتجاهل نتيجتها (لا يُعاد حفظ pt بعد الخروج). */
    static volatile int GEN = 0;

    /**
     * status is "ok", "err", "cancel" or, for silent runs only, "silent-fail". name and email are
     * filled only by a successful run.
     */
    public interface Done {
        void on(String status, String name, String email);
    }

    /** silent=true: دخول صامت بحساب مأذون مسبقاً، وفشله يُبلَّغ بـ silent-fail. */
    public static void run(Activity act, boolean silent, String ver, Done done) {
        try {
            CredentialManager cm = CredentialManager.create(act);
            GetCredentialRequest.Builder rb = new GetCredentialRequest.Builder();
            if (silent) {
                // Silent mode limits the choice to accounts already authorized for this app, and
                // lets Credential Manager pick one without a prompt when it can.
                rb.addCredentialOption(new GetGoogleIdOption.Builder()
                        .setServerClientId(WEB_CLIENT)
                        .setFilterByAuthorizedAccounts(true)
                        .setAutoSelectEnabled(true)
                        .build());
            } else {
                // Interactive mode shows the Sign in with Google flow for the same server client
                // id.
                rb.addCredentialOption(new GetSignInWithGoogleOption.Builder(WEB_CLIENT).build());
            }
            cm.getCredentialAsync(act, rb.build(), null, EX,
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override public void onResult(GetCredentialResponse r) {
                    try {
                        Credential c = r.getCredential();
                        if (c instanceof CustomCredential && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(c.getType())) {
                            GoogleIdTokenCredential g = GoogleIdTokenCredential.createFrom(((CustomCredential) c).getData());
                            final String tok = g.getIdToken();
                            String name = g.getDisplayName() == null ? "" : g.getDisplayName();
                            // For a Google ID token credential, getId returns the account email.
                            String email = g.getId();
                            // done fires before the server ping, so the UI shows the user as
                            // signed in even if the ping later fails and PT stays null.
                            done.on("ok", name, email);
                            // يُرسل التوكن للخادم في الخلفية ليحصل على pt.
                            new Thread(new Runnable() { public void run() { ping(tok, ver); } }).start();
                        } else {
                            done.on("err", "", "");
                        }
                    } catch (Exception e) { done.on("err", "", ""); }
                }
                @Override public void onError(GetCredentialException e) {
                    String s;
                    // A user cancellation is reported as "cancel" in both modes.
                    if (e instanceof GetCredentialCancellationException) s = "cancel";
                    else s = silent ? "silent-fail" : "err";
                    done.on(s, "", "");
                }
            });
        } catch (Throwable t) {
            done.on("err", "", "");
        }
    }

    /** يطلب حذف الحساب من الخادم بتوكن جديد، ويمسح pt عند النجاح. */
    public static void delete(Activity act, final Done done) {
        signInForDelete(act, done, true);
    }

    static void signInForDelete(Activity act, final Done done, boolean deleteAccount) {
        try {
            CredentialManager cm = CredentialManager.create(act);
            GetCredentialRequest req = new GetCredentialRequest.Builder()
                    .addCredentialOption(new GetSignInWithGoogleOption.Builder(WEB_CLIENT).build())
                    .build();
            cm.getCredentialAsync(act, req, null, EX,
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override public void onResult(GetCredentialResponse r) {
                    try {
                        // The cast assumes a custom Google ID token credential. Any other type
                        // throws and is reported as "err".
                        GoogleIdTokenCredential g = GoogleIdTokenCredential.createFrom(((CustomCredential) r.getCredential()).getData());
                        final String tok = g.getIdToken();
                        new Thread(new Runnable() {
                            public void run() {
                                // Network I/O happens on this worker thread, and only the done
                                // call is posted back to the main thread.
                                final boolean ok = post("/api/delete-me", tok, null);
                                if (ok) { PT = null; }
                                H.post(new Runnable() {
                                    public void run() {
                                        done.on(ok ? "ok" : "err", "", "");
                                    }
                                });
                            }
                        }).start();
                    } catch (Exception e) { done.on("err", "", ""); }
                }
                @Override public void onError(GetCredentialException e) {
                    String s = (e instanceof GetCredentialCancellationException) ? "cancel" : "err";
                    done.on(s, "", "");
                }
            });
        } catch (Throwable t) {
            done.on("err", "", "");
        }
    }

    /**
     * Sends a JSON body with id_token, plus app_version when ver is non-null. It returns true only
     * for HTTP 200, and false for any other code or exception. The response body is not read, and
     * the connection is closed in finally.
     */
    static boolean post(String path, String token, String ver) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(API + path).openConnection();
            c.setRequestMethod("POST");
            // The eight-second connect and read limits bound how long the calling thread blocks.
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setDoOutput(true);
            c.setRequestProperty("content-type", "application/json");
            JSONObject o = new JSONObject();
            o.put("id_token", token);
            if (ver != null) o.put("app_version", ver);
            OutputStream os = c.getOutputStream();
            os.write(o.toString().getBytes("UTF-8"));
            os.close();
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** يرسل pt للخادم؛ الرد 401 يُسقط pt. */
    static void beat() {
        // PT is read once, so the request and the 401 handling use one value even if signOut
        // clears PT meanwhile.
        final String t = PT;
        if (t == null) return;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(API + "/api/beat").openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setDoOutput(true);
            c.setRequestProperty("content-type", "application/json");
            JSONObject o = new JSONObject();
            o.put("pt", t);
            OutputStream os = c.getOutputStream();
            os.write(o.toString().getBytes("UTF-8"));
            os.close();
            // Only a 401 clears PT. Other codes and network failures keep it for the next call.
            int code = c.getResponseCode();
            if (code == 401) PT = null;   // يُمحى من الذاكرة فقط
        } catch (Exception e) {
        } finally {
            if (c != null) c.disconnect();
        }
    }

    static void ping(String token, String ver) {
        // GEN is captured before the request. If signOut runs while the request is in flight, GEN
        // moves from, say, 0 to 1, and the returned pt is dropped.
        final int gen = GEN;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(API + "/api/ping").openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setDoOutput(true);
            c.setRequestProperty("content-type", "application/json");
            JSONObject o = new JSONObject();
            o.put("id_token", token);
            o.put("app_version", ver);
            OutputStream os = c.getOutputStream();
            os.write(o.toString().getBytes("UTF-8"));
            os.close();
            if (c.getResponseCode() == 200) {
                InputStream is = c.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // The body is read in 512-byte chunks until end of stream or until at least 4096
                // bytes are held, so at most 4607 bytes are kept (4095 plus one 512-byte chunk). A
                // chunk read after that cap is discarded.
                byte[] b = new byte[512];
                int n;
                while ((n = is.read(b)) > 0 && bo.size() < 4096) bo.write(b, 0, n);
                is.close();
                // Invalid JSON throws into the catch and leaves PT unchanged. A missing pt yields
                // "" and is ignored.
                String pt = new JSONObject(bo.toString("UTF-8")).optString("pt", "");
                // لا يُحفظ pt إن حصل تسجيل خروج أثناء الطلب.
                if (pt.length() > 0 && gen == GEN) PT = pt;
            }
        } catch (Exception e) {
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** خروج محلي: يُسقط pt ويمسح حالة الاعتماد. */
    public static void signOut(Activity act) {
        GEN++;   // يُسقط أي ping عالق قبل أن يحفظ pt
        // With PT null, beat returns at once on its null check.
        PT = null;
        try {
            CredentialManager cm = CredentialManager.create(act);
            // The result and any error of clearing credential state are ignored, so the local
            // sign-out counts as done either way.
            cm.clearCredentialStateAsync(new ClearCredentialStateRequest(), null, EX,
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                @Override public void onResult(Void v) { }
                @Override public void onError(ClearCredentialException e) { }
            });
        } catch (Throwable t) { }
    }
}
