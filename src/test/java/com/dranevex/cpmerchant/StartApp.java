/*
 * Runs the app once for inspection rather than asserting anything. It starts the stub server on
 * the port given in GlobalApplication.host and launches InputPhoneActivity. It follows the started
 * intent to the splash, lets three seconds pass and reports where the splash goes, then captures
 * the phone input screen. The server is stopped in finally, so a failed launch does not leave the
 * port bound.
 */
package com.dranevex.cpmerchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranevex.cpmerchant.activity.InputPhoneActivity;
import com.dranevex.stubserver.MerchantServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (Robolectric) with the stand-in server, from the launcher as Android
 * would: GlobalApplication, then InputPhoneActivity, which on first boot opens the splash. Prints
 * the texts of each screen and writes a PNG of it under target/. Not part of the test run (its
 * name does not end in Test): mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// host is read as name:port, and the text after the colon is the port, so a host without
		// one throws here.
		MerchantServer server = new MerchantServer(Integer.parseInt(GlobalApplication.host.split(":")[1]));
		server.start();
		try {
			Activity launcher = Robolectric.buildActivity(InputPhoneActivity.class,
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
			Intent next = shadowOf(launcher).getNextStartedActivity();
			Activity splash = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			show(splash, "splash");
			// Advances the main looper's clock by three seconds so the splash's delayed work runs
			// and it starts its next screen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			Intent back = shadowOf(splash).getNextStartedActivity();
			System.out.println("splash leaves for " + back.getComponent().getShortClassName());
			show(launcher, "input-phone");
		} finally {
			server.stop();
		}
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(root);
		// The decor view has no size until it is measured and laid out, so it is sized to exactly
		// 480 by 800 to match the bitmap before drawing.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Hidden or gone views, and everything under them, are skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// An empty TextView prints its hint in parentheses instead, and one with no hint
			// prints (null).
			String text = tv.getText().length() > 0 ? tv.getText().toString() : "(" + tv.getHint() + ")";
			System.out.println("  " + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
