/*
 * Checks that the launcher activity's choice follows the stored checkbox: the live wallpaper
 * chooser by default, and the settings activity once the flag is true.
 */
package com.bradetor.animgiflivewallpaper2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherActivityTest {

	private Intent launch() {
		// create() is enough, because the redirect happens in onCreate; getNextStartedActivity
		// then returns the intent it started.
		AppLauncherActivity activity = Robolectric.buildActivity(AppLauncherActivity.class).create().get();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void iconOpensChooserOrSettingsAsTheCheckboxSays() {
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, launch().getAction());

		Context context = RuntimeEnvironment.getApplication();
		// commit writes the flag before the second launch reads it, and both use the same named
		// preferences file.
		context.getSharedPreferences(context.getString(R.string.shared_prefs_name), Context.MODE_PRIVATE).edit()
				.putBoolean(context.getString(R.string.key_applauncher_to_settings), true).commit();
		assertEquals(AnimGifLiveWallpaperSettings.class.getName(), launch().getComponent().getClassName());
	}
}
