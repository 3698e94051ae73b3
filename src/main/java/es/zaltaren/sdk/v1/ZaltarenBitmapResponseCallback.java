/*
 * Reports either the loaded bitmap or a ZaltarenDataManagerError describing the failure.
 */
package es.zaltaren.sdk.v1;

import android.graphics.Bitmap;

@Deprecated
public interface ZaltarenBitmapResponseCallback {

    void onSuccess(Bitmap bitmap);

    void onError(ZaltarenDataManagerError error);
}
