/* Stand-in for the sign-in library (not served here): only the members GSign calls. */
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) { super(message); }
}
