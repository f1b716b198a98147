/* Stand-in for the sign-in library (not served here): only the members GSign calls. */
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    final Bundle data;

    public CustomCredential(String type, Bundle data) {
        super(type);
        this.data = data;
    }

    public Bundle getData() { return data; }
}
