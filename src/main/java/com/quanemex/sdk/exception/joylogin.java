/*
 * Login dialog built without a listener, in which the back button does nothing.
 */
package com.quanemex.sdk.exception;

import android.content.Context;

public class joylogin extends QuanemexLoginDialog {
	public joylogin(Context context, String url) {
		super(context, url);
	}
	
	@Override
	public void onBackPressed() {
		// Back presses are ignored.
	}

}
