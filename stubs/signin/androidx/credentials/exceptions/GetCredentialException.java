/* Stand-in for the sign-in library (not served here): only the members GSign calls. */
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
    public GetCredentialException(String message) { super(message); }
}
