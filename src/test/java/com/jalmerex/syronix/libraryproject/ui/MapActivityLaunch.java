package com.jalmerex.syronix.libraryproject.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

/**
 * The app screen's start (README, Starts): starts the stand-in servers, launches MapActivity under
 * Robolectric with the extras given as system properties (-DstoreID, -DselectedVenue, -Dcenters,
 * -Dsearchzone), runs its looper for -Dseconds (default 10), then saves a screenshot and the text
 * on screen in target/launch/. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class MapActivityLaunch {

	@Test
	public void launch() throws Exception {
		VenueHost.startServers();

		Intent intent = new Intent();
		for (String extra : new String[] {"storeID", "centers", "searchzone"}) {
			if (System.getProperty(extra) != null) {
				intent.putExtra(extra, System.getProperty(extra));
			}
		}
		if (System.getProperty("selectedVenue") != null) {
			intent.putExtra("selectedVenue", Integer.parseInt(System.getProperty("selectedVenue")));
		}
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent)
				.setup().visible();
		long seconds = Long.parseLong(System.getProperty("seconds", "10"));
		for (long step = 0; step < seconds * 10; step++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
		try (PrintWriter file = new PrintWriter(new File(out, "MapActivity.txt"), "UTF-8")) {
			file.print(text);
		}
		System.out.println("screenshot and text in " + out + "\n" + text);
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
