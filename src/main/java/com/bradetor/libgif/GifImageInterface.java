/*
 * Contract for stepping through GIF frames one at a time, implemented by GifImage.
 */
package com.bradetor.libgif;

import android.graphics.Bitmap;

public interface GifImageInterface {
	
	public Bitmap getNextFrame();
	
	public int duration();

	public int index();

	
}
