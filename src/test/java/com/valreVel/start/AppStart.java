/*
 * Boots the app as the launcher would. It asks the package manager for the manifest's launch
 * intent, builds that activity with the intent, and runs the main looper for two simulated seconds
 * so posted work has landed. It then measures, lays out and draws the window's decor view at the
 * display size into a PNG, and walks the view tree printing the visible, non-blank texts. Measure
 * and layout are called by hand before draw so every view has a size when it is drawn.
 */
package com.valreVel.start;

import android.app.Activity;
import android.content.Context;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the app the way the system does (the launcher intent from the
 * manifest, the application class, the launcher activity), lays it out at a phone size, writes
 * target/start-screen.png and prints the texts on screen. Not part of the test suite (run by name).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		System.out.println("application: " + context.getClass().getName());
		// The intent comes from the manifest's MAIN/LAUNCHER entry; if there is none, launch is
		// null and the next line throws NullPointerException.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String name = launch.getComponent().getClassName();
		System.out.println("launcher activity: " + name);
		Class<? extends Activity> type;
		try {
			// Only a missing class is caught, and returning then passes the run; a class that is
			// not an Activity throws ClassCastException from asSubclass.
			type = Class.forName(name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			System.out.println(name + " is not in the build yet.");
			return;
		}
		// Passing launch makes getIntent() in the activity match a real start, and setup() runs it
		// through create, start, resume and visible.
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		View root = activity.getWindow().getDecorView();
		// The xhdpi qualifier means density 2, so the 360x640 dp configuration gives 720x1280 px
		// here.
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and the target folder must
		// already exist or FileOutputStream throws.
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen (" + width + "x" + height + "): " + png.getAbsolutePath());
		System.out.println("texts on screen:");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// A hidden or gone view ends the walk for its whole subtree, since its children cannot
		// show either.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Blank texts are skipped, and newlines are flattened so each view prints on one line.
			if (text != null && text.toString().trim().length() > 0) {
				System.out.println("  " + text.toString().trim().replace('\n', ' '));
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
