// Stand-in for the InMobi SDK (an ad service, not rebuilt): an interstitial loads when asked.
package com.inmobi.ads;

import android.content.Context;

import java.util.Map;

public final class InMobiInterstitial {
	public interface InterstitialAdListener {
		void onAdRewardActionCompleted(InMobiInterstitial ad, Map rewards);

		void onAdDisplayed(InMobiInterstitial ad);

		void onAdDismissed(InMobiInterstitial ad);

		void onAdInteraction(InMobiInterstitial ad, Map params);

		void onAdLoadSucceeded(InMobiInterstitial ad);

		void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus requestStatus);

		void onUserLeftApplication(InMobiInterstitial ad);
	}

	private final InterstitialAdListener listener;

	public InMobiInterstitial(Context context, long placementId, InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		// Always succeeds at once and ignores the placement id, whereas the real SDK loads
		// asynchronously and may fail.
		listener.onAdLoadSucceeded(this);
	}
}
