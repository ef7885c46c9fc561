/*
 * Builds the donation screen in code as three plain preference screens under one root. Donate and
 * Migrate carry ACTION_VIEW intents for URIs from BradetorCommon, which the preference framework
 * starts when the row is tapped. Re-check donation instead runs a BradetorSignedLicenseManager and
 * reports its outcome in a toast.
 */
package com.bradetor.animgiflivewallpaper2;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.bradetor.license.BradetorSignedLicenseManager;
import com.bradetor.util.BradetorCommon;

/**
 * Donation screen: opens the donate and migrate pages, and re-checks the license with the license
 * server.
 */
public class LicenseSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// This must be set before anything reads preferences through this manager, so that they
		// come from the application's named file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(
				getResources().getString(R.string.shared_prefs_name));

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(root);

		PreferenceScreen ps = getPreferenceManager().createPreferenceScreen(this);
		ps.setTitle("Donate");
		ps.setSummary("Tap here to donate us and remove the watermark");
		ps.setIntent(new Intent(Intent.ACTION_VIEW, BradetorCommon.getBuyUri(this)));
		root.addPreference(ps);

		ps = getPreferenceManager().createPreferenceScreen(this);
		ps.setTitle("Migrate");
		ps.setSummary("Tap here to migrate your donation");
		ps.setIntent(new Intent(Intent.ACTION_VIEW, BradetorCommon.getMigrateUri(this)));
		root.addPreference(ps);

		ps = getPreferenceManager().createPreferenceScreen(this);
		ps.setTitle("Re-check donation");
		ps.setSummary("Tap here to re-check if you have donated already");
		ps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A fresh manager is made for each tap. It is final so that the error callback can
				// read its exception.
				final BradetorSignedLicenseManager dslm = new BradetorSignedLicenseManager(LicenseSettings.this);
				dslm.setBradetorSignedLicenseManagerListener(new BradetorSignedLicenseManager.BradetorSignedLicenseManagerListener() {

					@Override
					public void onLicenseProcessed() {
						Toast.makeText(LicenseSettings.this, "Thank you for your donation! The application is unlocked.", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onLicenseError() {
						// The reason shown is the manager's stored exception message, for example
						// "HTTP status code: 403" when the server refuses.
						Toast.makeText(LicenseSettings.this, "The unlock code could not be retrieved: " + dslm.getException().getMessage(), Toast.LENGTH_LONG).show();
					}
				});
				dslm.readLicense();
				// Returning true marks the click as handled.
				return true;
			}
		});
		root.addPreference(ps);
	}
}
