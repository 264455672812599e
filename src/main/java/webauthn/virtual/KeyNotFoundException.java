/*
 * Marks a lookup that found no stored credential row for the given ids or relying party.
 */
package webauthn.virtual;

public class KeyNotFoundException extends WebAuthnException {
    public KeyNotFoundException(String message) {
        super(message);
    }
}
