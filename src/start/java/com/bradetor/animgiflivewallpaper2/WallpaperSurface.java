package com.bradetor.animgiflivewallpaper2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;

/**
 * The system's part of showing a live wallpaper, which Robolectric does not give an engine: a
 * 480x800 surface that draws into a bitmap, handed to the engine as the wallpaper host does.
 */
public class WallpaperSurface extends BaseSurfaceHolder {
	public static final int WIDTH = 480;
	public static final int HEIGHT = 800;
	public final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	/** How many times the engine has posted a drawing. */
	public int draws;

	/** Creates the surface of the engine and makes the engine visible. */
	public static WallpaperSurface attach(WallpaperService.Engine engine) throws ReflectiveOperationException {
		WallpaperSurface surface = new WallpaperSurface();
		Field holder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
		holder.setAccessible(true);
		holder.set(engine, surface);
		engine.onCreate(surface);
		engine.onSurfaceCreated(surface);
		engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		engine.onVisibilityChanged(true);
		return surface;
	}

	/** The colour that the surface shows at x, y. */
	public int pixel(int x, int y) {
		return bitmap.getPixel(x, y);
	}

	@Override
	public Canvas lockCanvas() {
		return new Canvas(bitmap);
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		draws++;
	}

	@Override
	public boolean onAllowLockCanvas() {
		return true;
	}

	@Override
	public void onUpdateSurface() {
	}

	@Override
	public void onRelayoutContainer() {
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}
}
