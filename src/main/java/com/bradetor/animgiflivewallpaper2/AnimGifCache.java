/*
 * Keeps one animated GIF in memory as copied frame bitmaps so it can be replayed without decoding
 * again. A caller calls startImage, which recycles any stored image, then add for each decoded
 * frame, then imageReady to store the finished frames under a filename. If the running byte total
 * or free native memory runs out, or a copy fails, the build is dropped and later adds do nothing.
 * get rewinds the stored frames on a filename match.
 */
package com.bradetor.animgiflivewallpaper2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import com.bradetor.libgif.GifImageInterface;
import com.bradetor.util.BradetorCommon;

import java.util.ArrayList;

public class AnimGifCache {

	CachedGifFile builtFile;
	CachedGifFile storedFile;
	long size;
	/**
	 * Cap of 8 MiB (8,388,608 bytes): ten 500x400 frames total 8,000,000 bytes, so an eleventh
	 * (8,800,000) drops the build.
	 */
	final long MAX_SIZE = 1024 * 1024 * 8;
	String storedFilename ;
	
	static public class CachedGifFrame {
		public Bitmap frame;
		public int duration;
	}
	
	static public class CachedGifFile implements GifImageInterface {
		public ArrayList<CachedGifFrame> frames;
		private int index;
		
		public CachedGifFile() {
			frames = new ArrayList<CachedGifFrame>();
			index = -1;
		}
		
		private void reset() {
			index = -1;
		}
		
		public Bitmap getNextFrame() {
			// index starts at -1, so the first call returns frame 0, and playback wraps after the
			// last frame.
			index = (index + 1) % frames.size();
			return frames.get(index).frame;
		}
		
		public int duration() {
			// Gives the duration of the frame that getNextFrame returned last.
			return frames.get(index).duration;
		}

		public int index() {
			return index;
		}
		
		public void recycle() {
			for (CachedGifFrame f : frames) 
				f.frame.recycle();
		}
	}
	
	public void startImage() {
		builtFile = new CachedGifFile();
		storedFilename = "";
		if (storedFile != null) {
			storedFile.recycle();
			storedFile = null;
		}
		size = 0;
		System.gc();
	}
	
	public void add(Bitmap frame, int duration) {
		if (builtFile == null) return;
		if (frame == null) return;
		// 4 bytes per pixel; give up caching this image if the total or the free native memory is exceeded
		long sizeReqd = frame.getWidth() * frame.getHeight() * 4;
		size += sizeReqd;
		if (size >= MAX_SIZE || sizeReqd >= BradetorCommon.getFreeNativeMem()) {
			builtFile = null;
			System.gc();
			size = 0;
		} else {
			try {
				System.gc();
				Bitmap frame2 = Bitmap.createBitmap(frame.getWidth(),
						frame.getHeight(), frame.getConfig());
				Canvas frameCanvas = new Canvas(frame2);
				Paint p = new Paint();
				// Copies the frame, so the cache does not share the caller's bitmap.
				frameCanvas.drawBitmap(frame, new Matrix(), p);
				p.setColor(Color.GREEN);
				p.setTextSize(20);
				p.setStyle(Style.FILL);
				CachedGifFrame f = new CachedGifFrame();
				f.duration = duration;
				f.frame = frame2;
				builtFile.frames.add(f);
			} catch (Exception | OutOfMemoryError e) {
				builtFile = null;
				System.gc();
				size = 0;
			}
		}
	}

	public CachedGifFile imageReady(String filename) {
		if (builtFile == null) return null;
		storedFilename = filename;
		storedFile = builtFile;
		// Clearing builtFile makes add ignore frames until the next startImage.
		builtFile = null;
		return storedFile;
	}
	
	public CachedGifFile get(String filename) {
		if (!storedFilename.equals(filename)) return null;
		storedFile.reset();
		return storedFile;
	}
	
	public boolean containsKey(String filename) {
		if (storedFilename == null) return false;
		return storedFilename.equals(filename);
	}
}
