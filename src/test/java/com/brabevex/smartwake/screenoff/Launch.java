/*
 * Walks the app breadth first from a queue of intents. Every activity intent is built, set up,
 * measured, printed and drawn to a file, and the activities and services it started are added to
 * the queue. Services are only created and started. The loop ends when a pass adds nothing new.
 */
package com.brabevex.smartwake.screenoff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: does the host's part. It resolves the launcher activity through the package manager,
 * creates it, then creates what it starts, as Android would, and for each screen prints its
 * visible texts and saves a PNG of its window under target/screens/. Run it with
 * mvn -B test -Dtest=Launch (it is not part of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// The first match is taken as the launcher activity.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

		Deque<Intent> toStart = new ArrayDeque<Intent>();
		toStart.add(main);
		File dir = new File("target/screens");
		dir.mkdirs();
		while (!toStart.isEmpty()) {
			Intent intent = toStart.poll();
			// The class name from the explicit component decides whether the intent is built as a
			// service or as an activity.
			Class<?> target = Class.forName(intent.getComponent().getClassName());
			if (Service.class.isAssignableFrom(target)) {
				// startCommand(0, 1) passes flags 0 and start id 1. The service gets no
				// screenshot, and continue skips to the next intent.
				Robolectric.buildService(target.asSubclass(Service.class), intent).create().startCommand(0, 1);
				System.out.println("== service started: " + target.getSimpleName());
				continue;
			}
			Activity activity = Robolectric.buildActivity(target.asSubclass(Activity.class), intent).setup().get();
			// Lets the screen's entry animations run to their end.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
			System.out.println("== screen: " + target.getSimpleName());
			View decor = activity.getWindow().getDecorView();
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			// Measuring and laying out the decor at exactly the display size means draw() fills
			// the bitmap of the same size.
			decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
			printTexts(decor);
			Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File(dir, target.getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				// Quality 100 is passed, and a file with the same simple name is overwritten.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   saved " + png.getPath());
			Intent next;
			// All started activities are drained, but only explicit ones in this package are
			// queued; implicit or outside intents are dropped.
			while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
					toStart.add(next);
				}
			}
			// Started services are read from the application's shadow and queued without a package
			// check.
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				toStart.add(next);
			}
		}
	}

	/**
	 * Depth first: a view that is not shown is skipped together with its whole subtree. Any
	 * TextView with non-empty text is printed, which includes subclasses such as Button.
	 */
	static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
