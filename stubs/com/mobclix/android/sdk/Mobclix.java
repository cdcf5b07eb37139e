// Stand-in for the Mobclix ad SDK: no ad network is reached here; it logs the id it is given.
package com.mobclix.android.sdk;

import android.app.Activity;
import android.util.Log;

public class Mobclix {
	public static void onCreateWithApplicationId(Activity activity, String applicationId) {
		Log.d("Mobclix", "onCreateWithApplicationId " + applicationId);
	}
}
