// Stand-in for the Swelen ad SDK's banner view: the ad service is not rebuilt, so it never finds an ad.
package com.swelen.ads;

import android.app.Activity;
import android.view.View;

/**
 * An empty view that measures 0 by 0. Once shown, it tells its listener onAdError(view, 3), "no ad found", from the
 * UI thread's queue.
 */
public class SwelenAdView extends View {

	public static final int ERR_NO_AD_FOUND = 3;

	private SwelenAdListener listener;

	public SwelenAdView(Activity activity, String slotId) {
		super(activity);
	}

	/** It never has an ad, so it takes no room: the screen lays out as it does with no ad view. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void setAdListener(SwelenAdListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onAdError(SwelenAdView.this, ERR_NO_AD_FOUND);
			}
		});
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
		listener = null;
	}
}
