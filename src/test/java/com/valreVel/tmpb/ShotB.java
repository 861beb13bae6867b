package com.valreVel.tmpb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotB {
	void shot(String cls, Intent i, String name) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		i.setClassName(context, cls);
		Activity activity = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), i).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View root = activity.getWindow().getDecorView();
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("/tmp/B/" + name + ".png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
	}
	@Test public void shots() throws Exception {
		shot("com.valreVel.alarmClock.AlarmConfigActivity", new Intent().putExtra("AlarmType", 2000), "time");
		shot("com.valreVel.alarmClock.AlarmConfigActivity", new Intent().putExtra("AlarmType", 2001), "cycle");
		shot("com.valreVel.alarmClock.AlarmConfigActivity", new Intent().putExtra("AlarmType", 2003), "nap");
		shot("com.valreVel.alarmClock.StartTimeActivity", new Intent(), "start");
		shot("com.valreVel.alarmClock.SuggestedWakeUpActivity", new Intent(), "wake");
		shot("com.valreVel.alarmClock.SuggestedBedTimesActivity", new Intent(), "bed");
	}
}
