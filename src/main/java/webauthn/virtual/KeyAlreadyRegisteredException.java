/*
 * Marks a registration refused because one of the caller's credential ids is already stored.
 */
package webauthn.virtual;

public class KeyAlreadyRegisteredException extends WebAuthnException {
    public KeyAlreadyRegisteredException(String message) {
        super(message);
    }
}
