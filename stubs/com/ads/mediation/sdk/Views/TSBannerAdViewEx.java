// Stand-in for the ad SDK's banner view (com.ads.mediation.sdk): a plain empty view that keeps
// the banner's place in the layout; no ad service is contacted and its lifecycle calls do nothing.
package com.ads.mediation.sdk.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TSBannerAdViewEx extends View {

	public TSBannerAdViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
