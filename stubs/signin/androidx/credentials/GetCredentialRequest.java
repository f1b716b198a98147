/* Stand-in for the sign-in library (not served here): only the members GSign calls. */
package androidx.credentials;

public class GetCredentialRequest {
    public static class Builder {
        public Builder addCredentialOption(CredentialOption o) { return this; }

        public GetCredentialRequest build() { return new GetCredentialRequest(); }
    }
}
