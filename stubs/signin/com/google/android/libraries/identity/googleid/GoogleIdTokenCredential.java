/* Stand-in for the sign-in library (not served here): only the members GSign calls. */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

/** Reads the bundle that the CredentialManager stand-in fills: "token", "name" and "id" (the email). */
public class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    final Bundle data;

    GoogleIdTokenCredential(Bundle data) { this.data = data; }

    public static GoogleIdTokenCredential createFrom(Bundle data) { return new GoogleIdTokenCredential(data); }

    public String getIdToken() { return data.getString("token"); }

    public String getDisplayName() { return data.getString("name"); }

    public String getId() { return data.getString("id"); }
}
