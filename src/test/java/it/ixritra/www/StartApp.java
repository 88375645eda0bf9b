/*
 * Walks the app's real start-up path and asserts nothing. The launcher activity is built first,
 * and then a polling loop turns each intent the app starts into an activity of the named class, so
 * hand-overs from screen to screen actually run. Native graphics mode is needed because every
 * screen reached is drawn from its decor view into a PNG.
 */
package it.ixritra.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users do, from the launcher activity, with Robolectric as the host: each
 * activity that the app starts is created from the app's intent. Prints the texts of every screen
 * it reaches, writes a screenshot of each to target/screens/, and stops once the home listing has
 * loaded (or after 60 s). Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ContentServer.ensureStarted();
		setUpNativeRuntime();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashScreenActivity.class.getName());
		// setup() runs create, start, resume and makes the window visible, so the splash screen's
		// own start-up code runs here.
		Activity current = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		AppTest.settle(500);
		show(current);
		// The 60 s is wall-clock time and counts every settle, so a slow screen shortens the time
		// left for later ones.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			// Robolectric records started activities instead of launching them, and
			// getNextStartedActivity removes the oldest one, so each intent is built into an
			// activity only once.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> kind = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				// The previous activity is neither paused nor destroyed; only the newest one is
				// checked and shown.
				current = Robolectric.buildActivity(kind, next).setup().get();
			}
			AppTest.settle(200);
			// The check runs on every pass, even with no new intent, because the list may fill in
			// after its activity was built.
			if (current instanceof ListingActivity && loaded(current)) {
				// Further settling before the last screenshot gives work posted after the list
				// first counts as loaded time to run.
				AppTest.settle(1500);
				show(current);
				System.out.println("Settled on the home listing.");
				return;
			}
		}
		// Reached only on timeout; the last activity built is still shown so the stuck screen can
		// be seen.
		show(current);
		System.out.println("Stopped after 60 s without a loaded listing.");
	}

	/**
	 * The native graphics runtime builds its table of JNI classes on the first call that hands it a
	 * file descriptor or an NIO buffer, and keeps each caller's JNIEnv in one global meanwhile: when
	 * two threads make that first call at once (ImageManager decodes on several), the build can run
	 * on the other thread's JNIEnv, a class lookup fails and the JVM aborts ("Class not found:
	 * java/nio/..."). One such call here, before the app starts any thread, builds it safely.
	 */
	private static void setUpNativeRuntime() throws Exception {
		try (FileInputStream icon = new FileInputStream("src/main/res/drawable/icon.png")) {
			BitmapFactory.decodeFileDescriptor(icon.getFD());
		}
	}

	/**
	 * Both must hold: the loading screen gone and at least two row views laid out in the ListView,
	 * which counts laid-out children rather than adapter items.
	 */
	private static boolean loaded(Activity a) {
		ListView list = a.findViewById(android.R.id.list);
		return a.findViewById(R.id.loading_screen).getVisibility() == View.GONE && list.getChildCount() > 1;
	}

	private static void show(Activity a) throws Exception {
		System.out.println("== " + a.getClass().getSimpleName());
		List<String> texts = new ArrayList<String>();
		View root = a.getWindow().getDecorView();
		collect(root, texts);
		for (String t : texts) System.out.println("   " + t);
		// Needs a laid-out decor view, as a width or height of 0 makes createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File dir = new File("target/screens");
		dir.mkdirs();
		// The file is named by the activity's simple class name, so a later screen of the same
		// class overwrites the earlier one.
		try (FileOutputStream out = new FileOutputStream(new File(dir, a.getClass().getSimpleName() + ".png"))) {
			// PNG is lossless, so the quality of 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Depth-first in child order; a view that is INVISIBLE or GONE hides its whole subtree, even
	 * children that are themselves VISIBLE.
	 */
	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
