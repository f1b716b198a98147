/* Stand-in for the sign-in library (not served here): only the members GSign calls. */
package androidx.credentials;

public abstract class Credential {
    final String type;

    Credential(String type) { this.type = type; }

    public String getType() { return type; }
}
