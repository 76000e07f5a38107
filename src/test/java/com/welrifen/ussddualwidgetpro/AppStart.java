/*
 * Robolectric test that starts the app as a launcher would, follows up to three activities that
 * finish at once after starting another, then prints the visible texts of the last screen and
 * saves its drawing as target/start.png.
 */
package com.welrifen.ussddualwidgetpro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The README's start: Robolectric plays the phone; the launcher activity comes from the manifest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// The first launcher match is taken; an empty list makes get(0) throw and fails the test.
		String name = found.get(0).activityInfo.name;
		System.out.println("Launcher activity: " + name);
		// The intent names the class, so the activity built below receives it with its component
		// set.
		main.setClassName(RuntimeEnvironment.getApplication(), name);
		Activity a = launch(name, main);
		// Each hop takes the next activity the finishing one started; if none was started, or it
		// has no component, the loop stops on the current one. An activity that finishes in
		// onCreate after starting another costs one hop.
		for (int hops = 0; a.isFinishing() && hops < 3; hops++) {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null || next.getComponent() == null) break;
			System.out.println("Opened: " + next.getComponent().getClassName());
			a = launch(next.getComponent().getClassName(), next);
		}
		View decor = a.getWindow().getDecorView();
		print(decor);
		// Math.max keeps the bitmap at least 1 by 1, since createBitmap rejects zero sizes when
		// the view was never laid out.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		// The path is relative to the test's working directory, and the target folder must already
		// exist for the stream to open.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	/** Like the phone: an activity that finishes in onCreate is not resumed. */
	@SuppressWarnings("unchecked")
	private static Activity launch(String name, Intent intent) throws Exception {
		ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).create();
		if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
		// Idling the main looper runs work posted during the lifecycle calls before the activity
		// is returned.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return c.get();
	}

	private static void print(View v) {
		// Only visible TextViews with text are printed; a hidden parent does not stop its visible
		// children from being printed.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
			System.out.println("  text: " + ((TextView) v).getText());
		// Children are visited depth-first in order, so the output follows the view tree.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
