package es.zaltaren.sdk.v1;

/**
 * Receives the errors and warnings of {@link ZaltarenIPSManager}.
 */
@Deprecated
public interface ZaltarenSensorErrorListener {

    void onError(ZaltarenError error);
}
