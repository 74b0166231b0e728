// Stand-in for Google Play services (the device's sign-in service, not served here): tokens are the
// ones that the device's AccountManager holds for a Google account, with the scope as token type.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleAuthUtil {

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/** Action of the consent screen that grants a scope to an account. */
	public static final String ACTION_GRANT = "com.google.android.gms.auth.GRANT";

	public static final String EXTRA_SCOPE = "scope";

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		Account account = new Account(accountName, GOOGLE_ACCOUNT_TYPE);
		String token = AccountManager.get(context).peekAuthToken(account, scope);
		if (token == null) {
			Intent consent = new Intent(ACTION_GRANT)
					.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName)
					.putExtra(EXTRA_SCOPE, scope);
			throw new UserRecoverableAuthException("NeedPermission", consent);
		}
		return token;
	}

	public static void clearToken(Context context, String token) {
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}
}
