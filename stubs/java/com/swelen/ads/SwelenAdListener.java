// Stand-in for the Swelen ad SDK's listener: the callbacks that SwelenAdView's users implement.
package com.swelen.ads;

public interface SwelenAdListener {
	public void onAdClick(SwelenAdView view);

	public void onAdClose(SwelenAdView view);

	public void onAdError(SwelenAdView view, int error);

	public Boolean onAdLoaded(SwelenAdView view);

	public void onAdShow(SwelenAdView view);
}
