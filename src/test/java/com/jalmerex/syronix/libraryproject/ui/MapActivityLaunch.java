package com.jalmerex.syronix.libraryproject.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.jalmerex.syronix.libraryproject.R;
import com.syronix.ui.SyronixMapFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

/**
 * The app screen's start (README, Starts): starts the stand-in servers, launches MapActivity under
 * Robolectric with the extras given as system properties (-DstoreID, -DselectedVenue, -Dcenters,
 * -Dsearchzone) on a phone that may position its user, with a last fix and then a fix every second
 * at -Dlat/-Dlng (default: by store A01 of the sample venue), runs its looper for -Dseconds
 * (default 10), then saves a screenshot and the text on screen, the dialog, the last toast and the
 * blue dot in target/launch/. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class MapActivityLaunch {

	@Test
	public void launch() throws Exception {
		VenueHost.startServers();
		// view animations advance only in the frames that drawFrame draws, as on a device
		ShadowView.setUseRealViewAnimations(true);

		Intent intent = new Intent();
		for (String extra : new String[] {"storeID", "centers", "searchzone"}) {
			if (System.getProperty(extra) != null) {
				intent.putExtra(extra, System.getProperty(extra));
			}
		}
		if (System.getProperty("selectedVenue") != null) {
			intent.putExtra("selectedVenue", Integer.parseInt(System.getProperty("selectedVenue")));
		}
		double lat = Double.parseDouble(System.getProperty("lat", "49.0053"));
		double lng = Double.parseDouble(System.getProperty("lng", "2.57672"));
		LocationManager locations = VenueHost.allowPositioning();
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, VenueHost.fix(lat, lng, 5, null));
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent)
				.setup().visible();
		long seconds = Long.parseLong(System.getProperty("seconds", "10"));
		for (long step = 0; step < seconds * 10; step++) {
			Thread.sleep(100);
			if (step % 10 == 9) {
				shadowOf(locations).simulateLocation(VenueHost.fix(lat, lng, 5, null));
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			drawFrame(controller.get().getWindow().getDecorView());
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing()) {
					drawFrame(dialog.getWindow().getDecorView());
				}
			}
		}

		File out = new File(System.getProperty("out", "target/launch"));
		out.mkdirs();
		View screen = controller.get().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream png = new FileOutputStream(new File(out, "MapActivity.png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		StringBuilder text = new StringBuilder();
		collectText(screen, text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append("-- dialog --\n");
			collectText(dialog.getWindow().getDecorView(), text);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			text.append("-- last toast --\n").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		JSONObject blueDot = ((SyronixMapFragment) controller.get().getSupportFragmentManager()
				.findFragmentById(R.id.map_container)).getUserLastLocation();
		if (blueDot != null && blueDot.has("latitude")) {
			text.append("-- blue dot --\n").append(blueDot.getDouble("latitude")).append(", ")
					.append(blueDot.getDouble("longitude")).append(" on floor ").append(blueDot.getInt("userFloor"))
					.append('\n');
		}
		try (PrintWriter file = new PrintWriter(new File(out, "MapActivity.txt"), "UTF-8")) {
			file.print(text);
		}
		System.out.println("screenshot and text in " + out + "\n" + text);
	}

	/**
	 * A frame of the device's screen: the view animations of a window on screen advance to now.
	 * Views outside a window, such as those of a dismissed dialog, don't animate.
	 */
	private static void drawFrame(View view) {
		Animation animation = view.getAnimation();
		if (animation != null) {
			if (!animation.isInitialized()) {
				View parent = (View) view.getParent();
				animation.initialize(view.getWidth(), view.getHeight(), parent.getWidth(), parent.getHeight());
			}
			animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				drawFrame(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void collectText(View view, StringBuilder text) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
