// Stand-in for the StartApp SDK (an ad service, not rebuilt): the ad that real SDK shows on
// onBackPressed is only logged.
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppAd {
	public StartAppAd(Context context) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onBackPressed() {
		Log.i("StartAppAd", "shown");
	}
}
