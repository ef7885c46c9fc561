/*
 * Decodes small GIF fixtures through GifImage. It checks each frame's index, delay and pixels, the
 * wrap back to the first frame, and the error flag set for each kind of bad input.
 */
package com.bradetor.animgiflivewallpaper2;

import static com.bradetor.animgiflivewallpaper2.TestHost.gif;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.bradetor.libgif.GifImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifImageTest {
	private static final int RED = 0xffff0000, BLUE = 0xff0000ff, LIME = 0xff00ff00;

	/**
	 * pixels is read in triples of x, y and expected colour, so 0, 0, RED checks the top-left
	 * pixel.
	 */
	private static void assertFrame(GifImage gif, Bitmap frame, int index, int duration, int... pixels) {
		assertEquals(index, gif.index());
		assertEquals(duration, gif.duration());
		for (int i = 0; i < pixels.length; i += 3)
			assertEquals("pixel " + pixels[i] + "," + pixels[i + 1], pixels[i + 2], frame.getPixel(pixels[i], pixels[i + 1]));
	}

	@Test
	public void composesFramesWithTheirDelaysAndStartsAgainAfterTheLast() throws Exception {
		// 4x4 red; a 2x2 blue at 1,1 disposed to background; a 2x1 lime at 2,0 with its right pixel transparent
		GifImage gif = new GifImage(gif("compose.gif"));
		Bitmap frame = gif.getNextFrame();
		assertEquals(4, frame.getWidth());
		assertFrame(gif, frame, 0, 100, 0, 0, RED, 1, 1, RED);
		// The same bitmap object comes back each time, so later checks on frame read the newest
		// composition.
		assertSame(frame, gif.getNextFrame());
		assertFrame(gif, frame, 1, 200, 0, 0, RED, 1, 1, BLUE, 2, 2, BLUE, 3, 3, RED);
		gif.getNextFrame();
		// Pixels 1,1 and 2,2 are 0, which is transparent, because the blue frame was disposed to
		// background. Pixel 3,0 stays red under lime's transparent pixel.
		assertFrame(gif, frame, 2, 300, 2, 0, LIME, 3, 0, RED, 1, 1, 0, 2, 2, 0, 3, 3, RED);
		gif.getNextFrame();
		// After the last frame the first one is drawn again over the whole image, so 2,0 is red
		// once more.
		assertFrame(gif, frame, 0, 100, 2, 0, RED, 1, 1, RED);
	}

	@Test
	public void tellsWhyAFileCannotBeDecoded() throws Exception {
		GifImage gif = new GifImage(gif("notgif.gif"));
		// Each bad input yields a null frame plus the flag that names why.
		assertNull(gif.getNextFrame());
		assertTrue(gif.isErrNonGif());
		gif = new GifImage(gif("truncated.gif"));
		assertNull(gif.getNextFrame());
		assertTrue(gif.isErrIncompleteGIF());
		gif = new GifImage("/nonexistent/x.gif");
		assertNull(gif.getNextFrame());
		assertTrue(gif.isErrIO());
	}
}
