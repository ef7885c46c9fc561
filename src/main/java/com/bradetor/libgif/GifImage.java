/*
 * Wraps a native GIF decoder: the static block loads one of two native libraries depending on the
 * Android API level. The first getNextFrame call has native code build the first frame from the
 * file name and the free native memory, and later calls have native code draw the next frame into
 * that same bitmap. The isErr methods compare err against fixed codes, and finalize calls native
 * closeAll, ignoring any exception it throws.
 */
package com.bradetor.libgif;

import android.graphics.Bitmap;
import android.os.Build;

import com.bradetor.util.BradetorCommon;

public class GifImage implements GifImageInterface {

	private int err;
	private int index = -1;
	private String filename;
	private Bitmap frame;
	private int duration = 0;
	private int[] colorArr;
	private int ptr_file;
	private int ptr_gifFrameBuffer;
	private int ptr_it;
	private int ptr_decoder;
	
	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			System.loadLibrary("gif8");
		} else {
			System.loadLibrary("gif7");
		}
	}
	
	public GifImage(String filename) {
		this.filename = filename;
	}
	
	public Bitmap getNextFrame() {
		// A null frame means nothing has been decoded yet, so a null result from getFirstFrame
		// makes the next call try the first frame again; after that the one Bitmap object is
		// reused and returned for every frame.
		if (frame == null) {		
			frame = getFirstFrame(filename, BradetorCommon.getFreeNativeMem());
		} else {
			getNextFrame(frame);
		}
		return frame;
	}
	
	public int duration() {
		return duration;
	}

	public int index() {
		return index;
	}


	public boolean isErrUnknown() {
		return err == 512;
	}
	
	public boolean isErrNonGif() {
		return err == 513;
	}
	
	public boolean isErrInvalidGif() {
		return err == 514;
	}
	
	public boolean isErrOutOfMem() {
		return err == 515;
	}
	
	public boolean isErrIO() {
		return err == 516;
	}
	
	public boolean isErrIncompleteGIF() {
		return err == 517;
	}
	
	protected void finalize() throws Throwable {
		try {
			closeAll();
		} catch (Exception e) {
			// do nothing
		} finally {
			super.finalize();
		}
	}
	
	private native Bitmap getFirstFrame(String filename, long freeNativeMem);
	private native int getNextFrame(Bitmap frame);
	private native int closeAll();
	
}
