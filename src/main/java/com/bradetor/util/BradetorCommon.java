/*
 * Static helpers for the app: MD5 hex digests and a hashed device identifier, UTF-8 loading of raw
 * resources and assets into strings, store links carrying that identifier and the license string,
 * and a rough free-memory estimate. getHashedIMEI feeds both link builders, and both loaders read
 * through inputStreamToString.
 */
package com.bradetor.util;

import android.content.Context;
import android.net.Uri;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bradetor.animgiflivewallpaper2.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BradetorCommon {
	
	static final long HEAP_SIZE_PADDING = 2621440L;

	public static String getMd5Hash(String msg) {
	  MessageDigest md = null;
	  
	  try { md = MessageDigest.getInstance("MD5"); }
	  catch(NoSuchAlgorithmException e) { }

	  String result = null;
	  // When the platform offers no MD5 provider, the MD5 class produces the string instead.
	  if (md == null) {
		  result = MD5.getHashString(msg);
	  } else {
		  byte[] messageDigest = md.digest(msg.getBytes());
		  BigInteger number = new BigInteger(1,messageDigest);
		  // BigInteger drops leading zeros, so a digest whose first byte is 0x0a prints as 31 hex
		  // digits and gets one '0' prepended to reach 32.
		  result = number.toString(16);
		  while (result.length() < 32) result = "0" + result;
	  }
			  
	  return result;
	}
	
	// Pass it a Context object, like an Activity.  Returns null on
	// failure.
	public static String getHashedIMEI(Context context) {
		String uid = null;
		
		TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// The device ID is tried first, and a missing telephony service or a null ID falls back to
		// Settings.Secure.ANDROID_ID.
		if (mTelephonyMgr != null) uid = mTelephonyMgr.getDeviceId();
		
		if (uid == null) {
			uid = Settings.Secure.getString(context.getContentResolver(),
	            Settings.Secure.ANDROID_ID); 
			if (uid == null) return null;
		}

		return BradetorCommon.getMd5Hash(uid);
	}
	
	public static String inputStreamToString(InputStream is) throws IOException {
		final char[] buffer = new char[4096];
		StringBuilder out = new StringBuilder();
		Reader in = new InputStreamReader(is, "UTF-8");
		int read;
		// The loop runs until read returns -1, and zero-length reads append nothing. The stream is
		// not closed here, so the two loaders close it themselves.
		do {
		  read = in.read(buffer, 0, buffer.length);
		  if (read>0) {
		    out.append(buffer, 0, read);
		  }
		} while (read>=0);
		return out.toString();
	}
	
	
	public static String loadResToString(int resId, Context ctx){
        String s = null;
        
        // try-with-resources closes the stream, and an IOException leaves s null, so the caller
        // gets null on failure.
        try (InputStream is = ctx.getResources().openRawResource(resId)) {
			s = inputStreamToString(is);
		} catch (IOException e) {
		}

        return s;
    }		
	
	public static String loadAssetToString(String assetFilename, Context ctx){
        String s = null;
        
        try (InputStream is = ctx.getAssets().open(assetFilename)) {
			s = inputStreamToString(is);
		} catch (IOException e) {
		}

        return s;
    }		

	public static String getApplicationFeature(Context context) {
		return context.getResources().getString(R.string.app_feature);
	}
	
	
	public static Uri getBuyUri(Context context) {
		return Uri.parse("http://vendor.example/Market/index.php?action=donate&hashed_imei="+getHashedIMEI(context)+"&license="+context.getResources().getString(R.string.app_license));
	}
	

	public static Uri getMigrateUri(Context context) {
		return Uri.parse("http://vendor.example/Market/index.php?action=migrate&hashed_imei="+getHashedIMEI(context)+"&license="+context.getResources().getString(R.string.app_license));
	}
	
	// Estimates the bytes left before the heap limit, minus a safety margin.
	public static long getFreeNativeMem() {
		long mMaxVmHeap, mMaxNativeHeap;
		
		// Dividing and then multiplying by 1024 rounds the limit down to a whole KiB. The result
		// can be negative once allocation nears the limit.
		mMaxVmHeap = Runtime.getRuntime().maxMemory()/1024;
		mMaxNativeHeap = mMaxVmHeap * 1024L;
		long allocNativeHeap = Debug.getNativeHeapAllocatedSize();
		return mMaxNativeHeap - allocNativeHeap - HEAP_SIZE_PADDING;
	}
	
}
