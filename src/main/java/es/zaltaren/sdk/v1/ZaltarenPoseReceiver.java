/*
 * Callback interface with one method for a pose and one for an invalid raw location.
 */
package es.zaltaren.sdk.v1;

@Deprecated
public interface ZaltarenPoseReceiver {
    @Deprecated
    void onPoseReceived(ZaltarenLocation pose);

    @Deprecated
    void onInvalidPoseReceived(ZaltarenLocation rawLocation);
}
