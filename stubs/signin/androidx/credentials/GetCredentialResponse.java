/* Stand-in for the sign-in library (not served here): only the members GSign calls. */
package androidx.credentials;

public class GetCredentialResponse {
    final Credential credential;

    public GetCredentialResponse(Credential c) { credential = c; }

    public Credential getCredential() { return credential; }
}
