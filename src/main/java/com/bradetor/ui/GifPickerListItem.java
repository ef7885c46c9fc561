/*
 * Toggles a GIF picker row's selection only when a touch lands in a strip at the right of the row
 * that ends at the checkmark's right edge, and hands every other touch to the normal
 * RelativeLayout handling. The row's tag must hold the adapter's ViewHolder, from which the
 * handler reads the check view, the adapter and the data position. mDownEvent carries the press
 * state from ACTION_DOWN to the matching ACTION_UP or ACTION_CANCEL.
 */
package com.bradetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.bradetor.animgiflivewallpaper2.GifPickerAdapter;

public class GifPickerListItem extends RelativeLayout {
	private boolean mDownEvent;
  /**
    * Width, in dp, of the area left of the checkmark's right edge that
    * toggles the selection when touched.
    */
	private static final float CHECKMARK_PAD = 40;
   
	public GifPickerListItem(Context context) {
		super(context);
	}
 
	public GifPickerListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
 
	public GifPickerListItem(Context context, AttributeSet attrs, 
			int defStyle) {
		super(context, attrs, defStyle);
	}
 	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		int pos = (int)event.getX();
		GifPickerAdapter.ViewHolder vh = (GifPickerAdapter.ViewHolder)getTag();
		final float scale = getContext().getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding: at density 2.0, 40 * 2 + 0.5 = 80.5 truncates to
		// 80.
		int pad = (int) (CHECKMARK_PAD * scale + 0.5);
		// Touches with x above this boundary hit the strip; e.g. a checkmark right edge of 300 px
		// and a pad of 80 px means x must exceed 220.
		int width = vh.check.getRight()-pad;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only a press that starts right of the boundary can toggle on release.
				mDownEvent = pos > width;
				if (mDownEvent) {
					result = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mDownEvent && pos > width) {
					vh.adapter.updateSelected(this, vh.dataPosition);
					result = true;
				}
				mDownEvent = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				mDownEvent = false;
				break;
		}
		if (result) {
			postInvalidate();
			return true;
		} else {
			return super.onTouchEvent(event);		
		} 
	}
}
