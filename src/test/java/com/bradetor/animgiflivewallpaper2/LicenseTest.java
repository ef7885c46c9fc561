/*
 * Covers the licence path end to end. The donation screen's links carry the action and the hashed
 * device id, and a server that refuses leads to an error toast with nothing stored. A stored
 * envelope grants nothing unless its signature checks. A last test compares the MD5 fallback with
 * MessageDigest over many message lengths.
 */
package com.bradetor.animgiflivewallpaper2;

import static com.bradetor.animgiflivewallpaper2.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bradetor.license.BradetorSignedLicenseManager;
import com.bradetor.util.BradetorCommon;
import com.bradetor.util.MD5;

import java.security.MessageDigest;
import java.util.Base64;

import licenseserver.RefusingLicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

	@Test
	public void donationScreenOpensVendorPagesAndReportsTheServersRefusal() throws Exception {
		AnimGifLiveWallpaperSettings settings = Robolectric.buildActivity(AnimGifLiveWallpaperSettings.class).setup().get();
		// The settings row starts LicenseSettings, and its intent is replayed to build that
		// activity.
		click(settings, "Donation and Settings");
		Intent intent = shadowOf(settings).getNextStartedActivity();
		LicenseSettings license = Robolectric.buildActivity(LicenseSettings.class, intent).setup().get();

		// Both vendor URIs are expected to name the action, followed by the device's hashed id.
		String device = "hashed_imei=" + BradetorCommon.getHashedIMEI(license);
		click(license, "Donate");
		intent = shadowOf(license).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().contains("action=donate&" + device));
		click(license, "Migrate");
		assertTrue(shadowOf(license).getNextStartedActivity().getDataString().contains("action=migrate&" + device));

		RefusingLicenseServer.start();
		click(license, "Re-check donation");
		// Polls up to 250 times, about five seconds, for the toast that the check posts when it
		// ends.
		for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("The unlock code could not be retrieved: HTTP status code: 403", ShadowToast.getTextOfLatestToast());
		// After the refusal no licence string is stored, and the wallpaper at 406,690 is not
		// white, which both tests expect while no licence is held.
		assertNull(BradetorSignedLicenseManager.getLicenseStringFromPreferences(license));
		assertNotEquals(WHITE, startWallpaper().pixel(406, 690));
	}

	private static boolean owned() {
		// Reads the stored string synchronously, then asks whether it grants this application's
		// feature.
		BradetorSignedLicenseManager manager = new BradetorSignedLicenseManager(context());
		manager.readLicenseFromPreferencesSynch();
		return manager.isFeatureOwned(BradetorCommon.getApplicationFeature(context()));
	}

	@Test
	public void aStoredCodeCountsOnlyWithAValidSignature() throws Exception {
		prefs().edit().putString(key(R.string.key_bradetor_license), "not an envelope").commit();
		// A string that is not an envelope at all grants nothing.
		assertFalse(owned());

		// This licence names this device and this feature, so only its signature can make it fail.
		String license = "<license><owner_id>" + BradetorCommon.getHashedIMEI(context()) + "</owner_id><features><feature>"
				+ "<codename>" + BradetorCommon.getApplicationFeature(context()) + "</codename></feature></features></license>";
		// The encoder breaks lines every 40 characters, so the envelope parses only if its Base64
		// decoding accepts line breaks, as the MIME decoder in Base64Coder does.
		Base64.Encoder base64 = Base64.getMimeEncoder(40, "\n".getBytes());
		String envelope = "<envelope><data>" + base64.encodeToString(license.getBytes()) + "</data><signature>"
				+ base64.encodeToString(new byte[128]) + "</signature></envelope>";
		prefs().edit().putString(key(R.string.key_bradetor_license), envelope).commit();
		BradetorSignedLicenseManager manager = new BradetorSignedLicenseManager(context());
		manager.readLicenseFromPreferencesSynch();
		// The actual exception becomes the failure message, so a wrong outcome shows what was
		// thrown.
		assertTrue(String.valueOf(manager.getException()), manager.getException() instanceof BradetorSignedLicenseManager.CorruptedSignatureLicenseException);
		assertFalse(owned());
		assertNotEquals(WHITE, startWallpaper().pixel(406, 690));
	}

	@Test
	public void md5FallbackMatchesMessageDigest() throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		String msg = "";
		// Lengths 0 to 129 cross the padding boundaries at 56, 64 and 120 bytes, which means one,
		// two and three blocks. The loop appends one letter per step, so msg always has length
		// characters.
		for (int length = 0; length < 130; length++, msg += (char) ('a' + length % 26)) {
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest(msg.getBytes())) hex.append(String.format("%02x", b));
			assertEquals(hex.toString(), MD5.getHashString(msg));
		}
	}
}
