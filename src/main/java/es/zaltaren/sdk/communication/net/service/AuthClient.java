/*
 * Holds the SDK's credentials and keeps requests authorized. Basic credentials from
 * setUserPassCredentials or setApiKey are exchanged for a bearer token by posting them to the
 * login or refresh URL; setToken switches to token mode, after which authInterceptor puts the
 * bearer header on requests of ApiClient's client. When that client gets a 401, the authenticator
 * fetches a new token synchronously with this class's own client and retries with the new header,
 * or returns null to give up. authMode tracks the header in use, configuredMode the kind of
 * credentials last set.
 */
package es.zaltaren.sdk.communication.net.service;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONException;

import es.zaltaren.sdk.communication.net.cache.CommunicationErrors;
import es.zaltaren.sdk.communication.net.parser.json.auth.ResponseParser;

public class AuthClient {
    private static final String TAG = AuthClient.class.getSimpleName();
    public String username;
    /**
     * Basic-auth header value, sent only to the token endpoints.
     */
    private String credentials = "";
    /**
     * Full "Bearer <token>" header value, set by setToken and compared against failed requests.
     */
    private String authorization = "";
    private AuthMode authMode = AuthMode.NONE;
    /**
     * Stays USERPASS or APIKEY after a token arrives, so buildTokenRequest still knows which
     * endpoint to call.
     */
    private AuthMode configuredMode = AuthMode.NONE;
    Authenticator authenticator = new Authenticator() {
        // Fetches a new token and, only if that worked, retries the failed request with it; null
        // makes OkHttp stop and return the 401 response.
        private Request refreshAndRetry(Response response) throws IOException {
            boolean usePutJwtResponse = refreshToken();
            if (usePutJwtResponse)
                return withAuthHeader(response);
            return null;
        }

        // Copies the failed request and replaces its Authorization header with the current value.
        private Request withAuthHeader(Response response) {
            return response.request().newBuilder()
                    .header("Authorization", authorization)
                    .build();
        }

        @Override
        public synchronized Request authenticate(Route route, Response response) throws IOException {
            String.format("authenticate: user: %s mode: %s header: %s", username, authMode, response.request().header("Authorization"));
            // The failed request carried the current header, so the token itself was rejected and
            // a refresh is attempted. The method is synchronized on the authenticator, so
            // concurrent 401s run through here one at a time.
            if (authorization.equals(response.request().header("Authorization"))) {
                return refreshAndRetry(response);
            } else if (!hasCredentials()) {
                return null;
            } else {//user has changed credentials since the request was made
                // USERPASS and APIKEY fetch a fresh token; TOKEN retries at once with the newer
                // bearer header without a refresh.
                switch (authMode) {
                    case APIKEY:
                    case USERPASS:
                        return refreshAndRetry(response);
                    case TOKEN:
                        return withAuthHeader(response);
                    default:
                        return null;
                }
            }
        }
    };
    /**
     * Installed on ApiClient's client; outside token mode requests pass through with the headers
     * they already have.
     */
    Interceptor authInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            // in token mode every request carries the bearer token
            if (authMode == AuthMode.TOKEN)
                builder.header("Authorization", authorization);
            return chain.proceed(builder.build());
        }
    };
    /**
     * Separate client for token requests: it has no authenticator or auth interceptor, so a 401
     * from the token endpoint comes straight back instead of re-entering refreshToken.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new RequestInterceptor())
            .addInterceptor(HttpLogging.createLoggingInterceptor())
            .build();

    AuthClient() {
    }

    /**
     * Blocking token fetch run from the authenticator on an OkHttp thread. Returns false without
     * credentials, on a 401, or when the body is not parsable JSON; any other status has its body
     * passed to the parser.
     */
    private synchronized boolean refreshToken() throws IOException {
        if (!hasCredentials())
            return false;
        String.format("getJwtSync: %s %s", authMode, credentials);
        Request request = buildTokenRequest();
        OkHttpClient client = this.client;
        Response response = client.newCall(request).execute();
        if (response.code() == 401) {
            response.close();
            return false;
        }

        try {
            String responseJwt = ResponseParser.parse(response.body().string());
            setToken(responseJwt);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private Request buildTokenRequest() {
        // USERPASS posts to the login URL, any other configured mode to the refresh URL; the body
        // is empty and the Basic header carries the credentials.
        String path = (configuredMode == AuthMode.USERPASS ? ResourceLocator.loginUrl : ResourceLocator.refreshUrl).getUrl();
        String params = "";
        RequestBody requestBody = RequestBody.create(null, params);

        return new Request.Builder()
                .post(requestBody)
                .header("Authorization", credentials)
                .url(path)
                .build();
    }

    /**
     * After this hasCredentials is false, so every request method reports an authentication error
     * until credentials are set again.
     */
    public synchronized void reset() {
        authMode = AuthMode.NONE;
        configuredMode = AuthMode.NONE;
        username = "";
        credentials = "";
        authorization = "";
    }

    /**
     * Asynchronous counterpart of refreshToken; on success the callback gets an empty string and
     * later requests carry the token. Both callback methods are invoked directly on OkHttp's
     * callback thread, not posted to the main handler.
     */
    public synchronized void requestToken(final ResultCallback.StringCallback callback) {
        if (!hasCredentials()) {
            callback.onError(CommunicationErrors.createAuthError("No credentials set"));
            return;
        }
        Request request = buildTokenRequest();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(CommunicationErrors.createIoError(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 401) {
                    response.close();
                    callback.onError(CommunicationErrors.createAuthError(response.message()));
                } else
                    try {
                        String token = ResponseParser.parse(response.body().string());
                        setToken(token);
                        callback.onSuccess("");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(CommunicationErrors.createParseError(e));
                    }
            }
        });
    }

    /**
     * Sets the bearer token.
     * Only updates the Authorization token, any other credentials will remain as before.
     *
     * @param token the token
     */
    final synchronized void setToken(String token) {
        authMode = AuthMode.TOKEN;
        authorization = "Bearer " + token;
    }

    public synchronized void setUserPassCredentials(String userName, String password) {
        authMode = AuthMode.USERPASS;
        configuredMode = AuthMode.USERPASS;
        this.username = userName;
        // Only the encoded Basic header is kept; the password itself is not stored.
        credentials = Credentials.basic(userName, password);
    }

    public synchronized void setApiKey(String userName, String apiKey) {
        authMode = AuthMode.APIKEY;
        configuredMode = AuthMode.APIKEY;
        this.username = userName;
        credentials = Credentials.basic(userName, apiKey);
    }

    /**
     * True when a mode other than NONE is set and username is non-null and not a single space.
     */
    boolean hasCredentials() {
        if (authMode == AuthMode.NONE) {
            return false;
        }
        String username = this.username;
        return (username != null) && !username.equals(" ");
    }

    private enum AuthMode {
        NONE, USERPASS, APIKEY, TOKEN
    }

}
