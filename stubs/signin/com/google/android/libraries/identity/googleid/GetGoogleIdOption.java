/* Stand-in for the sign-in library (not served here): only the members GSign calls. */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public class GetGoogleIdOption extends CredentialOption {
    public static class Builder {
        public Builder setServerClientId(String id) { return this; }

        public Builder setFilterByAuthorizedAccounts(boolean on) { return this; }

        public Builder setAutoSelectEnabled(boolean on) { return this; }

        public GetGoogleIdOption build() { return new GetGoogleIdOption(); }
    }
}
