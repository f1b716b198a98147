/* Stand-in for the sign-in library (not served here): only the members GSign calls. */
package androidx.credentials;

public class ClearCredentialStateRequest {
}
