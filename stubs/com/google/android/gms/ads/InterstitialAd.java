// Stand-in for Google's ad SDK (not served here): no ad is fetched or drawn. loadAd marks the ad
// loaded at once; show, when loaded, uses it up and reports it opened and closed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	
	private AdListener listener;
	private boolean loaded = false;
	
	public InterstitialAd(Context _context) {
	}
	
	public void setAdUnitId(String _id) {
	}
	
	public void setAdListener(AdListener _listener) {
		listener = _listener;
	}
	
	public void loadAd(AdRequest _request) {
		loaded = true;
		if (listener != null) {
			listener.onAdLoaded();
		}
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		if (listener != null) {
			listener.onAdOpened();
			listener.onAdClosed();
		}
	}
}
