/*
 * Drives the app under Robolectric with native graphics, starting from whatever activity the
 * package's launcher intent resolves to and going on to the home screen. Along the way it prints
 * each visible text with its view id and renders the decor view to a PNG file. The looper is
 * stepped by hand because the background loads run on real threads.
 */
package com.jalmerio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmerio.activity.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): the launcher intent, past the splash and
 * the version check, to the home screen, which it prints and saves as target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		Intent launcher = context().getPackageManager().getLaunchIntentForPackage("com.jalmerio");
		// The launcher activity is looked up by name from the package manager, so the test follows
		// whichever activity the intent maps to.
		String name = context().getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
		Activity splash = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
		System.out.println("launcher: " + name);
		// Advances the main looper's clock four seconds so that delayed messages posted by the
		// splash can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// until also idles the looper on each poll, so the splash finishing is seen once its
		// background work ends.
		until(() -> splash.isFinishing());
		// Robolectric records the started intent but does not launch it, so MainActivity is built
		// from that intent by hand.
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		View root = home.getWindow().getDecorView();
		// Waits until the view code_vipdy_1 shows non-empty text; a missing view counts as empty.
		until(() -> !"".equals(text(home, "code_vipdy_1")));
		// Gives the remaining background loads time, then drains the main looper once so their
		// results reach the views before printing.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("home screen (" + next.getComponent().getClassName() + "):");
		print(root);
		// The decor view is given an exact 720 by 2400 size and laid out by hand before it is
		// drawn into a bitmap of the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 2400);
		Bitmap shot = Bitmap.createBitmap(720, 2400, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory, and opening the stream throws if target
		// does not exist.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/home.png");
	}

	private static String text(Activity a, String id) {
		View v = a.findViewById(a.getResources().getIdentifier(id, "id", "com.jalmerio"));
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	/**
	 * Depth-first walk over the view tree that prints each visible TextView with text, labelled
	 * with its resource entry name or with a dash when it has no id.
	 */
	private static void print(View v) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
			String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-";
			System.out.println("  " + id + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
