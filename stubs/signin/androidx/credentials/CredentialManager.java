/* Stand-in for the sign-in library (not served here): only the members GSign calls. */
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Answers with a Google ID token for the device's first account of type "com.google"; the token
 * is base64url JSON {sub, email, name}, which the backend stand-in reads.
 */
public class CredentialManager {
    public static CredentialManager create(Context c) { return new CredentialManager(); }

    /**
     * The request's options and the cancellation signal are ignored and no chooser is shown,
     * unlike the real manager, which queries credential providers and honours cancellation.
     */
    public void getCredentialAsync(Context c, GetCredentialRequest req, CancellationSignal cancel, Executor ex,
            final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> cb) {
        Account[] all = AccountManager.get(c).getAccountsByType("com.google");
        if (all.length == 0) {
            ex.execute(() -> cb.onError(new GetCredentialException("no Google account on the device")));
            return;
        }
        String email = all[0].name;
        int at = email.indexOf('@');
        String name = at > 0 ? email.substring(0, at) : email;
        Bundle data = new Bundle();
        data.putString("id", email);
        data.putString("name", name);
        try {
            String json = new JSONObject().put("sub", email).put("email", email).put("name", name).toString();
            data.putString("token", Base64.encodeToString(json.getBytes("UTF-8"),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        } catch (Exception e) {
            ex.execute(() -> cb.onError(new GetCredentialException(e.toString())));
            return;
        }
        GetCredentialResponse r = new GetCredentialResponse(
                new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data));
        ex.execute(() -> cb.onResult(r));
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest req, CancellationSignal cancel, Executor ex,
            final CredentialManagerCallback<Void, ClearCredentialException> cb) {
        // Succeeds at once without asking any provider to clear its state.
        ex.execute(() -> cb.onResult(null));
    }
}
