/*
 * Plays the wallpaper engine under Robolectric and checks it by sampling surface pixels and frame
 * hold times. Each test writes preferences first, then calls startWallpaper, then moves the
 * emulated main looper one frame at a time with nextFrame; a preference committed during playback
 * takes effect at the next frame. The default GIF's frames are red 300 ms, green 600 ms and blue
 * 900 ms, and zero.gif shows yellow.
 */
package com.bradetor.animgiflivewallpaper2;

import static com.bradetor.animgiflivewallpaper2.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperPlaybackTest {

	/**
	 * The time left before the next scheduled task must lie in (expected/2, expected]: for 300
	 * that is 151 to 300, since some of the wait may already have passed.
	 */
	private static void assertDelay(long expected, long delay) {
		assertTrue("delay " + delay + " for " + expected, delay <= expected && delay > expected / 2);
	}

	@Test
	public void playsTheDefaultGifFramesForTheirDelays() throws Exception {
		WallpaperSurface surface = startWallpaper();
		assertTrue(new File(defaultGif()).isFile());
		assertEquals(RED, surface.pixel(240, 400));
		assertDelay(300, nextDelay());
		int[] colours = { GREEN, BLUE, RED }, delays = { 600, 900, 300 };
		for (int i = 0; i < 3; i++) {
			nextFrame();
			assertEquals(colours[i], surface.pixel(240, 400));
			assertEquals(delays[i], heldFor());
		}

		// The test expects a setting change to restart from frame 0, so red is held 300 / 2 = 150
		// ms.
		prefs().edit().putFloat(key(R.string.key_gif_speed), 2f).commit();
		nextFrame();
		assertEquals(RED, surface.pixel(240, 400));
		assertEquals(150, heldFor());
	}

	@Test
	public void zeroDelayWorkaroundHoldsZeroDelayFrames() throws Exception {
		prefs().edit().putString(key(R.string.key_url), playlist(gif("zero.gif"))).commit();
		startWallpaper();
		// The workaround is on by default and holds a 0 ms frame for 100 ms.
		assertEquals(100, heldFor());
		assertDelay(100, nextDelay());
		prefs().edit().putBoolean(key(R.string.key_zero_delay_workaround), false).commit();
		nextFrame();
		assertEquals(0, heldFor());
	}

	@Test
	public void fittingModesPlaceTheFrame() throws Exception {
		prefs().edit().putString(key(R.string.key_resize_mode), "center").putBoolean(key(R.string.key_has_margin), false)
				.putInt(key(R.string.key_back_color), 0xff2196f3).commit();
		WallpaperSurface surface = startWallpaper();
		// 120x120 in the middle of 480x800
		assertEquals(RED, surface.pixel(240, 400));
		// The 120x120 frame spans x 180..300 and y 340..460; (185, 345) lies just inside its
		// top-left corner, which is white.
		assertEquals(WHITE, surface.pixel(185, 345));
		assertEquals(0xff2196f3, surface.pixel(175, 400));
		assertEquals(0xff2196f3, surface.pixel(240, 335));

		// fitBest below a 25 px margin: 775x775, panned by the home screen offset
		prefs().edit().putString(key(R.string.key_resize_mode), "fitBest").putBoolean(key(R.string.key_has_margin), true).commit();
		nextFrame();
		assertEquals(0xff2196f3, surface.pixel(240, 20));
		assertEquals(WHITE, surface.pixel(240, 30));
		// The 775 px frame is 295 px wider than the screen: offset 0 puts its centre column at x
		// 387, and offset 1 moves it left by 295 to x 92.
		engine.onOffsetsChanged(1f, 0, 0.25f, 0, 0, 0);
		assertEquals(RED, surface.pixel(40, 412));
		assertEquals(WHITE, surface.pixel(400, 412));
		engine.onOffsetsChanged(0f, 0, 0.25f, 0, 0, 0);
		assertEquals(WHITE, surface.pixel(40, 412));
		assertEquals(RED, surface.pixel(387, 412));
	}

	@Test
	public void playlistMovesOnByDoubleTapCycleIntervalAndShuffle() throws Exception {
		prefs().edit().putString(key(R.string.key_url), playlist(defaultGif(), gif("zero.gif"))).commit();
		WallpaperSurface surface = startWallpaper();
		assertEquals(RED, surface.pixel(240, 400));
		doubleTap();
		nextFrame();
		assertEquals(YELLOW, surface.pixel(240, 400));

		// a cycle interval of 6 ms: the next GIF comes at the end of the first loop
		prefs().edit().putFloat(key(R.string.key_swapping_rate), 0.0001f).commit();
		// The setting change starts over on the first GIF.
		nextFrame();
		assertEquals(RED, surface.pixel(240, 400));
		nextFrame();
		nextFrame();
		// Sleeping lets real time pass the 6 ms interval, because idling the looper advances only
		// Robolectric's SystemClock.
		Thread.sleep(10);
		// frame 0 again, from the frame cache, then the next GIF
		nextFrame();
		assertEquals(RED, surface.pixel(240, 400));
		nextFrame();
		assertEquals(YELLOW, surface.pixel(240, 400));

		prefs().edit().putBoolean(key(R.string.key_is_shuffle), true).commit();
		Set<Integer> seen = new HashSet<Integer>();
		// With two GIFs, twenty shuffled skips are expected to land on both of them.
		for (int i = 0; i < 20; i++) {
			doubleTap();
			nextFrame();
			seen.add(surface.pixel(240, 400));
		}
		assertEquals(Set.of(RED, YELLOW), seen);
	}

	@Test
	public void lockScreenShowsItsOwnGif() throws Exception {
		prefs().edit().putBoolean(key(R.string.key_other_gif_on_lockscreen), true)
				.putString(key(R.string.key_lockscreen_url), playlist(gif("zero.gif"))).commit();
		WallpaperSurface surface = startWallpaper();
		assertEquals(RED, surface.pixel(240, 400));
		KeyguardManager keyguard = (KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE);
		// Restricted input mode is what the engine reads as the lock screen being shown.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		nextFrame();
		assertEquals(YELLOW, surface.pixel(240, 400));
		shadowOf(keyguard).setinRestrictedInputMode(false);
		nextFrame();
		assertEquals(RED, surface.pixel(240, 400));
	}

	@Test
	public void frameCacheReplaysAPlayedGifUntilASettingChanges() throws Exception {
		prefs().edit().putFloat(key(R.string.key_gif_speed), 2f).commit();
		WallpaperSurface surface = startWallpaper();
		// Hold times are recorded over the first loop so that the cached replay can be compared
		// with them.
		int[] held = { heldFor(), 0, 0, 0 };
		for (int i = 1; i < 4; i++) {
			nextFrame();
			held[i] = heldFor();
		}
		// one loop played: the frames now come from the cache, not from the file, held as long
		new File(defaultGif()).delete();
		int[] expected = { RED, GREEN, BLUE, RED };
		for (int i = 0; i < 4; i++) {
			nextFrame();
			assertEquals(expected[i], surface.pixel(240, 400));
			assertEquals(held[i], heldFor());
		}
		// A quality change drops the cache, and with the file deleted nothing is drawn but black.
		prefs().edit().putBoolean(key(R.string.key_is_quality), true).commit();
		nextFrame();
		assertEquals(BLACK, surface.pixel(240, 400));
	}

	@Test
	public void watermarkShowsUnlessHiddenForTheDay() throws Exception {
		WallpaperSurface surface = startWallpaper();
		// (406, 690) lies on the watermark and turns white once it is hidden.
		assertNotEquals(WHITE, surface.pixel(406, 690));
		prefs().edit().putLong(key(R.string.key_watermark_hide_time), System.currentTimeMillis()).commit();
		nextFrame();
		assertEquals(WHITE, surface.pixel(406, 690));
		// A hide time 25 hours old has lapsed, so the watermark returns.
		prefs().edit().putLong(key(R.string.key_watermark_hide_time), System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		nextFrame();
		assertNotEquals(WHITE, surface.pixel(406, 690));
	}
}
