package com.bradetor.animgiflivewallpaper2;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The application icon: opens the settings when "App icon to settings" is checked, otherwise the
 * live wallpaper chooser.
 */
public class AppLauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.shared_prefs_name), Context.MODE_PRIVATE);
		if (prefs.getBoolean(getResources().getString(R.string.key_applauncher_to_settings), false))
			startActivity(new Intent(this, AnimGifLiveWallpaperSettings.class));
		else
			startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
		finish();
	}
}
