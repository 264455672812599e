/*
 * Builds the client-data JSON for a create or get ceremony by splicing the stored challenge and
 * origin into fixed text.
 */
package webauthn.virtual;

public class ClientData {

    private String challenge = null;
    private String origin = null;

    public ClientData(String challenge, String origin) {

        this.origin = origin;
        this.challenge = challenge;
    }
    /**
     * Both values are inserted as given, so they must already be JSON-safe strings.
     */
    public String toCreateJson() {
         return "{" +
                 "\"type\"        : \"webauthn.create\"," +
                 "\"challenge\": \"" + this.challenge + "\"," +
                 "\"origin\": \"" + this.origin + "\"" +
                 " }";
    }

    public String toGetJson() {
        return "{" +
                "\"type\"        : \"webauthn.get\"," +
                "\"challenge\": \"" + this.challenge + "\"," +
                "\"origin\": \"" + this.origin + "\"" +
                " }";
    }
}
