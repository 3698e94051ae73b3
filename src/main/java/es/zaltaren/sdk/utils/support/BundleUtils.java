package es.zaltaren.sdk.utils.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class BundleUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd-HH-mm-ss";

    private BundleUtils() {
    }

    /**
     * @return the device's Android id (64 hexadecimal bits) as a number, or 0 when it has none.
     */
    public static long getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return 0L;
        }
        try {
            return Long.parseUnsignedLong(androidId, 16);
        } catch (NumberFormatException e) {
            return androidId.hashCode();
        }
    }

    /**
     * @return true when the device has a connected network.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return the text with each character outside [A-Za-z0-9._-] replaced by '_', fit for a
     * file name.
     */
    public static String sanitize(String text) {
        return text.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
    }

    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(text);
    }

    /**
     * @return true when both bundles are null, or hold the same keys with equal values.
     */
    public static boolean equalBundles(Bundle one, Bundle two) {
        if (one == null || two == null) {
            return one == two;
        }
        if (!one.keySet().equals(two.keySet())) {
            return false;
        }
        for (String key : one.keySet()) {
            Object a = one.get(key);
            Object b = two.get(key);
            if (a instanceof Bundle && b instanceof Bundle) {
                if (!equalBundles((Bundle) a, (Bundle) b)) {
                    return false;
                }
            } else if (a == null ? b != null : !a.equals(b)) {
                return false;
            }
        }
        return true;
    }
}
