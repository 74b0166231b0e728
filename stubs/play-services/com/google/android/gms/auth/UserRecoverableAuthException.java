// Stand-in for Google Play services (the device's sign-in service, not served here): an auth failure
// that the user can mend on the screen that the intent opens.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent;
	}
}
