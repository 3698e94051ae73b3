package com.syronix.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.Locale;

/**
 * Helpers of the map library: units, screen, network, distances and the bitmaps of the labels.
 */
public class Utils {
    private static final String TAG = "Utils";
    /**
     * Set when an error listener is given; the library then reports what it catches.
     */
    public static boolean showDebugInfo = false;

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * The language the venue API answers in: the device's.
     */
    public static String getLanguageParamValueForAPICalls() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static Network getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetwork();
    }

    public static boolean isBaroPresent(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * The largest zoom at which the box between the two corners fits a view of the given size in pixels
     * (256-pixel Mercator tiles).
     */
    public static double getBoundsZoomLevel(LatLng northeast, LatLng southwest, int width, int height) {
        double latFraction = (latRad(northeast.latitude) - latRad(southwest.latitude)) / Math.PI;
        double lngDiff = northeast.longitude - southwest.longitude;
        double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;
        double latZoom = Math.log(height / 256.0 / latFraction) / Math.log(2);
        double lngZoom = Math.log(width / 256.0 / lngFraction) / Math.log(2);
        return Math.min(latZoom, lngZoom);
    }

    private static double latRad(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.max(Math.min(Math.log((1 + sin) / (1 - sin)) / 2, Math.PI), -Math.PI) / 2;
    }

    /**
     * Metres between two points on the earth.
     */
    public static float getDistanceBetweenTwoPoint(LatLng from, LatLng to) {
        return (float) SphericalUtil.computeDistanceBetween(from, to);
    }

    /**
     * The point the given metres away from the start, in the heading's direction (degrees from north).
     */
    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        return SphericalUtil.computeOffset(from, distance, heading);
    }

    private static Paint textPaint(Context context, int textSize, int color, String fontPath) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(dpToPx(context, textSize));
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(getTypeface(context, fontPath));
        return paint;
    }

    private static Typeface getTypeface(Context context, String fontPath) {
        if (fontPath == null || fontPath.isEmpty())
            return Typeface.DEFAULT;
        try {
            return Typeface.createFromAsset(context.getAssets(), fontPath);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return Typeface.DEFAULT;
        }
    }

    private static Bitmap drawText(String text, Paint fill, Paint stroke) {
        float baseline = -fill.ascent();
        int padding = stroke != null ? (int) Math.ceil(stroke.getStrokeWidth()) : 0;
        int width = Math.max(1, (int) (fill.measureText(text) + 0.5f) + 2 * padding);
        int height = Math.max(1, (int) (baseline + fill.descent() + 0.5f) + 2 * padding);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        if (stroke != null)
            canvas.drawText(text, padding, baseline + padding, stroke);
        canvas.drawText(text, padding, baseline + padding, fill);
        return image;
    }

    /**
     * The text as a bitmap, in the given size (dp) and colour.
     */
    public static Bitmap textAsBitmap(Context context, String text, int textSize, int textColor) {
        return drawText(text, textPaint(context, textSize, textColor, null), null);
    }

    /**
     * The text under an icon, outlined in the highlight colour. A dimmed label is drawn at 40 % opacity; with
     * iconOnly (a label zoomed out past its start zoom) the text is left out.
     */
    public static Bitmap textAsBitmap(Context context, Bitmap icon, String text, int textSize, int textColor, int highlightColor,
                                      int strokeWidth, String fontPath, boolean iconOnly, boolean isDimming) {
        Bitmap textImage = !iconOnly && text != null && !text.isEmpty()
                ? textAsBitmapwithBorder(context, text, textSize, textColor, highlightColor, strokeWidth, fontPath, false) : null;
        int width = Math.max(icon.getWidth(), textImage != null ? textImage.getWidth() : 0);
        int height = icon.getHeight() + (textImage != null ? textImage.getHeight() : 0);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (isDimming)
            paint.setAlpha(100);
        canvas.drawBitmap(icon, (width - icon.getWidth()) / 2f, 0, paint);
        if (textImage != null)
            canvas.drawBitmap(textImage, (width - textImage.getWidth()) / 2f, icon.getHeight(), paint);
        return image;
    }

    /**
     * The text outlined in the highlight colour with the given stroke width (none for 0).
     */
    public static Bitmap textAsBitmapwithBorder(Context context, String text, int textSize, int textColor, int highlightColor,
                                                int strokeWidth, String fontPath, boolean isDimming) {
        Paint fill = textPaint(context, textSize, textColor, fontPath);
        Paint stroke = null;
        if (strokeWidth > 0) {
            stroke = textPaint(context, textSize, highlightColor, fontPath);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(dpToPx(context, strokeWidth));
        }
        if (isDimming) {
            fill.setAlpha(100);
            if (stroke != null)
                stroke.setAlpha(100);
        }
        return drawText(text, fill, stroke);
    }

    /**
     * Sets the font from the app's assets; a font that can't be loaded leaves the view's own.
     */
    public static void setCustomFont(TextView textView, String fontPath) {
        if (fontPath == null || fontPath.isEmpty())
            return;
        try {
            textView.setTypeface(Typeface.createFromAsset(textView.getContext().getAssets(), fontPath));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * A drawable (a vector too) drawn into a bitmap in the given colour.
     */
    public static BitmapDescriptor bitmapDescriptorFromVector(Context context, int drawableId, int color) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId).mutate());
        DrawableCompat.setTint(drawable, color);
        int width = Math.max(1, drawable.getIntrinsicWidth()), height = Math.max(1, drawable.getIntrinsicHeight());
        drawable.setBounds(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
