/*
 * Builds the wallpaper's settings screen entirely in code. onCreate points the PreferenceManager
 * at a named shared-preferences file, then builds a tree of categories whose keyed entries are
 * saved to that file by the preference framework. Two entries write values themselves: one copies
 * the stored GIF list into the lock-screen key, and the other records the tap time under a
 * watermark key. The "hide watermark" entry starts disabled and is enabled when the ad view
 * reports an ad received or failed, or when a 15-second countdown run by a Handler ends. On each
 * resume a license check removes the donation category and the watermark entry if the app feature
 * is owned.
 */
package com.bradetor.animgiflivewallpaper2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.bradetor.license.BradetorSignedLicenseManager;
import com.bradetor.util.BradetorCommon;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Date;

public class AnimGifLiveWallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	AdView adview;
	/**
	 * Holds the Donations category, kept so onResume can remove it from the root screen once a
	 * license is found.
	 */
	Preference license;
	/**
	 * Miscellaneous category, kept so onResume can remove hideWatermark from it.
	 */
	PreferenceCategory misc;
	PreferenceScreen hideWatermark;
	
	Handler handler;
	/**
	 * Countdown for timer; set to 15 in onCreate and lowered by one on each run.
	 */
	int remainingSeconds;
	/**
	 * Re-posts itself every 1000 ms while seconds remain, and keeps the entry disabled with the
	 * count in its summary. Starting at 15, the summary shows 15 down to 1, and the sixteenth run,
	 * about 15 seconds after the first, enables the entry.
	 */
	Runnable timer = new Runnable() {
		public void run() {
			if (remainingSeconds > 0) {
				// The first run happens only after onCreate returns, because post queues it on the
				// main thread that is still running onCreate, so hideWatermark is assigned by
				// then.
				hideWatermark.setEnabled(false);
				hideWatermark.setSummary("Make sure you have internet connection to receive the ad, or wait " + remainingSeconds + " seconds");
				remainingSeconds--;
				handler.postDelayed(timer, 1000);
			} else {
				enableHideWatermark();
			}
		}
	};
	
	/**
	 * Shared end point for the countdown and both ad callbacks. Removing pending timer posts stops
	 * a queued run from disabling the entry again, so whichever event comes first wins, and later
	 * calls just set the same state again.
	 */
	private void enableHideWatermark() {
		handler.removeCallbacks(timer);
		hideWatermark.setEnabled(true);
		hideWatermark.setSummary("Tap here to hide the watermark for one day. ");
	};
	
	@Override
	protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        
        setContentView(R.layout.animgif_settings);
        
        adview = (AdView) findViewById(R.id.adview);
        // Receiving an ad and failing to get one both end the countdown early; the other callbacks
        // do nothing.
        adview.setAdListener(new AdListener() {
			
			@Override
			public void onReceiveAd(Ad ad) {
				enableHideWatermark();
			}
			
			@Override
			public void onPresentScreen(Ad ad) {
			}
			
			@Override
			public void onLeaveApplication(Ad ad) {
			}
			
			@Override
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
				enableHideWatermark();
				
			}
			
			@Override
			public void onDismissScreen(Ad ad) {
			}
		});
        
        // Must run before any preference is attached, so every key below reads and writes this
        // named file instead of the default preferences.
        getPreferenceManager().setSharedPreferencesName(
				getResources().getString(R.string.shared_prefs_name));
		
		// Captured by the clone and hide-watermark click listeners below.
		final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		// Paired with the unregister call in onDestroy; the callback itself is empty.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(root);
        
        // Translucent black: alpha 0x4F over black, so the layout behind the list shows through.
        getListView().setBackgroundColor(0x4F000000);
        
        PreferenceCategory pc = new PreferenceCategory(this);
        // The Donations category is the only one that onResume can remove as a whole.
        license = pc;
        pc.setTitle("Donations");
        root.addPreference(pc);
        
        PreferenceScreen ps = getPreferenceManager().createPreferenceScreen(this);
        ps.setTitle("Donation and Settings");
        ps.setSummary("Tap here to donate us and remove the watermark, or to re-check if you have donated already");
        Intent i = new Intent(this, LicenseSettings.class);
        ps.setIntent(i);
        pc.addPreference(ps);
        
        pc = new PreferenceCategory(this);
        pc.setTitle("Content settings");
        root.addPreference(pc);
        
        // picture-picker
        ps = getPreferenceManager().createPreferenceScreen(this);
        ps.setTitle("Select GIF files");
        ps.setSummary("Choose one or more animated GIF images to be displayed as your live wallpaper");
		Intent i2 = new Intent(this, GifPickerActivity.class);
		ps.setIntent(i2);
        pc.addPreference(ps);
        
        // Stored under key_swapping_rate with a float default of 1f, to match the float the slider
        // type is built with.
        RefreshRatePreference rrp = new RefreshRatePreference(this, null, 0, 1440, 0.1f);
        rrp.setKey(getResources().getString(R.string.key_swapping_rate));
        rrp.setTitle("Playlist cycle interval");
        rrp.setSummary("Specify for how long each GIF file in the playlist should be displayed. Zero means that each file will be played just once");
        rrp.setDefaultValue(1f);
        pc.addPreference(rrp);
		     
        CheckBoxPreference cbp4 = new CheckBoxPreference(this);
		cbp4.setKey(getResources().getString(R.string.key_is_shuffle));
   		cbp4.setTitle("Playlist random shuffle");
   		cbp4.setSummary("Display the GIF files in a random order");
   		cbp4.setDefaultValue(false);
   		pc.addPreference(cbp4);
   		
   		CheckBoxPreference cbp41 = new CheckBoxPreference(this);
   		cbp41.setKey(getResources().getString(R.string.key_doubletap_change));
   		cbp41.setTitle("Double tap change");
   		cbp41.setSummary("Double tap anywhere on the wallpaper to immediately load the next GIF file in the playlist");
   		cbp41.setDefaultValue(true);
   		pc.addPreference(cbp41);
   		
   		pc = new PreferenceCategory(this);
        pc.setTitle("Lock screen settings");
        root.addPreference(pc);
   		
   		CheckBoxPreference cbp42 = new CheckBoxPreference(this);
   		cbp42.setKey(getResources().getString(R.string.key_other_gif_on_lockscreen));
   		cbp42.setTitle("Other GIF on lock screen");
   		cbp42.setSummary("Lock screen uses different settings than the home screen wallpaper");
   		cbp42.setDefaultValue(false);
   		pc.addPreference(cbp42);
   		
   		ps = getPreferenceManager().createPreferenceScreen(this);
        ps.setTitle("Clone settings");
        ps.setSummary("Tap here to clone the current home screen wallpaper settings to the separate lock screen settings. After that, you can change the home screen wallpaper settings");
        
        // Stays disabled unless the "Other GIF on lock screen" checkbox is checked, because the
        // dependency is named by that checkbox's key.
        ps.setDependency(getResources().getString(R.string.key_other_gif_on_lockscreen));
        ps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// If no home-screen list is stored, the fallback is one quoted default path on
				// external storage followed by "; ".
				String lockUrl = prefs.getString(getResources().getString(R.string.key_url), 
						"\"" + Environment.getExternalStorageDirectory().getPath() + getResources().getString(R.string.default_gif_file) + "\"; ");
				
				// Only the URL key is copied; the other home-screen settings are not duplicated.
				// commit writes the change at once on the main thread.
				prefs.edit().putString(getResources().getString(R.string.key_lockscreen_url), lockUrl).commit();
				
				Toast.makeText(AnimGifLiveWallpaperSettings.this, "Settings cloned.", Toast.LENGTH_SHORT).show();
				
				return true;
			}
		});
        
        pc.addPreference(ps);
        
        pc = new PreferenceCategory(this);
        pc.setTitle("GIF playback speed settings");
        root.addPreference(pc);

        // The allowed multipliers run in ascending order and include 1f, so the default of 1f is
        // one of the choices.
        GifSpeedPreference gsp = new GifSpeedPreference(this, null, new float[] { 0.1f, 0.2f, 0.25f, 0.33f, 0.5f, 0.66f, 0.75f, 0.8f, 0.9f, 1f, 1.1f, 1.25f, 1.5f, 1.75f, 2f, 3f, 5f, 8f, 10f });
        gsp.setKey(getResources().getString(R.string.key_gif_speed));
        gsp.setTitle("GIF framerate multiplier");
        gsp.setSummary("Specify how fast GIF animations should be played compared to their default speed");
        gsp.setDefaultValue(1f);
        pc.addPreference(gsp);
        
        CheckBoxPreference cbp6 = new CheckBoxPreference(this);
   		cbp6.setKey(getResources().getString(R.string.key_zero_delay_workaround));
   		cbp6.setTitle("Zero delay workaround");
   		cbp6.setSummary("Prevent erroneous GIF files (with zero delay between frames) from playing too fast");
   		cbp6.setDefaultValue(true);
   		pc.addPreference(cbp6);
        
        pc = new PreferenceCategory(this);
        pc.setTitle("Performance settings");
        root.addPreference(pc);
        
        CheckBoxPreference cbp5 = new CheckBoxPreference(this);
   		cbp5.setKey(getResources().getString(R.string.key_enable_cache));
   		cbp5.setTitle("Use frame cache");
   		cbp5.setSummary("Reduce CPU usage and battery drain by temporarily storing decoded frames in memory (uses more memory)");
   		cbp5.setDefaultValue(true);
   		pc.addPreference(cbp5);
        
        pc = new PreferenceCategory(this);
        pc.setTitle("Display settings");
        root.addPreference(pc);
        
   		ColorPreference cp = new ColorPreference(this, null);
        cp.setKey(getResources().getString(R.string.key_back_color));
        cp.setTitle("Background color");
        cp.setSummary("Specify the background color behind the GIF animation");
        cp.setDialogMessage("Set Background Color");
        // Passed as an int, so it boxes to the Integer that ColorPreference.onSetInitialValue
        // casts its default to.
        cp.setDefaultValue(0xFF000000);
        pc.addPreference(cp);
        
        
   		ImageListPreference lp = new ImageListPreference(this);
        lp.setKey(getResources().getString(R.string.key_resize_mode));
        // Entries, images and entry values are matched by position, so a reorder must be applied
        // to all three arrays, and the default "fitBest" must stay among the entry values.
        lp.setEntries(new CharSequence[] { "Center", "Stretch", "Fit to screen", "Fit vertically", "Fit best" });
        lp.setImages(new int[] { R.drawable.center, R.drawable.stretch, R.drawable.fit_screen, R.drawable.fit_vertical, R.drawable.fit_best });
        lp.setEntryValues(new CharSequence[] { "center", "stretch", "fit", "fitY", "fitBest" });
        lp.setTitle("Image fitting mode");
        lp.setSummary("Specify how the GIF animations should be scaled and fitted to the screen");
        lp.setDefaultValue("fitBest"); 
   		pc.addPreference(lp);
   		
   		CheckBoxPreference cbp1 = new CheckBoxPreference(this);
   		cbp1.setKey(getResources().getString(R.string.key_is_quality));
   		cbp1.setTitle("Quality resize");
   		cbp1.setSummary("Resample images when scaling them up, so low-resolution GIF files will look better (uses more battery)");
   		cbp1.setDefaultValue(false);
   		pc.addPreference(cbp1);
   		
   		CheckBoxPreference cbp2 = new CheckBoxPreference(this);
   		cbp2.setKey(getResources().getString(R.string.key_is_quality_drag));
   		cbp2.setTitle("Quality resize during drag");
   		cbp2.setSummary("Resample images even during home screen dragging (uses even more battery)");
   		cbp2.setDefaultValue(false);
   		pc.addPreference(cbp2);
   		
   		// cbp2 is only enabled if cbp1 is enabled
   		cbp2.setDependency(getResources().getString(R.string.key_is_quality));
   		
   		CheckBoxPreference cbp3 = new CheckBoxPreference(this);
   		cbp3.setKey(getResources().getString(R.string.key_has_margin));
   		cbp3.setTitle("Top margin");
   		cbp3.setSummary("Leave out some space at the top of the screen so GIF animations will not be drawn under the status bar");
   		cbp3.setDefaultValue(true);
   		pc.addPreference(cbp3);
   		
   		pc = new PreferenceCategory(this);
        misc = pc;
        pc.setTitle("Miscellaneous");
        root.addPreference(pc);
   		
   		ps = getPreferenceManager().createPreferenceScreen(this);
        ps.setTitle("What's New");
        ps.setSummary("Tap to see the latest changes in the application");
        final Intent i1 = new Intent(this, WhatsNewActivity.class);
        i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ps.setIntent(i1);
        pc.addPreference(ps);
   		
   		CheckBoxPreference cbp11 = new CheckBoxPreference(this);
   		cbp11.setTitle("App icon to settings");
   		cbp11.setSummary("If enabled, the application icon will take directly to the settings (this menu), instead of the live wallpaper selector menu");
   		cbp11.setKey(getResources().getString(R.string.key_applauncher_to_settings));
   		cbp11.setDefaultValue(false);
   		pc.addPreference(cbp11);
   		
   		handler = new Handler();
   		remainingSeconds = 15;
   		// The countdown is queued before hideWatermark is created below; this works only because
   		// the first run waits until onCreate has returned.
   		handler.post(timer);
   		
   		hideWatermark = getPreferenceManager().createPreferenceScreen(this);
		hideWatermark.setTitle("Hide watermark for 1 day");
		
		// Disabled until the countdown ends or an ad callback fires.
		hideWatermark.setEnabled(false);
		
		hideWatermark.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Stores the tap time as milliseconds since the epoch through the captured prefs,
				// not through a keyed preference, so no entry on this screen shows the value.
				prefs.edit().putLong(getResources().getString(R.string.key_watermark_hide_time),
						 new Date().getTime()).commit();
				
				Toast.makeText(AnimGifLiveWallpaperSettings.this, "Watermark is hidden.", Toast.LENGTH_SHORT).show();
				
				return true;
			}
		});
		
		pc.addPreference(hideWatermark);
        
        
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The license is read synchronously on every resume, so a license gained from the donation
		// screen takes effect when the user returns here. On later resumes the entries are already
		// gone, and removePreference finds nothing to remove.
		if (license != null) {
			BradetorSignedLicenseManager dslm = new BradetorSignedLicenseManager(this);
			dslm.readLicenseFromPreferencesSynch();
				
			if (dslm.isFeatureOwned(BradetorCommon.getApplicationFeature(this))) {
				getPreferenceScreen().removePreference(license);
				misc.removePreference(hideWatermark);
			} 
		} 
	};
	
	@Override
	protected void onDestroy() 
   	{
   		// Unregisters before the activity is destroyed, matching the registration in onCreate.
   		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
   		super.onDestroy();
   	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
