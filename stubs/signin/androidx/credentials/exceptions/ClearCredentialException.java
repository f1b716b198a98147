/* Stand-in for the sign-in library (not served here): only the members GSign calls. */
package androidx.credentials.exceptions;

public class ClearCredentialException extends Exception {
    public ClearCredentialException(String message) { super(message); }
}
