/* Stand-in for the sign-in library (not served here): only the members GSign calls. */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public class GetSignInWithGoogleOption extends CredentialOption {
    public static class Builder {
        public Builder(String serverClientId) { }

        public GetSignInWithGoogleOption build() { return new GetSignInWithGoogleOption(); }
    }
}
