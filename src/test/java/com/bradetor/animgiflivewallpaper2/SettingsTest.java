/*
 * Works the settings screen as a user would: it toggles each checkbox, moves seek bars in the
 * dialogs and picks a fitting mode. It then checks the stored values and starts the wallpaper to
 * see that the engine draws by them. Other tests cover the What's New screen shown once per
 * version, cloning the home playlist to the lock screen, and hiding the watermark.
 */
package com.bradetor.animgiflivewallpaper2;

import static com.bradetor.animgiflivewallpaper2.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private AnimGifLiveWallpaperSettings settings;

	@Before
	public void open() {
		settings = Robolectric.buildActivity(AnimGifLiveWallpaperSettings.class).setup().get();
		idle();
	}

	private Preference click(String title) {
		return TestHost.click(settings, title);
	}

	/** Opens a seek bar dialog, moves its bars and presses OK. */
	private SeekBar setInDialog(String title, int... progress) {
		// The click opens the dialog, and getDialog returns it while it is showing.
		Dialog dialog = ((DialogPreference) click(title)).getDialog();
		int[] bars = { R.id.SeekBar01, R.id.SeekBar02, R.id.SeekBar03 };
		// Only as many bars as there are values are moved, so setInDialog with no values just
		// presses OK.
		for (int i = 0; i < progress.length; i++)
			((SeekBar) dialog.findViewById(bars[i])).setProgress(progress[i]);
		// The first bar is fetched before OK so that the caller can read its progress afterwards.
		SeekBar first = (SeekBar) dialog.findViewById(R.id.SeekBar01);
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return first;
	}

	@Test
	public void everySettingIsStoredAsTheEngineReadsIt() throws Exception {
		String[] titles = { "Playlist random shuffle", "Double tap change", "Other GIF on lock screen", "Zero delay workaround",
				"Use frame cache", "Quality resize", "Quality resize during drag", "Top margin", "App icon to settings" };
		int[] keys = { R.string.key_is_shuffle, R.string.key_doubletap_change, R.string.key_other_gif_on_lockscreen,
				R.string.key_zero_delay_workaround, R.string.key_enable_cache, R.string.key_is_quality, R.string.key_is_quality_drag,
				R.string.key_has_margin, R.string.key_applauncher_to_settings };
		for (int i = 0; i < titles.length; i++) {
			// before defaults to false and is also the fallback in the check, so a key that was
			// never written fails unless it flips.
			boolean before = prefs().getBoolean(key(keys[i]), false);
			click(titles[i]);
			assertEquals(titles[i], !before, prefs().getBoolean(key(keys[i]), before));
		}

		// Bars at 100, 0 and 50 come out as red 255, green 0 and blue 127.
		setInDialog("Background color", 100, 0, 50);
		assertEquals(Color.rgb(255, 0, 127), prefs().getInt(key(R.string.key_back_color), 0));
		setInDialog("GIF framerate multiplier", 14);
		assertEquals(2f, prefs().getFloat(key(R.string.key_gif_speed), 0), 0);
		setInDialog("Playlist cycle interval", 25);
		// Float steps add rounding error, hence the tolerance.
		assertEquals(2.5f, prefs().getFloat(key(R.string.key_swapping_rate), 0), 1e-5);
		// Reopening the dialog without moving the bar shows progress 25 again, because
		// RefreshRatePreference rounds (value - min) / step to the nearest step.
		assertEquals(25, setInDialog("Playlist cycle interval").getProgress());

		AlertDialog dialog = (AlertDialog) ((DialogPreference) click("Image fitting mode")).getDialog();
		// The first entry of the list stores "center".
		dialog.getListView().performItemClick(null, 0, 0);
		assertEquals("center", prefs().getString(key(R.string.key_resize_mode), null));

		// the engine draws by them: the GIF in the middle, on the colour, at twice its speed
		WallpaperSurface surface = startWallpaper();
		// The corner shows the background colour, and the centre shows the GIF.
		assertEquals(Color.rgb(255, 0, 127), surface.pixel(10, 10));
		assertEquals(RED, surface.pixel(240, 400));
		assertEquals(150, heldFor());
	}

	@Test
	public void whatsNewShowsOncePerVersionAndFromSettings() {
		Robolectric.setupService(AnimGifLiveWallpaper.class);
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A service has no task of its own, so the intent it uses to start WhatsNewActivity needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertEquals(WhatsNewActivity.class.getName(), shown.getComponent().getClassName());
		assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Creating the service a second time starts nothing, because the screen was already shown
		// for this version.
		Robolectric.setupService(AnimGifLiveWallpaper.class);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		click("What's New");
		shown = shadowOf(settings).getNextStartedActivity();
		WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class, shown).setup().get();
		// Walks from the content frame through the LinearLayout and the ScrollView to the
		// TextView, in the order WhatsNewActivity adds them.
		TextView text = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) whatsNew.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(0);
		assertTrue(text.getText().toString().startsWith("What's new in version 2.0"));
	}

	@Test
	public void cloneSettingsCopiesTheHomeListToTheLockScreen() {
		prefs().edit().putString(key(R.string.key_url), playlist("/a.gif", "/b.gif")).commit();
		// A separate lock screen GIF is turned on first; Clone settings must then copy key_url to
		// key_lockscreen_url.
		click("Other GIF on lock screen");
		click("Clone settings");
		assertEquals(playlist("/a.gif", "/b.gif"), prefs().getString(key(R.string.key_lockscreen_url), null));
		assertEquals("Settings cloned.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hideWatermarkUnlocksWhenTheAdFails() {
		Preference hide = click("Hide watermark for 1 day");
		// The row stays enabled after the click.
		assertTrue(hide.isEnabled());
		long now = System.currentTimeMillis();
		// The click records the current time as the hide time, and 5000 ms leaves room for a slow
		// run.
		assertTrue(now - prefs().getLong(key(R.string.key_watermark_hide_time), 0) < 5000);
	}
}
