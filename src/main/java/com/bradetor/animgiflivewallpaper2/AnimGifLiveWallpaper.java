/*
 * Runs a live wallpaper that plays animated GIFs whose file paths are stored in shared
 * preferences, optionally using a separate list while the lock screen is up. The engine reloads
 * all settings whenever any preference changes. On each tick it takes the next frame from a file
 * decoder or an in-memory frame cache, scales it with a matrix derived from the resize mode, and
 * reposts itself on a shared Handler with a drift-corrected delay. GIFs change after a timed
 * interval at a loop boundary, or on double tap. A periodic license check decides whether a small
 * demo overlay is drawn. A static helper makes sure the GIF directory and a default image exist on
 * external storage before any paths are read.
 */
package com.bradetor.animgiflivewallpaper2;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.bradetor.libgif.GifImage;
import com.bradetor.libgif.GifImageInterface;
import com.bradetor.license.BradetorSignedLicenseManager;
import com.bradetor.util.BradetorCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class AnimGifLiveWallpaper extends WallpaperService {

	/**
	 * When false, checkFull asks the license manager whether the feature is owned; when true,
	 * isFull is set unconditionally and the overlay never appears.
	 */
	public static final boolean IS_PRO_VERSION = false;

	/**
	 * One Handler is shared by every engine and carries both the draw loop and the license
	 * recheck, so an engine must remove its own runnables when it is destroyed.
	 */
	private final Handler mHandler = new Handler();
	
	/**
	 * Shows WhatsNewActivity once per versionName: on first run the stored value is "" and
	 * differs; if the package lookup fails, "notfound" is stored and compared like any other
	 * version.
	 */
	public void onCreate() 
	{
		super.onCreate();
		
		//show what's new activity if needed
		SharedPreferences sp = this.getSharedPreferences(getBaseContext().getResources().getString(R.string.shared_prefs_name), Context.MODE_PRIVATE);		
		String version = "notfound";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		String seenVersion = sp.getString(getResources().getString(R.string.key_whatsnew_seen_version), "");
		if(!seenVersion.equals(version))
		{
			// The new version is committed synchronously before the activity starts, so a later
			// onCreate for the same version does not launch it again.
			SharedPreferences.Editor ed = sp.edit();
			ed.putString(getResources().getString(R.string.key_whatsnew_seen_version), version);
			ed.commit();
			Intent whatsnew = new Intent(this, WhatsNewActivity.class);
			// NEW_TASK is required because the activity is started from a Service context rather
			// than an Activity.
			whatsnew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(whatsnew);
		}
	}
	
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new AnimGIFEngine();
	}
    
	
	
	
	class AnimGIFEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener
	{	
		private GifImageInterface gif;
		private SharedPreferences mPrefs;
		private Bitmap frame;
		private long lastFrame;
		private boolean mVisible;
		private ArrayList<String> filenames;
		private ArrayList<String> lockscreenFilenames;
		private boolean shuffle;
		private boolean quality;
		private boolean lockscreenDifferent;
		private boolean isLockscreenGifLoaded;
		private Paint mPaint;
		private String mode;
		private Matrix matrix;
		/**
		 * Fraction from 0 to 1 of the horizontal overflow shifted left in fitY and fitBest; 0.5
		 * centres the image.
		 */
		private float offsetX = 0.5f;
		private boolean isFull = false;
		/**
		 * Accumulated scheduling lateness in ms, used by mDrawFrame to shorten later delays; reset
		 * on becoming visible and on every GIF change.
		 */
		private int errIntegral;
		private int delayTime;
		private long lastSwapTime;
		private int gifIndex;
		private float swappingRate;
		private float gifSpeedMult;
		private AnimGifCache cache;
		private boolean topMargin;
		private int margin;
		private boolean zeroDelayWorkaround;
		private Random rand;
		private boolean cacheEnabled;
		/**
		 * Epoch ms when the overlay was last hidden; the overlay stays hidden for the following 24
		 * hours.
		 */
		private long lastTimeWatermarkHidden;
		private boolean tempHideWM;
		private boolean doubleTapEnabled;
		private int backColor;
		private int mWidth, mHeight;
		private Bitmap demo;
		
		
		/**
		 * The directory and default file are created first because the preference defaults point
		 * at that file; calling onSharedPreferenceChanged with a null key loads every setting
		 * before the first frame.
		 */
		AnimGIFEngine()
		{
			AnimGifLiveWallpaper.checkDirectoryAndDefaultImage(getBaseContext());
			rand = new Random();
			cache = new AnimGifCache();
			mPrefs = AnimGifLiveWallpaper.this.getSharedPreferences(getBaseContext().getResources().getString(R.string.shared_prefs_name), Context.MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(mPrefs, null);
			
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(displayMetrics); 
			// Top margin in pixels per screen density; for example, a high-density screen reserves
			// 38 px when topMargin is on.
			switch (displayMetrics.densityDpi) 
			{
				case DisplayMetrics.DENSITY_LOW: margin = 19; break;
				case DisplayMetrics.DENSITY_MEDIUM: margin = 25; break;
				case DisplayMetrics.DENSITY_HIGH: margin = 38; break;
				default: margin = 25;
			}
			
			checkFull();
			// The first recheck fires after 5 s; the runnable then doubles the delay before
			// reposting, so the second check runs after 10 s.
			mHandler.postDelayed(mCheckFull, checkFullDelay);
			
			
			gestureDetector = new GestureDetector(getBaseContext(), new GestureDetector.OnGestureListener()
			{
				@Override
				public boolean onSingleTapUp(MotionEvent e) {return false;}				
				@Override
				public void onShowPress(MotionEvent e) { }
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }				
				@Override
				public void onLongPress(MotionEvent e) { }				
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  float velocityY) { return false; }				
				@Override
				public boolean onDown(MotionEvent e) { return false; }
			});
			gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() 
			{				
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) { return false; }				
				@Override
				public boolean onDoubleTapEvent(MotionEvent e) { return false; }
				
				@Override
				public boolean onDoubleTap(MotionEvent e) 
				{
					if(doubleTapEnabled)
					{
						// Dropping the decoder makes the next getNextFrame load the file at the
						// advanced index; the index advances over the main list's length.
						gif = null;
						goToNextIndex(filenames.size());
					}
					return true;
				}
			});
		}

		/**
		 * Recheck delay in ms: 5 s, doubling while below 30 minutes, so it stops growing at 2560 s
		 * (1280 s is below the limit and doubles once more).
		 */
		private long checkFullDelay = 1000*5;
		private final Runnable mCheckFull = new Runnable() 
		{
			public void run() 
			{
				checkFull();
				if(checkFullDelay < 60L*30L*1000L)
					checkFullDelay = checkFullDelay*2L;
				// Rescheduling ends once the license is found; checkFull also removes any pending
				// post in that case.
				if(!isFull)
				{
					mHandler.postDelayed(this, checkFullDelay);
				}
			}
		};

		/**
		 * Reads the stored license synchronously on every call, including every preference change.
		 */
		private void checkFull() 
		{
			if(!IS_PRO_VERSION)
			{
				BradetorSignedLicenseManager dslm = new BradetorSignedLicenseManager(getBaseContext());
				dslm.readLicenseFromPreferencesSynch();
				isFull = dslm.isFeatureOwned(BradetorCommon.getApplicationFeature(getBaseContext()));				
				if(isFull)
					mHandler.removeCallbacks(mCheckFull);
			}
			else
				isFull = true;
		}
		
		/**
		 * Releases the decoder and all cached frames; it runs on each preference change and on
		 * each hide, so the next visible frame is decoded from the file again.
		 */
		private void clearMem()
		{
			gif = null;
			cache = new AnimGifCache();
			System.gc();
		}
		
		
		
		/**
		 * Every setting is reread whatever the key. The default list is a quoted path followed by
		 * "; ", the format that GifPickerAdapter.getFilesFromString parses.
		 */
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) 
		{
			clearMem();
			
			String files = mPrefs.getString(getResources().getString(R.string.key_url), "\""+Environment.getExternalStorageDirectory().getPath()+getResources().getString(R.string.default_gif_file)+"\"; ");
			filenames = GifPickerAdapter.getFilesFromString(files);
			lockscreenDifferent = mPrefs.getBoolean(getResources().getString(R.string.key_other_gif_on_lockscreen), false);
			if(lockscreenDifferent)
			{
				String files2 = mPrefs.getString(getResources().getString(R.string.key_lockscreen_url), "\""+Environment.getExternalStorageDirectory().getPath()+getResources().getString(R.string.default_gif_file)+"\"; ");
				lockscreenFilenames = GifPickerAdapter.getFilesFromString(files2);
			}else lockscreenFilenames = null;
				
			lastSwapTime = System.currentTimeMillis();
			mode = mPrefs.getString(getResources().getString(R.string.key_resize_mode), "fitBest");
			quality = mPrefs.getBoolean(getResources().getString(R.string.key_is_quality), false);
			qualityDrag = mPrefs.getBoolean(getResources().getString(R.string.key_is_quality_drag), false);
			// Drag quality can never be on while normal quality is off.
			if(!quality) qualityDrag = false;
			topMargin = mPrefs.getBoolean(getResources().getString(R.string.key_has_margin), true);
			shuffle = mPrefs.getBoolean(getResources().getString(R.string.key_is_shuffle), false);
			zeroDelayWorkaround = mPrefs.getBoolean(getResources().getString(R.string.key_zero_delay_workaround), true);
			if(shuffle == false) gifIndex = 0;
			else gifIndex = rand.nextInt(filenames.size());
			// Minutes between GIF changes (4.0 means 240000 ms). With 0, every completed loop
			// swaps, and caching is then used only for a single-file list.
			swappingRate = mPrefs.getFloat(getResources().getString(R.string.key_swapping_rate), 4.0f);
			gifSpeedMult = mPrefs.getFloat(getResources().getString(R.string.key_gif_speed), 1.0f);
			cacheEnabled = mPrefs.getBoolean(getResources().getString(R.string.key_enable_cache), true);
			doubleTapEnabled = mPrefs.getBoolean(getResources().getString(R.string.key_doubletap_change), true);
			setTouchEventsEnabled(doubleTapEnabled);
			lastTimeWatermarkHidden = mPrefs.getLong(getResources().getString(R.string.key_watermark_hide_time), 0);
			
			mPaint = new Paint();
			mPaint.setAntiAlias(quality);
			mPaint.setFilterBitmap(quality);
			// A null matrix makes drawFrame rebuild it for the current frame size and surface
			// size.
			matrix = null;
			backColor = mPrefs.getInt(getResources().getString(R.string.key_back_color), 0xff000000);
			
			checkFull();		
		}
		
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) 
		{
			super.onCreate(surfaceHolder);
		}
		
		@Override
		public void onDestroy() 
		{
			super.onDestroy();
			// Both runnables must be removed here because the shared Handler outlives this engine.
			AnimGifLiveWallpaper.this.mHandler.removeCallbacks(mDrawFrame);
			AnimGifLiveWallpaper.this.mHandler.removeCallbacks(mCheckFull);
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) 
		{
			// On show, timing state is reset so lateness built up while hidden is not corrected
			// against, and drawing starts at once; on hide, the loop stops and memory is freed.
			mVisible = visible;
			if (visible) 
			{  	
				lastFrame = System.currentTimeMillis();
				errIntegral = 0;
				AnimGifLiveWallpaper.this.mHandler.postDelayed(mDrawFrame, 0);        
			}
			else 
			{
				AnimGifLiveWallpaper.this.mHandler.removeCallbacks(mDrawFrame);
				clearMem();
			}
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) 
		{
			super.onSurfaceChanged(holder, format, width, height);
			mWidth = width;
			mHeight = height;
			// drawFrame redraws the current frame at the new size without advancing the animation.
			matrix = null; //force recalc matrix
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) 
		{
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) 
		{
			super.onSurfaceDestroyed(holder);
			// Clearing mVisible stops a draw already in progress from reposting itself onto the
			// gone surface.
			mVisible = false;
			AnimGifLiveWallpaper.this.mHandler.removeCallbacks(mDrawFrame);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) 
		{
			// A step of 0 means the launcher does not page horizontally, so the image stays
			// centred.
			offsetX = xOffset;			
			if(xOffsetStep == 0) 
				offsetX = 0.5f;
			
			// Only fitY and fitBest use offsetX. The scrolled frame is drawn once with the
			// drag-quality flags, and the flags are then reset to normal quality on the same Paint
			// for later frames.
			if(mode.equals("fitY") || mode.equals("fitBest"))
			{
				matrix = null;
				mPaint = new Paint();
				mPaint.setAntiAlias(qualityDrag);
				mPaint.setFilterBitmap(qualityDrag);
				drawFrame();
				mPaint.setAntiAlias(quality);
				mPaint.setFilterBitmap(quality);
			}
		}

		

		@Override public void onTouchEvent(MotionEvent event) 
		{
			if(doubleTapEnabled)
			{
				gestureDetector.onTouchEvent(event);
			}
		}



		/**
		 * lastFrame holds the time this tick was due. For example, a tick due at 1000 that runs at
		 * 1012 adds 12 to errIntegral; with 8 ms of work and a 100 ms delay, the next post is
		 * 100-(8+12)=80 ms. The delay never drops below 10 ms.
		 */
		private final Runnable mDrawFrame = new Runnable() 
		{
		        public void run() 
		        {
		        	long start = System.currentTimeMillis();
		        	getNextFrame();
		        	drawFrame();
		        	long end = System.currentTimeMillis();
		        	errIntegral += start-lastFrame;
		        	lastFrame = start + delayTime;
		        	
		            long dd	= delayTime-((end-start)+errIntegral);
		            if(dd < 10) dd = 10;
		            if (mVisible) 
		            {		            	
		                mHandler.postDelayed(this, dd);
		            }
		        }
		};
		
		
		
		
		/**
		 * Builds the 140x52 overlay once: cleared to transparent with SRC mode, a translucent
		 * rounded rectangle added, and the demo drawable drawn 10 px inset through a colour matrix
		 * that keeps RGB and forces alpha to 0x4f.
		 */
		void drawDemo(Canvas c)
		{
			if(demo == null)
			{
				Bitmap demoimage = BitmapFactory.decodeResource(getResources(), R.drawable.demo);
				demo = Bitmap.createBitmap(140, 52, Bitmap.Config.ARGB_8888);
				Canvas cc = new Canvas(demo);
				Paint p = new Paint();
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				p.setColor(Color.TRANSPARENT);
				cc.drawRect(0, 0, demo.getWidth(), demo.getHeight(), p);
				p.setColor(0x4f000000);
				cc.drawRoundRect(new RectF(2, 2, demo.getWidth(), demo.getHeight()), 6, 6, p);
				p.setFilterBitmap(true);				
				float[] cm = new float[]
						{
					1, 0, 0, 0, 0, 
					0, 1, 0, 0, 0, 
					0, 0, 1, 0, 0, 
					0, 0, 0, 0, 0x4f
						};
				p.setColorFilter(new ColorMatrixColorFilter(cm));
				cc.drawBitmap(demoimage, new Rect(0,0,demoimage.getWidth(),demoimage.getHeight()), new Rect(10,10,demo.getWidth()-10,demo.getHeight()-10), p);
			}
			
			Matrix m = new Matrix();
			// Scales the overlay to about 1/3.4286 of the width and 1/15.3846 of the height,
			// whichever is smaller; on a 480x800 surface both give sc=1.0, so it is drawn at
			// 140x52 near 70%/83% of the screen.
			float sc = Math.min((mWidth/3.4286f)/140.0f, (mHeight/15.3846f)/52.0f);
			m.postScale(sc, sc);
			m.postTranslate(mWidth*0.7f, mHeight*0.83f);
			c.drawBitmap(demo, m, mPaint);
		}
		
		
		
		
		/**
		 * Picks the lock-screen list while locked, if that option is on; on each lock or unlock
		 * transition it drops the decoder and restarts the index. It then loads or continues a GIF
		 * and sets delayTime from the frame duration.
		 */
		private void getNextFrame()
		{
			ArrayList<String> fns = filenames;
			if(lockscreenDifferent)
			{
				boolean isLocked = isLockscreenPresent();
				if(isLocked)
				{
					fns = lockscreenFilenames;
					if(!isLockscreenGifLoaded)
					{
						gif = null;
						if(shuffle == false) gifIndex = 0;
						else 
						{
							gifIndex = rand.nextInt(fns.size());
						}
						isLockscreenGifLoaded = true;
					}
				}
				else if(!isLocked && isLockscreenGifLoaded)
				{
					gif = null;
					if(shuffle == false) gifIndex = 0;
					else 
					{
						gifIndex = rand.nextInt(fns.size());
					}
					isLockscreenGifLoaded = false;
				}
			}
			
			long nowtime = new Date().getTime();
			// A hide time in the future does not count; only the 24 hours after it do.
			tempHideWM = nowtime >= lastTimeWatermarkHidden && (nowtime-lastTimeWatermarkHidden) < 24*60*60*1000L;
			
			boolean isnew = false;
			if(gif == null && fns.size() > 0)
			{
				// The cache is read only when it is enabled and either swapping is on or the list
				// has one file, the same condition used when filling it.
				if(cache.containsKey(fns.get(gifIndex)) && cacheEnabled && (swappingRate>0 || (fns.size() == 1)))
					gif = cache.get(fns.get(gifIndex));
				else
					gif = new GifImage(fns.get(gifIndex));
				isnew = true;
			}
			if(gif != null)
			{
				frame = gif.getNextFrame();
				delayTime = gif.duration();
				if(zeroDelayWorkaround && delayTime <= 10)
					delayTime = 100;
				// Speed scales the delay inversely: 50 ms at 2.0 gives 25 ms, and a zero duration
				// with the workaround gives 100, then 50.
				delayTime = (int) (delayTime/gifSpeedMult);
				if(frame == null)
				{
					// A missing frame skips to the next file and retries after 100 ms.
					gif = null;
					goToNextIndex(fns.size());
					delayTime = 100;
				}
				else
				{
					if(isnew) recalcMatrix();
					//check cache
					if(GifImage.class.isInstance(gif) && cacheEnabled && (swappingRate>0 || (fns.size() == 1)))
					{
						if(isnew) cache.startImage();
						if(isnew || gif.index() > 0)
							cache.add(frame, gif.duration());
						else
						{
							AnimGifCache.CachedGifFile tmp = cache.imageReady(fns.get(gifIndex));
							if(tmp!=null) gif = tmp;
						}
					}
					
					long currentTime = System.currentTimeMillis();
					if(isnew) lastFrame = currentTime; //reset error correction variable
					// A swap happens only at the start of a loop and never on the first frame of a
					// new load, after the interval, and only with more than one file. The
					// recursive call loads the next file's first frame so no tick is empty; it
					// does not recurse again because the new GIF is fresh.
					if(!isnew && gif.index()==0 && (currentTime-lastSwapTime)>(long)(swappingRate*60*1000) && fns.size() > 1) 
					{							
						gif = null;
						goToNextIndex(fns.size());
						getNextFrame();			    					
					}
				}
			}
		}


		
		/**
		 * Sequential order wraps, so index 2 of 3 becomes 0; shuffle may pick the same index
		 * again.
		 */
		private void goToNextIndex(int length)
		{
			lastSwapTime = System.currentTimeMillis();
			if(shuffle == false) gifIndex = (gifIndex+1) % length;
			else gifIndex = rand.nextInt(length);
			errIntegral = 0;
		}
		

		
		/**
		 * With topMargin on, the height shrinks by margin and the image shifts down by it. An
		 * unknown mode leaves an identity matrix, so the frame is drawn at the top left.
		 */
		private void recalcMatrix()
		{
			if(frame != null && mode != null)
			{
				matrix = new Matrix();
				int h = mHeight;
				int yoffs = 0;
				if(topMargin)
				{
					h -= margin;
					yoffs=margin;
				}
				if(mode.equals("center"))
				{
					matrix.postTranslate((mWidth-frame.getWidth())/2, ((h-frame.getHeight())/2)+yoffs);
				}
				
				if(mode.equals("stretch"))
				{
					matrix.postScale(mWidth/(float)frame.getWidth(), h/(float)frame.getHeight());
					matrix.postTranslate(0, yoffs);
				}
				
				// Fit uses the smaller scale: a 200x100 frame on 480x800 with a 38 px margin
				// (h=762) gives sc=min(2.4,7.62)=2.4, so it is 480x240 at y=38+(762-240)/2=299.
				if(mode.equals("fit"))
				{
					float scx = (mWidth/(float)frame.getWidth());
					float scy = (h/(float)frame.getHeight());
					float sc = scx;
					if(sc>scy) sc = scy;
					matrix.postScale(sc, sc);
					matrix.postTranslate((mWidth-frame.getWidth()*sc)/2, (yoffs+(h-frame.getHeight()*sc)/2));
				}
				
				if(mode.equals("fitY"))
				{
					float sc = (h/(float)frame.getHeight());
					matrix.postScale(sc, sc);
					matrix.postTranslate((mWidth-frame.getWidth()*sc)*offsetX, yoffs);
				}
				
				// FitBest uses the larger scale: the same frame gets 7.62 and is 1524 px wide,
				// shifted by (480-1524)*offsetX, which is -522 at 0.5.
				if(mode.equals("fitBest"))
				{
					float scx = (mWidth/(float)frame.getWidth());
					float scy = (h/(float)frame.getHeight());
					float sc = scx;
					if(sc<scy) sc = scy;
					matrix.postScale(sc, sc);
					matrix.postTranslate((mWidth-frame.getWidth()*sc)*offsetX, yoffs+((h-frame.getHeight()*sc)/2));
				}
			}
		}
		
		private GestureDetector gestureDetector;
		private boolean qualityDrag;
		
		
		/**
		 * True while the keyguard restricts input, which getNextFrame treats as the lock screen
		 * being shown.
		 */
		private boolean isLockscreenPresent()
		{
			KeyguardManager myKM = (KeyguardManager) getBaseContext().getSystemService(Context.KEYGUARD_SERVICE);
			return myKM.inKeyguardRestrictedInputMode();
		}
		
		/**
		 * Clears to backColor every time, so a null frame leaves only the background and possibly
		 * the overlay. lockCanvas may return null when the surface is not ready, and the finally
		 * block posts only a canvas that was actually locked.
		 */
		void drawFrame() 
		{
	        final SurfaceHolder holder = getSurfaceHolder();

	        Canvas c = null;
	        try {
	            c = holder.lockCanvas();
	            if (c != null) {
	            	c.drawColor(backColor);
	            	if(frame != null)
	            	{
	            		if(matrix == null) //recreate matrix
	            		{
	            			recalcMatrix();
	            		}
	            		c.drawBitmap(frame, matrix, mPaint);
	            	}
	            	if(!isFull && !tempHideWM)
	            		drawDemo(c);
	            }
	        } finally {
	            if (c != null) holder.unlockCanvasAndPost(c);
	        }
	    }
	    
	

	}
	
	/**
	 * Paths are the external storage root followed by resource strings. The raw resource is copied
	 * in 4096-byte chunks, with both streams closed by try-with-resources, and an IOException is
	 * only printed.
	 */
	static public void checkDirectoryAndDefaultImage(Context context)
	{
		//check if directory for saved images exists, if not, create 
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+context.getResources().getString(R.string.default_gif_dir));
		if(!dir.exists()) dir.mkdirs();
		
		//check if default image exists, if no, create
		File defaultImage = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+context.getResources().getString(R.string.default_gif_file));
		if(!defaultImage.exists())
		{
			//fill with default image
			try (InputStream in = context.getResources().openRawResource(R.raw.animgif_info);
					FileOutputStream out = new FileOutputStream(defaultImage)) {
				byte[] buff = new byte[4096];
				int read;
				// The loop ends when read returns -1 at end of stream, or 0.
				do{
					read = in.read(buff);
					if(read>0) out.write(buff, 0, read);
				}while(read>0);
			} catch (IOException e) { e.printStackTrace(); }
			
		}
	}
	
}
