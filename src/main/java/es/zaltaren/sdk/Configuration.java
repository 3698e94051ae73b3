package es.zaltaren.sdk;

import es.zaltaren.sdk.communication.fetch.CommunicationService;
import es.zaltaren.sdk.communication.cache.CacheManager;
import es.zaltaren.sdk.communication.net.service.ApiClient;
import es.zaltaren.sdk.communication.net.service.ResourceLocator;

import java.util.concurrent.TimeUnit;

/**
 * Configuration for {@link ZaltarenSdk}.
 *
 */
public class Configuration {
    @SuppressWarnings("unused")
    private static final String TAG = Configuration.class.getSimpleName();

    private final CacheManager accountManager;
    private final ApiClient httpClient;

    private long cacheMaxAge;

    private CommunicationService sslSettings = null;

    /**
     * Starts with a cache age of zero, the default documented on setCacheMaxAge.
     */
    Configuration(CommunicationService sslSettings, ApiClient httpClient, CacheManager accountManager) {
        this.sslSettings = sslSettings;
        this.httpClient = httpClient;
        this.accountManager = accountManager;

        setCacheMaxAge(0, TimeUnit.SECONDS);
    }

    /**
     * Set this option is true in order to disable SSL certificate validation.
     *
     * @param allow Set this flag to true in order to disable SSL certificate validation. False otherwise.
     * @return always true.
     */
    public synchronized boolean allowInvalidSSLCertificate(boolean allow) {
        // The flag is kept on the communication service rather than here, and
        // isAllowInvalidSSLCertificate reads it back from there.
        this.sslSettings.setEnabled(allow);
        return true;
    }

    /**
     * @return A string indicating the email of the current logged user.
     */
    public synchronized String currentEmailAccount() {
        // ZaltarenSdk treats a null email as having no credentials and refuses the managers that need
        // them.
        return this.httpClient.authClient.username;
    }

    /**
     * Retrieves the maximum cache age.
     * @return the specified cache age in milliseconds.
     * @see #setCacheMaxAge(long, TimeUnit)
     */
    public long getCacheMaxAge() {
        // Always in milliseconds, whatever unit was passed to setCacheMaxAge.
        return cacheMaxAge;
    }

    /**
     * @return the Zaltaren Dashboard URL.
     */
    public synchronized String getDashboardURL() {
        return ResourceLocator.INSTANCE.baseUrl();
    }

    /**
     * @return True if the SDK is allowing invalid SSL certificates do connect to server. False otherwise.
     */
    public boolean isAllowInvalidSSLCertificate() {
        return this.sslSettings.isEnabled();
    }

    /**
     * Set the Zaltaren API Key in order to retrieve data from this account.
     * @param email the email to be used to get access to the Zaltaren Platform.
     * @param apiKey the API KEY.
     * @return Returns if the action was successful.
     * @throws IllegalArgumentException if <code>apiKey</code> is null or empty.
     */
    public synchronized boolean setApiKey(String email, String apiKey) {
        if(email == null || email.length() == 0){
            throw new IllegalArgumentException("email was null or empty");
        }else if(apiKey == null || apiKey.length() == 0){
            throw new IllegalArgumentException("apiKey was null or empty");
        }
        // After every credential change, the cache manager is re-initialised with the new account
        // email.
        this.httpClient.authClient.setApiKey(email, apiKey);
        accountManager.init(email);
        return true;
    }

    /**
     * Allows to specify the cache control of requests. By default, the cache age
     * is set to zero.
     *
     * @param maxAge the maximum length of time for an entity to remain cached.
     * @param timeUnit the units of <code>maxAge</code>
     * @return Returns if the action was successful.
     * @throws IllegalArgumentException if <code>maxAge</code> is negative or
     *                                  <code>timeUnit</code> is <code>null</code>.
     */
    public synchronized boolean setCacheMaxAge(long maxAge, TimeUnit timeUnit) {
        // Zero is accepted, and it is the default.
        if (maxAge < 0) {
            throw new IllegalArgumentException("maxAge was a negative number");
        } else if (timeUnit == null) {
            throw new IllegalArgumentException("timeUnit was null");
        }
        // Converted once to milliseconds, so 2 minutes becomes 120000. TimeUnit.toMillis saturates
        // at Long.MAX_VALUE instead of overflowing.
        this.cacheMaxAge = timeUnit.toMillis(maxAge);
        return true;
    }

    /**
     * Set the URL for the Zaltaren Dashboard.
     *
     * @param url New URL.
     */
    public synchronized void setDashboardURL(String url) {
        // A null URL is ignored and the current dashboard URL stays. An empty string is passed on.
        if(url == null) {
            return;
        }
        ResourceLocator.setBaseUrl(url);
    }

    /**
     * Set the credentials in order to retrieve data from this account.
     *
     * @param email the email to be used to get access to the Zaltaren Platform.
     * @param password the account password.
     * @return always true.
     * @throws IllegalArgumentException if any of the parameters are null or empty.
     */
    public synchronized boolean setUserPass(String email, String password) {
        // Only null and empty strings are rejected, so whitespace-only values pass.
        if(email == null || email.length() == 0){
            throw new IllegalArgumentException("email was null or empty");
        }else if(password == null || password.length() == 0){
            throw new IllegalArgumentException("password was null or empty");
        }
        // Same order as setApiKey: set the auth client first, then re-initialise the cache manager
        // for the email.
        this.httpClient.authClient.setUserPassCredentials(email, password);
        accountManager.init(email);
        return true;
    }
}
