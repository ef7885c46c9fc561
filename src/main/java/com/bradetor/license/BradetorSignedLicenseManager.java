/*
 * Obtains a signed license either from shared preferences or by posting the hashed device id and
 * application feature to a license server, then checks it and reports the result. Both paths hand
 * the raw text to processEnvelope, which verifies it with SignedEnvelopeXml against the embedded
 * RSA key and parses the inner XML into the set of owned features. The asynchronous methods do
 * this work on a new thread and post doFinalWork back through the Handler created in the
 * constructor, so the constructor must run on a thread with a Looper. doFinalWork then stores or
 * clears the saved unlock code and notifies the listener.
 */
package com.bradetor.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.bradetor.animgiflivewallpaper2.R;
import com.bradetor.util.BradetorCommon;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BradetorSignedLicenseManager {
	
	private static final String PUBLIC_KEY_RSA_BASE64 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCy2M0d5QZJZp8HZlt3d43w3r7I2b9AzMSnExRoGa2jejPmBRXuWolgKBCkGFQ5+s292FHFvZxP4EtzY6thyoI0Dz6JNd6BQRQL+sl8jeftxmr7BNML3y4eeB1zuuNQZfHmPa1Sev9XL7sSQcX7a+yFNHXYGZxPsyNGJdXjRRXuHwIDAQAB";
	
	private final static String BRADETOR_LICENSE_URL = "http://license.example/Market/index.php?action=get_code";
	
	private Context context;
	private Handler mHandler;
	private SharedPreferences mPrefs;
	/**
	 * Set by whichever step fails first; a non-null value makes doFinalWork and
	 * readLicenseFromPreferencesSynch treat the run as failed. Nothing here resets it to null, so
	 * a later read on the same instance still sees the earlier failure.
	 */
	private Exception exception = null;
	/**
	 * Envelope text as last read; doFinalWork saves it to preferences after a successful server
	 * read, and failures set it to an empty string.
	 */
	private String rawString;
	/**
	 * Null until processXml runs; processXml replaces it with a new set before parsing, so a parse
	 * that fails midway can leave it partly filled.
	 */
	private HashSet<String> valid_features;
	private boolean isSuccessfulyFinished = false;
	/**
	 * True only when the owner_id in the license equals this device's hashed IMEI.
	 */
	private boolean isOwnerOK;
	private String owner_id;

	private BradetorSignedLicenseManagerListener listener;
	
	public BradetorSignedLicenseManager(Context context) {
		this.context = context;
		mHandler = new Handler();
		mPrefs = context.getSharedPreferences(context.getResources().getString(R.string.shared_prefs_name), Context.MODE_PRIVATE);
	}
	
	public void setBradetorSignedLicenseManagerListener(BradetorSignedLicenseManagerListener listener) {
		this.listener = listener;
	}
	
	public HashSet<String> getFeatures() {
		return valid_features;
	}
	
	/**
	 * A null set means no license has been parsed yet, so no feature counts as owned.
	 */
	public boolean isFeatureOwned(String feature) {
		if (this.valid_features != null) {
			return this.valid_features.contains(feature);
		} else {
			return false;
		}
	}
	
	/**
	 * A null set counts as empty, which doFinalWork turns into EmptyLicenseException.
	 */
	public boolean isLicenseEmpty() {
		if (this.valid_features != null) {
			return this.valid_features.isEmpty();
		} else {
			return true;
		}
	}
	
	public boolean isOwnerOK() {
		return isOwnerOK;
	}
	
	public Exception getException() {
		return exception;
	}
	
	public boolean isSuccessfulyFinished() {
		return this.isSuccessfulyFinished;
	}
	
	public void readLicense() {
		// A null or empty stored code triggers a server fetch; otherwise the stored envelope is
		// verified again. Both branches return at once and finish later in doFinalWork.
		String licenseUnlockCode = mPrefs.getString(context.getResources().getString(R.string.key_bradetor_license), null);
		if (licenseUnlockCode == null || "".equals(licenseUnlockCode)) {
			readLicenseFromServer();
		} else {
			readLicenseFromPreferences();
		}
	}
	
	/**
	 * STATIC.
	 * Does not use network. Could be called from main thread.
	 */
	public static String getLicenseStringFromPreferences(Context context) {
		// Builds its own SharedPreferences handle from the same names the instance uses, so it
		// returns the same stored unlock code without creating a manager.
		SharedPreferences mPrefs = context.getSharedPreferences(context.getResources().getString(R.string.shared_prefs_name), Context.MODE_PRIVATE);
		return mPrefs.getString(context.getResources().getString(R.string.key_bradetor_license), null);
	}
	
	/**
	 * For use when called from non-main thread. 
	 */
	public void readLicenseFromPreferencesSynch() {
		// Runs processEnvelope on the calling thread and never calls doFinalWork, so the
		// empty-license and application-feature checks, the preference updates and the listener
		// calls are all skipped; success here means only that the envelope and XML were processed
		// without error.
		this.isSuccessfulyFinished = false;
		final String str = mPrefs.getString(context.getResources().getString(R.string.key_bradetor_license), null);
		this.rawString = str;
		if (str != null && !"".equals(str)) {
			processEnvelope(str);
		} else {
			// strange situation here!
			exception = new Exception("Unlock code not stored in preferences!");
		}
		
		if (exception == null) {
			this.isSuccessfulyFinished = true;
		} else {
			// On failure the raw text is blanked, but the stored preference is left in place.
			this.rawString = "";
		}
		
	}	

	/**
	 * This can be called from main thread. 
	 */
	public void readLicenseFromPreferences() {
		this.isSuccessfulyFinished = false;
		final String str = mPrefs.getString(context.getResources().getString(R.string.key_bradetor_license), null);
		this.rawString = str;
		// When no code is stored, exception is set but doFinalWork is never posted, so the
		// listener receives no callback.
		if (str != null) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					processEnvelope(str);
					// Posting runs doFinalWork on the constructor's thread; false keeps the code
					// that is already stored from being written again.
					mHandler.post(new Runnable() {
						public void run() {
							doFinalWork(false);
						}
					});
				}
			});
			t.start();
		} else {
			// strange situation here!
			exception = new Exception("Unlock code not stored in preferences!");
		}		
	}
	
	/**
	 * This can be called from main thread. 
	 */
	public void readLicenseFromServer() {
		this.isSuccessfulyFinished = false;
		Thread t = new Thread(new Runnable() {
			public void run() {
				doReadLicenseFromServer();
				mHandler.post(new Runnable() {
					public void run() {
						// true makes doFinalWork save the freshly downloaded envelope, but only on
						// success.
						doFinalWork(true);
					}
				});					
			}
		});
		t.start();
	}
	
	/**
	 * Adds two checks after parsing: an empty feature set becomes EmptyLicenseException, and a set
	 * lacking this application's feature becomes InvalidApplicationLicenseException. On success it
	 * saves rawString if asked and calls onLicenseProcessed; on any error it removes the stored
	 * code and calls onLicenseError, except for an empty license, which gets no callback because
	 * the class is compared exactly.
	 */
	private void doFinalWork(boolean saveRawLicense) {
		if (exception == null && isLicenseEmpty()) {
			exception = new EmptyLicenseException("License is empty!");
		}
		if (exception == null && !isFeatureOwned(BradetorCommon.getApplicationFeature(context))) {
			exception = new InvalidApplicationLicenseException("This unlock code is not valid for this application!");
		}
		
		if (exception == null) {
			isSuccessfulyFinished = true;
			if (saveRawLicense) {
				SharedPreferences.Editor e = mPrefs.edit();
				e.putString(context.getResources().getString(R.string.key_bradetor_license), rawString);
				e.commit();
			}
			if (listener != null) {
				listener.onLicenseProcessed();
			}
		} else {
			SharedPreferences.Editor e = mPrefs.edit();
			e.remove(context.getResources().getString(R.string.key_bradetor_license));
			e.commit();
			
			rawString = "";
			if (!exception.getClass().equals(EmptyLicenseException.class)) {
				if (listener != null) {
					listener.onLicenseError();
				}				
			}
		}
	}

	/**
	 * This cannot be called from main thread.
	 */	
	private void doReadLicenseFromServer() {
		HttpPost http = new HttpPost(BRADETOR_LICENSE_URL);
		// Turns off the Expect: 100-continue handshake so the form body is sent together with the
		// request headers.
		HttpProtocolParams.setUseExpectContinue(http.getParams(), false);
		HttpResponse response = null;
		HttpClient client = null;
		try {
			// Post params
			List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The server receives the same hashed IMEI that processXml later compares with
			// owner_id, so a license fetched for one device fails on another.
			nameValuePairs.add(new BasicNameValuePair("hashed_imei", BradetorCommon.getHashedIMEI(this.context)));
			nameValuePairs.add(new BasicNameValuePair("feature", BradetorCommon.getApplicationFeature(this.context)));
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			http.setEntity(ent);
			
			client = new DefaultHttpClient();
			response = client.execute(http);

			int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 becomes an HttpException, so it ends in the same catch
			// path as network errors.
			if (statusCode != 200) {
				String statusLine = "HTTP status code: " + statusCode;
				throw new HttpException(statusLine);
			}

			
			InputStream is = response.getEntity().getContent();

			// Stored before verification so that doFinalWork can later save the valid envelope
			// exactly as received.
			this.rawString = BradetorCommon.inputStreamToString(is);
			
			processEnvelope(this.rawString);
			
		} catch (ClientProtocolException e) {
			exception = e;
		} catch (IOException e) {
			exception = e;
		} catch (HttpException e) {
			exception = e;
		}
	}
	
	/**
	 * Three outcomes: a key or parse failure copies the envelope's exception, a signature mismatch
	 * becomes CorruptedSignatureLicenseException, and only a verified envelope's decoded data
	 * reaches processXml.
	 */
	private void processEnvelope(String rawString) {
		SignedEnvelopeXml envelope = new SignedEnvelopeXml(
				rawString,
				PUBLIC_KEY_RSA_BASE64);
		
		if (!envelope.isSuccessfulyFinished()) {
			exception = envelope.getException();
		} else {
			if (envelope.isValid()) {
				processXml(envelope.getData());
			} else {
				exception = new CorruptedSignatureLicenseException("Unlock code signature is corrupted.");
			}
		}
	}
	
	/**
	 * Expects license, then owner_id, then features holding feature elements whose codename,
	 * valid_from and valid_till children may come in any order. Any parse error, wrong nesting,
	 * non-numeric date or device mismatch is stored in exception instead of being thrown.
	 */
	private void processXml(String rawString) {
		valid_features = new HashSet<String>();
		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = xmlPullParserFactory.newPullParser();
			
			Reader in = new StringReader(rawString);
			
			parser.setInput(in);
			
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "license");
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "owner_id");
			owner_id = parser.nextText().trim();
			String imei = BradetorCommon.getHashedIMEI(this.context);
			isOwnerOK = owner_id.equals(imei);
			
			// The device check comes before the features are read, so a license for another device
			// leaves valid_features empty.
			if (!isOwnerOK) {
				throw new InvalidDeviceLicenseException("License is not for this device!");
			}
			
			parser.require(XmlPullParser.END_TAG, null, "owner_id");
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG,  null, "features");
			parser.nextTag();

			// After each feature, nextTag lands on the next feature start tag or on the features
			// end tag, whose name ends this loop.
			while (parser.getName().equals("feature")) {
				String codename = null;
				long valid_from = 0;
				long valid_till = 0;				
				while (true) {
					// nextText leaves the parser on the child's end tag, so this moves to the next
					// child; at the feature end tag the name is feature, which breaks the loop.
					parser.nextTag();
					String node_name = parser.getName();
					if (node_name.equals("codename")) {
						codename = parser.nextText().trim();
					} else if (node_name.equals("valid_from")) {
						// Non-numeric text makes Long.parseLong throw NumberFormatException, which
						// the general catch below stores.
						valid_from = Long.parseLong(parser.nextText().trim());
					} else if (node_name.equals("valid_till")) {
						valid_till = Long.parseLong(parser.nextText().trim());
					} else {
						break;
					}
				}
				// validity dates are parsed but not checked
				if (codename != null) {
					long now = System.currentTimeMillis();
					this.valid_features.add(codename);
				}
				
				parser.require(XmlPullParser.END_TAG, null, "feature");
				parser.nextTag();
			}
			
			parser.require(XmlPullParser.END_TAG, null, "features");
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, "license");

		} catch (XmlPullParserException e) {
			exception = e;
		} catch (IOException e) {
			exception = e;
		} catch (Exception e) {
			exception = e;
		}
		
	}
	
	public String getRawString() {
		return rawString;
	}
	
	public class CorruptedSignatureLicenseException extends Exception {
		public CorruptedSignatureLicenseException(String string) {
			super(string);
		}
	}

	public class EmptyLicenseException extends Exception {
		public EmptyLicenseException(String string) {
			super(string);
		}
	}
	
	public class InvalidApplicationLicenseException extends Exception {
		public InvalidApplicationLicenseException(String string) {
			super(string);
		}
	}	
	
	public class InvalidDeviceLicenseException extends Exception {
		public InvalidDeviceLicenseException(String string) {
			super(string);
		}
	}
	
	public interface BradetorSignedLicenseManagerListener {
		public void onLicenseProcessed();
		public void onLicenseError();
	}
	
}
