package es.zaltaren.sdk.v1;

/**
 * Receives the result of {@link ZaltarenLogin#login(android.content.Context, String, String, ZaltarenLoginResponseHandler)}.
 */
@Deprecated
public interface ZaltarenLoginResponseHandler {

    void onLogin(ZaltarenDataManager dataManager);

    void onWrongLogin();

    void onConnectionError();
}
