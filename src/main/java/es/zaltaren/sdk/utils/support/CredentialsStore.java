package es.zaltaren.sdk.utils.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import es.zaltaren.sdk.communication.fetch.credentials.Credentials;

/**
 * Reads the account that the app declares in its manifest, as application meta-data
 * {@link #EMAIL_KEY} and {@link #API_KEY_KEY}.
 */
public class CredentialsStore {

    public static final String EMAIL_KEY = "es.zaltaren.sdk.API_USER";
    public static final String API_KEY_KEY = "es.zaltaren.sdk.API_KEY";

    /**
     * @return the declared credentials, or null when the manifest lacks either of them.
     */
    public static Credentials loadCredentials(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || metaData.getString(EMAIL_KEY) == null
                    || metaData.getString(API_KEY_KEY) == null) {
                return null;
            }
            return new Credentials(metaData.getString(EMAIL_KEY), metaData.getString(API_KEY_KEY));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
