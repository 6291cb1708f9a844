/*
 * Implements every Facebook dialog callback with a default: completion does nothing, while errors
 * and cancellation are logged at error level under the "@@@" tag.
 */
package mds.DragonLords.util;

import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class FacebookDialogListenerAdapter implements Facebook.DialogListener {
	public void onComplete(Bundle values) {
	}

	public void onFacebookError(FacebookError e) {
		// Prefixing "" makes a null message log as the text "null" instead of passing null to
		// Log.e.
		Log.e("@@@", "" + e.getMessage());
	}

	public void onError(DialogError e) {
		Log.e("@@@", "" + e.getMessage());
	}

	public void onCancel() {
		Log.e("@@@", "canceled");
	}
}
