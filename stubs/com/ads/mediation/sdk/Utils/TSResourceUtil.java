// Stand-in for the ad SDK's resource helper (com.ads.mediation.sdk): resolves a view id of the
// app's resources by its name.
package com.ads.mediation.sdk.Utils;

import android.content.Context;

public final class TSResourceUtil {

	private TSResourceUtil() {
	}

	public static int getId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
