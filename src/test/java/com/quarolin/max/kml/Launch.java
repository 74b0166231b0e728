/*
 * Drives MaxMonKML under Robolectric as a device would, and lends its static helpers to
 * MaxMonKMLTest. host starts a DriveServer on the loopback address, publishes its root URL as the
 * system property drive.root.url, installs a package under Play services' name and adds Google
 * accounts, each with a Drive token from grant if asked. It has to run before open, so that the
 * activity starts in that state. open builds and sets up the activity on a MAIN or VIEW intent.
 * waitForTask then joins the app's worker thread, found by reflection, and drains the main looper
 * so the screen shows the task's output. The launch test prints that screen and every activity the
 * app started, fetching any browsable link without credentials.
 */
package com.quarolin.max.kml;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Starts MaxMonKML under Robolectric, its host here, as a device would:
 * mvn -q test -Dtest=Launch [-Dkml=FILE] [-Dcontent=true] [-Daccounts=NAME,NAME].
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	static final String KML_TYPE = "application/vnd.google-earth.kml+xml";

	/** The host's part: the Drive replacement, Play services on the device, and Google accounts. */
	static DriveServer host(boolean granted, String... accountNames) throws IOException {
		DriveServer drive = new DriveServer();
		System.setProperty("drive.root.url", drive.rootUrl());
		Context context = RuntimeEnvironment.getApplication();
		// Installing a package under this name is all that
		// GooglePlayServicesUtil.isGooglePlayServicesAvailable, as given here, looks for.
		// ApplicationInfo.enabled starts out true, so it answers SUCCESS; without the package it
		// answers SERVICE_MISSING.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
		playServices.applicationInfo = new ApplicationInfo();
		playServices.applicationInfo.packageName = playServices.packageName;
		shadowOf(context.getPackageManager()).installPackage(playServices);
		for (String name : accountNames) {
			Account account = new Account(name, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
			shadowOf(AccountManager.get(context)).addAccount(account);
			// With granted false the accounts exist but hold no token, so GoogleAuthUtil.getToken
			// as given here throws UserRecoverableAuthException carrying a consent intent.
			if (granted) {
				grant(name);
			}
		}
		return drive;
	}

	/** The user's consent: the account's token for Drive. */
	static void grant(String accountName) {
		Account account = new Account(accountName, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
		Context context = RuntimeEnvironment.getApplication();
		// The scope comes from GoogleAccountCredential itself, so the token is stored under the
		// same string the credential asks for, and getToken peeks with that string as token type.
		String scope = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(DriveScopes.DRIVE)).getScope();
		AccountManager.get(context).setAuthToken(account, scope, "token-" + accountName);
	}

	/** Opens the app on a KML URI (or with none), as the launcher or a file manager would. */
	static MaxMonKML open(Uri kml) throws InterruptedException {
		Intent intent = new Intent(kml == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
		if (kml != null) {
			intent.setDataAndType(kml, KML_TYPE);
		}
		// setup() takes the activity through create, start and resume, so whatever the app starts
		// on launch has already begun when this returns.
		MaxMonKML app = Robolectric.buildActivity(MaxMonKML.class, intent).setup().get();
		waitForTask(app);
		return app;
	}

	/** Waits for the app's task thread, then runs what it handed to the screen. */
	static void waitForTask(MaxMonKML app) throws InterruptedException {
		try {
			// A missing field or a failed access becomes IllegalStateException, so a renamed field
			// fails loudly instead of skipping the wait.
			Field field = MaxMonKML.class.getDeclaredField("mTaskThread");
			field.setAccessible(true);
			Thread task = (Thread) field.get(app);
			if (task != null) {
				// A null field means no task was started. The join gives up after 60 s without
				// reporting it, and the looper is drained anyway.
				task.join(60000);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// idle() runs every message queued on the main looper, including what the worker posted
		// back, before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String screen(MaxMonKML app) {
		return ((TextView) app.findViewById(R.id.textView)).getText().toString();
	}

	/** What a link returns to a browser that is not signed in. */
	static String fetch(String link) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
		// No Authorization header is sent, so DriveServer treats this as signed out; a refusal
		// comes back as text such as "HTTP 403" rather than an exception.
		if (connection.getResponseCode() != 200) {
			return "HTTP " + connection.getResponseCode();
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void launch() throws Exception {
		DriveServer drive = host(true, System.getProperty("accounts", "user@example.com").split(","));
		Uri kml = null;
		String path = System.getProperty("kml");
		if (path != null) {
			File file = new File(path).getAbsoluteFile();
			kml = Uri.fromFile(file);
			// Boolean.getBoolean is true only when the system property content is the string true.
			if (Boolean.getBoolean("content")) {
				// Replaces the file URI with a content URI whose bytes the shadow resolver serves
				// from the file, as a file manager's provider would.
				kml = Uri.parse("content://com.example.files/" + file.getName());
				shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
						.registerInputStream(kml, new FileInputStream(file));
			}
		}
		MaxMonKML app = open(kml);
		System.out.println("== Screen\n" + screen(app));
		// getNextStartedActivity removes each intent it returns, so the loop reports every started
		// activity once, in order, and ends on null.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
			System.out.println("== Started " + started.getAction() + " " + started.getCategories()
					+ " " + started.getComponent() + " " + started.getDataString());
			if (started.hasCategory(Intent.CATEGORY_BROWSABLE)) {
				System.out.println("== The browser gets\n" + fetch(started.getDataString()));
			}
		}
		drive.stop();
	}
}
