// Stand-in for Google Play services (the device's sign-in service, not served here).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
