/*
 * Carries one credential row's id, relying party id, user handle and signature counter between the
 * database queries and the signing code.
 */
package webauthn.virtual;

public class CredentialRecord {

    private String credentialId;
    private String rpId;
    private String userHandle;
    /**
     * Starts at 0 until a setter runs; updateSignCount writes this value back to the row.
     */
    private int signCount;
    public String getCredentialId() {
        return this.credentialId;
    }

    public void setSignCount(int signCount) {
        this.signCount = signCount;
    }

    public void setCredentialId(String credentialId) {
        this.credentialId = credentialId;
    }

    public String getRpId() {
        return this.rpId;
    }

    public void setRpId(String rpId) {
        this.rpId = rpId;
    }

    public int getSignCount() {
        return signCount;
    }

    public void setUserHandle(String userHandle) {
        this.userHandle = userHandle;
    }

    public String getUserHandle() {
        return userHandle;
    }
}
