/*
 * Base checked exception for the authenticator's failures; the two subclasses above narrow it.
 */
package webauthn.virtual;

public class WebAuthnException extends Exception {
    public WebAuthnException(String message) { super(message); }
}
