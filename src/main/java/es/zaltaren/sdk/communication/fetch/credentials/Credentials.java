package es.zaltaren.sdk.communication.fetch.credentials;

/**
 * An account's email and API key.
 */
public class Credentials {

    public final String email;
    public final String apiKey;

    public Credentials(String email, String apiKey) {
        this.email = email;
        this.apiKey = apiKey;
    }
}
