package com.bradetor.animgiflivewallpaper2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app in its host, Robolectric. It taps the app icon as Android's launcher
 * does, starts the wallpaper service and its engine as the wallpaper picker does, lets the engine
 * play the default GIF on a 480x800 surface, and writes what the wallpaper, the settings screen
 * and the GIF picker show to target/wallpaper.png, target/settings.png and target/picker.png.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity launcher = Robolectric.buildActivity(AppLauncherActivity.class, launch).setup().get();
		System.out.println("App icon opens: " + shadowOf(launcher).getNextStartedActivity());

		AnimGifLiveWallpaper service = Robolectric.setupService(AnimGifLiveWallpaper.class);
		System.out.println("Wallpaper service shows: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		WallpaperSurface surface = WallpaperSurface.attach(service.onCreateEngine());
		Looper looper = Looper.getMainLooper();
		shadowOf(looper).idle();
		while (surface.draws < 12) {
			long delay = shadowOf(looper).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
			Thread.sleep(delay);
			shadowOf(looper).idleFor(Duration.ofMillis(delay));
			System.out.printf("Wallpaper drawing %d, after %d ms: #%08x at the centre%n", surface.draws, delay, surface.pixel(240, 400));
		}
		save(surface.bitmap, "wallpaper.png");

		Activity settings = Robolectric.buildActivity(AnimGifLiveWallpaperSettings.class).setup().get();
		shadowOf(looper).idle();
		save(settings, "settings.png");
		Activity picker = Robolectric.buildActivity(GifPickerActivity.class).setup().get();
		// the thumbnails are made in the background
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(looper).idleFor(Duration.ofMillis(100));
		}
		save(picker, "picker.png");
	}

	private static void save(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		view.measure(View.MeasureSpec.makeMeasureSpec(WallpaperSurface.WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(WallpaperSurface.HEIGHT, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, WallpaperSurface.WIDTH, WallpaperSurface.HEIGHT);
		Bitmap bitmap = Bitmap.createBitmap(WallpaperSurface.WIDTH, WallpaperSurface.HEIGHT, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		save(bitmap, name);
	}

	private static void save(Bitmap bitmap, String name) throws Exception {
		try (FileOutputStream out = new FileOutputStream("target/" + name)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/" + name);
	}
}
