/* Stand-in for the sign-in library (not served here): only the members GSign calls. */
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public class GetCredentialRequest {
    final List<CredentialOption> options;

    GetCredentialRequest(List<CredentialOption> options) { this.options = options; }

    public static class Builder {
        final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption o) {
            options.add(o);
            return this;
        }

        public GetCredentialRequest build() { return new GetCredentialRequest(options); }
    }
}
