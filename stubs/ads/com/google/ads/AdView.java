// Stand-in for the ad SDK's AdView (com.google.ads): the ad service is not rebuilt here. It serves
// no ad and takes no room; with no ad network to reach, it tells its listener that the ad failed
// once it is attached to a window.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View implements Ad {
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** It shows no ad, so it takes no room. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (listener != null) listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NETWORK_ERROR);
	}
}
