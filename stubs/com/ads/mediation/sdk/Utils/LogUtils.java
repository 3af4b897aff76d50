// Stand-in for the ad SDK's analytics logger (com.ads.mediation.sdk): the ad and analytics
// service is not rebuilt here, so the lifecycle calls are accepted and do nothing.
package com.ads.mediation.sdk.Utils;

import android.content.Context;

public final class LogUtils {

	private LogUtils() {
	}

	public static void onCreate(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}
}
