/* Stand-in for the sign-in library (not served here): only the members GSign calls. */
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
