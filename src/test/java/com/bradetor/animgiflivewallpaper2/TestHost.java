package com.bradetor.animgiflivewallpaper2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app's preferences, GIF files on the storage, and the main looper. */
class TestHost {
	static final int RED = 0xffd32f2f, GREEN = 0xff388e3c, BLUE = 0xff1976d2, YELLOW = 0xffffeb3b;
	static final int WHITE = 0xffffffff, BLACK = 0xff000000;

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static String key(int id) {
		return context().getString(id);
	}

	static SharedPreferences prefs() {
		return context().getSharedPreferences(key(R.string.shared_prefs_name), Context.MODE_PRIVATE);
	}

	/** Copies the test GIF src/test/resources/gifs/name to the storage; returns its path. */
	static String gif(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "test/" + name);
		file.getParentFile().mkdirs();
		try (InputStream in = TestHost.class.getResourceAsStream("/gifs/" + name)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file.getPath();
	}

	static String defaultGif() {
		return Environment.getExternalStorageDirectory().getPath() + key(R.string.default_gif_file);
	}

	static String playlist(String... paths) {
		StringBuilder sb = new StringBuilder();
		for (String path : paths) sb.append('"').append(path).append("\"; ");
		return sb.toString();
	}

	static WallpaperService.Engine engine;
	static WallpaperSurface surface;

	/** The engine as the system makes it, with a surface, visible and its first frame drawn. */
	static WallpaperSurface startWallpaper() throws Exception {
		engine = Robolectric.setupService(AnimGifLiveWallpaper.class).onCreateEngine();
		surface = WallpaperSurface.attach(engine);
		idle();
		return surface;
	}

	/** Taps the preference with this title on a preference screen. */
	static Preference click(PreferenceActivity activity, String title) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Preference preference = (Preference) list.getItemAtPosition(i);
			if (title.equals(preference.getTitle())) {
				list.performItemClick(null, i, i);
				idle();
				return preference;
			}
		}
		throw new AssertionError(title);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static long nextDelay() {
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
	}

	/** Runs the main looper until the engine has drawn its next frame. */
	static void nextFrame() {
		for (int draws = surface.draws; draws == surface.draws; )
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(nextDelay()));
	}

	/** How long the engine holds the frame that it drew last, in ms. */
	static int heldFor() throws ReflectiveOperationException {
		Field delayTime = engine.getClass().getDeclaredField("delayTime");
		delayTime.setAccessible(true);
		return delayTime.getInt(engine);
	}

	static void doubleTap() {
		long t = SystemClock.uptimeMillis();
		for (long at : new long[] { t, t + 100 }) {
			engine.onTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
			engine.onTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		}
	}
}
