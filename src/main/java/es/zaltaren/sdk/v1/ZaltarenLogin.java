package es.zaltaren.sdk.v1;

import android.content.Context;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.fetch.CommunicationService;
import es.zaltaren.sdk.communication.net.service.ResourceLocator;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.net.MalformedURLException;
import java.net.URL;

@Deprecated
public final class ZaltarenLogin {

    static final private String TAG = ZaltarenLogin.class.getSimpleName();

    static private CommunicationService dependencies = null;

    /**
     * Login to the RESTful API
     * <p/>
     * Login to the RESTful API with API_Key and API_Secret
     * <p/>
     * Once you have the {@link ZaltarenDataManager} you can play with for example {@link ZaltarenBuilding}
     *
     * @param context   Context
     * @param apiKey    API_KEY
     * @param apiSecret API_SECRET
     * @return {@link ZaltarenDataManager}
     */
    @Deprecated
    static public ZaltarenDataManager login(Context context, String apiKey, String apiSecret) {
        // init always receives the application Context, whatever Context is passed in.
        ZaltarenSdk.init(context.getApplicationContext());
        ZaltarenSdk.configuration().setApiKey(apiKey, apiSecret);
        // Credentials are only stored here, not checked, and the manager is returned at once.
        return ZaltarenDataManager.getZaltarenDataManager();
    }

    /**
     * Login to the RESTful API
     * <p/>
     * Login to the RESTful API with user/password
     * <p/>
     * Once you have the {@link ZaltarenDataManager} you can play with for example {@link ZaltarenBuilding}
     *
     * @param context Context
     * @param user    user
     * @param pass    password
     * @param handler receives the {@link ZaltarenDataManager} on success, or the kind of failure
     */
    @Deprecated
    static public synchronized void login(Context context, String user, String pass,
                                          final ZaltarenLoginResponseHandler handler) {
        // Synchronized on the class, like injectDependencies, so concurrent calls do not
        // interleave setting credentials; setUserPass runs before validation is requested.
        ZaltarenSdk.init(context.getApplicationContext());
        ZaltarenSdk.configuration().setUserPass(user, pass);

        ZaltarenSdk.communicationManager().validateUserCredentials(new Handler<Object>() {
            @Override
            public void onSuccess(Object o) {
                handler.onLogin(ZaltarenDataManager.getZaltarenDataManager());
            }

            @Override
            public void onFailure(Error error) {
                // Only 401 counts as wrong credentials; every other failure code is reported as a
                // connection error.
                if (error.getCode() == 401) {
                    handler.onWrongLogin();
                } else {
                    handler.onConnectionError();
                }
            }
        });
    }

    /**
     * Logout of the RESTful API
     */
    @Deprecated
    static public void logout(String user, String pass) {
        // dependencies is null until injectDependencies has been called, so logging out before
        // that throws NullPointerException.
        dependencies.stop();
    }

    /**
     * Logout of the RESTful API
     */
    @Deprecated
    static public void logout() {
        // Same precondition: injectDependencies must have been called first.
        dependencies.stop();
    }

    /**
     * Enables/disables accepting invalid SSL certificates.
     *
     * @param allowInvalidSSLCertificate Set to <code>true</code> if want to allow/overwrite.
     */
    @Deprecated
    static public void setAllowInvalidSSL(boolean allowInvalidSSLCertificate) {
        ZaltarenSdk.configuration().allowInvalidSSLCertificate(allowInvalidSSLCertificate);
    }

    /**
     * Sets the base URL of the dashboard.
     * Call setDefaultDashboardUrl() to fall back to the default URL.
     *
     * @param dashboardUrl full-qualified BASE URL
     * @throws MalformedURLException if the provided URL is not valid
     */
    @Deprecated
    static public void setDashboardUrl (String dashboardUrl) throws MalformedURLException {
        // new URL rejects a malformed string before the base URL is changed.
        ResourceLocator.setBaseUrl(new URL(dashboardUrl).toString());
    }

    /**
     * Suppress all overwrites on BASE URL and fallback to default.
     */
    @Deprecated
    static public void setDefaultDashboardUrl () {
        ResourceLocator.setBaseUrl("https://dashboard.example");
    }

    /**
     * Sets the static instance of communication dependencies
     *
     * @param dependencies static instance of communication dependencies
     */
    static public synchronized void injectDependencies(CommunicationService dependencies) {
        // Replaces any earlier instance; both logout methods use whichever instance was injected
        // last.
        ZaltarenLogin.dependencies = dependencies;
    }
}
