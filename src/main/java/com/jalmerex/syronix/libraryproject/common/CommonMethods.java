/*
 * Static helpers the map screens share, with no state beyond a Gson instance and constants.
 * saveClassObjectPreferences stores an object as its class name, a newline and its JSON, and
 * getPreferences rebuilds the object from that. Both, like the voice setting, go through Util's
 * preference store. The remaining helpers convert units, load assets and fonts, draw text into
 * bitmaps, animate or toggle views, and query device services.
 */
package com.jalmerex.syronix.libraryproject.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalmerex.syronix.libraryproject.utils.Typefaces;
import com.jalmerex.syronix.libraryproject.utils.Util;
import com.syronix.models.FloorInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Helpers shared by the map screens: views, preferences, assets, units and the device.
 * The view helpers do nothing for a view that is not bound (null).
 */
public class CommonMethods {

	private static final String TAG = "CommonMethods";
	private static final String VOICE_NAVIGATION = "enableVoiceNavigation";
	// Preference type of getPreferences: an object saved by saveClassObjectPreferences.
	public static final int PREFTYPE_CLASS_OBJECT = 3;
	private static final int WALKING_FEET_PER_MINUTE = 270;
	// A Bundle (the venue's extras, copied from its JSON) holds a class loader, which Gson can't write: it is left out.
	private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes field) {
			// Skips any field declared as Bundle, in every class Gson walks through.
			return field.getDeclaredClass() == Bundle.class;
		}

		@Override
		public boolean shouldSkipClass(Class<?> type) {
			return false;
		}
	}).create();

	public static int dpToPx(Context context, int dp) {
		// Example: 10 dp at density 2.625 is 26.25, which rounds to 26 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static void showCircularRevealAnimation(View view) {
		// Only sets the view visible at once; no animation runs here.
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public static void hideCircularRevealAnimation(View view) {
		// INVISIBLE rather than GONE, so the view keeps its place in the layout.
		if (view != null) {
			view.setVisibility(View.INVISIBLE);
		}
	}

	public static void showView(View view, int animation, Context context) {
		if (view != null) {
			view.startAnimation(AnimationUtils.loadAnimation(context, animation));
			view.setVisibility(View.VISIBLE);
		}
	}

	public static void hideView(View view, int animation, Context context) {
		if (view != null) {
			view.startAnimation(AnimationUtils.loadAnimation(context, animation));
			view.setVisibility(View.INVISIBLE);
		}
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view supplies only the window token, so it must not be null, unlike in the other
		// view helpers.
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void setFontHelvetica(TextView textView) {
		setFont(textView, "fonts/Helvetica.ttf");
	}

	public static void setFontOpenSans(TextView textView) {
		setFont(textView, "fonts/OpenSans-Regular.ttf");
	}

	private static void setFont(TextView textView, String assetPath) {
		if (textView != null) {
			android.graphics.Typeface typeface = Typefaces.get(textView.getContext(), assetPath);
			// When Typefaces.get returns null, the view keeps its current font.
			if (typeface != null) {
				textView.setTypeface(typeface);
			}
		}
	}

	// Spoken instructions are on until the user turns them off.
	public static boolean getEnableVoiceNavigation(Context context) {
		return Util.getPreferences(context).getBoolean(VOICE_NAVIGATION, true);
	}

	public static void setEnableVoiceNavigation(boolean enable, Context context) {
		Util.getPreferences(context).putBoolean(VOICE_NAVIGATION, enable);
	}

	/**
	 * Reads back what saveClassObjectPreferences saved under the key, or null when nothing
	 * (or nothing readable) is saved.
	 */
	public static Object getPreferences(Context context, String key, int type) {
		try {
			String saved = Util.getPreferences(context).getString(key, null);
			// Only the class-object type is read; any other type gives null, even when a value is
			// saved.
			if (saved == null || type != PREFTYPE_CLASS_OBJECT) {
				return null;
			}
			// Example: "com.syronix.models.VenueInfo\n{...}" splits at the first newline into the
			// class name and the JSON, and later newlines stay in the JSON. With no newline,
			// substring(0, -1) throws and the catch returns null.
			int separator = saved.indexOf('\n');
			return GSON.fromJson(saved.substring(separator + 1),
					Class.forName(saved.substring(0, separator)));
		} catch (Exception e) {
			// Every failure ends here as null, whether the class is unknown or the JSON is
			// malformed.
			Log.e(TAG, e + " at getPreferences " + key);
			return null;
		}
	}

	// The class name goes first, so getPreferences can rebuild the object.
	public static void saveClassObjectPreferences(Context context, String key, Object object) {
		// The object must not be null, since its class name is read first.
		Util.getPreferences(context).putString(key,
				object.getClass().getName() + "\n" + GSON.toJson(object));
	}

	public static String readFromAssetFile(String fileName, Context context) throws Exception {
		// try-with-resources closes the asset stream even when reading fails; the failure itself
		// is thrown on to the caller.
		try (InputStream input = context.getAssets().open(fileName)) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies 4 KB at a time until read returns -1 at the end of the stream.
			for (int read; (read = input.read(buffer)) != -1; ) {
				content.write(buffer, 0, read);
			}
			// Decoded only once all bytes are in, so a UTF-8 character split across two chunks
			// stays whole.
			return new String(content.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	public static int meterToFeet(double meters) {
		// Example: 10 m × 3.28084 = 32.8, which rounds to 33 ft.
		return (int) Math.round(meters * 3.28084);
	}

	// Minutes needed to walk the distance in feet, rounded up.
	public static int timeToWalk(int feet) {
		// The double division keeps the fraction: 300 ft / 270 = 1.11, rounded up to 2 minutes,
		// where integer division would give 1. 0 ft gives 0.
		return (int) Math.ceil(feet / (double) WALKING_FEET_PER_MINUTE);
	}

	public static String getFloorName(int floor) {
		return String.valueOf(floor);
	}

	// The number of the floor whose floor plan has the id, ignoring case; -99 when none has.
	public static int getFloorNumberFromFlooplanId(List<FloorInfo> floors, String floorPlanId) {
		for (FloorInfo floor : floors) {
			// The first match wins. A null id never matches, because equalsIgnoreCase(null) is
			// false.
			if (floor.getFloorPlanId() != null && floor.getFloorPlanId().equalsIgnoreCase(floorPlanId)) {
				return floor.getFloorNumber();
			}
		}
		return -99;
	}

	public static boolean isGpsEnable(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Tells only whether the GPS provider is switched on, not whether a fix is available.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	// Positioning needs an accelerometer and a magnetometer.
	public static boolean isSensorPresent(Context context) {
		SensorManager sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
				&& sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
	}

	public static Bitmap textAsBitmap(Context context, String text, int textSize, int textColor) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// textSize is taken in dp and turned into pixels.
		paint.setTextSize(dpToPx(context, textSize));
		paint.setColor(textColor);
		paint.setTextAlign(Paint.Align.LEFT);
		// ascent is negative above the baseline, so its negation sets the baseline low enough for
		// the tallest glyph to fit from y = 0.
		float baseline = -paint.ascent();
		// Adding 0.5 and truncating rounds to the nearest pixel. The floor of 1 keeps createBitmap
		// from getting a zero size, so an empty string still gives a 1-pixel-wide bitmap.
		int width = Math.max(1, (int) (paint.measureText(text) + 0.5f));
		int height = Math.max(1, (int) (baseline + paint.descent() + 0.5f));
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// With left alignment, x = 0 starts the text at the bitmap's left edge.
		new Canvas(image).drawText(text, 0, baseline, paint);
		return image;
	}

	public static String getWifiMACAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getMacAddress();
	}

	public static String getRandomUniqueID() {
		return UUID.randomUUID().toString();
	}

	public static String getDate(long timeStamp) {
		// Formatted in the device's default time zone, with US digits, so the output doesn't
		// change with the locale.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeStamp));
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
