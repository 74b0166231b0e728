/*
 * Checks MaxMonKML end to end under Robolectric through Launch's helpers, and reads the in-memory
 * DriveServer's files and contents maps directly to see what the app created, shared, uploaded and
 * deleted. A test that needs Drive calls host and keeps the server in drive. The @After method
 * stops that server and resets the default time zone, which one test changes. Tests that skip host
 * have no Play services package and no accounts, so the app stops at its first checks. Account
 * choice and consent are played by delivering results to the activity's pending requests and then
 * calling waitForTask again.
 */
package com.quarolin.max.kml;

import static com.quarolin.max.kml.Launch.fetch;
import static com.quarolin.max.kml.Launch.host;
import static com.quarolin.max.kml.Launch.open;
import static com.quarolin.max.kml.Launch.screen;
import static com.quarolin.max.kml.Launch.waitForTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MaxMonKMLTest {

	/**
	 * Every test file holds this text, so uploaded bytes can be compared with it exactly.
	 */
	private static final String KML = "<kml><Placemark><name>Track</name></Placemark></kml>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DriveServer drive;

	@After
	public void stopDrive() {
		// Passing null restores the JVM's own default zone, undoing the GMT+10 of the housekeeping
		// test before the next test runs.
		TimeZone.setDefault(null);
		// Tests that never call host leave drive null.
		if (drive != null) {
			drive.stop();
		}
	}

	private Uri kmlFile(String name) throws Exception {
		File file = folder.newFile(name);
		Files.writeString(file.toPath(), KML);
		return Uri.fromFile(file);
	}

	private List<JsonObject> filesIn(String parentId) {
		// "root" is the parent id that DriveServer.put gives any file made without parents.
		return drive.files.values().stream().filter(f -> drive.parentIds(f).contains(parentId)).collect(Collectors.toList());
	}

	private static void click(Activity app, String label) {
		ArrayList<View> found = new ArrayList<>();
		app.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		// get(0) throws IndexOutOfBoundsException when no view shows the label; findViewsWithText
		// matches a case-insensitive substring, so the first match wins.
		found.get(0).performClick();
	}

	@Test
	public void noData_showsIntroWithNameAndVersion() throws Exception {
		String text = screen(open(null));
		assertTrue(text, text.startsWith("MaxMonKML 1.0\n"));
		assertTrue(text, text.contains("Open a KML file"));
		assertTrue(text, text.endsWith("NO DATA - see above :)"));
	}

	@Test
	public void fileUri_createsPublicFolderUploadsAndRedirects() throws Exception {
		drive = host(true, "user@example.com");
		MaxMonKML app = open(kmlFile("track.kml"));

		// Exactly one entry under root: the app's own folder, made on the first upload.
		List<JsonObject> folders = filesIn("root");
		assertEquals(1, folders.size());
		JsonObject parent = folders.get(0);
		assertEquals("MaxMonKML", parent.get("title").getAsString());
		assertEquals("application/vnd.google-apps.folder", parent.get("mimeType").getAsString());
		// An anyone/reader permission on the folder is what lets DriveServer serve its children to
		// a signed-out request.
		JsonObject permission = parent.getAsJsonArray("permissions").get(0).getAsJsonObject();
		assertEquals("anyone", permission.get("type").getAsString());
		assertEquals("reader", permission.get("role").getAsString());
		JsonObject file = filesIn(parent.get("id").getAsString()).get(0);
		assertEquals("track.kml", file.get("title").getAsString());
		assertEquals(KML, new String(drive.contents.get(file.get("id").getAsString()), StandardCharsets.UTF_8));

		String alternate = file.get("alternateLink").getAsString();
		assertTrue(screen(app), screen(app).endsWith("Redirecting to " + alternate + "\n"));
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(alternate, browser.getDataString());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("browser"));
		// fetch sends no token. Only the folder's anyone permission lets DriveServer return the
		// bytes instead of 403.
		assertEquals(KML, fetch(alternate));

		// A second upload reuses the folder found by title: still one folder in root, now two
		// files in it.
		open(kmlFile("second.kml"));
		assertEquals(1, filesIn("root").size());
		assertEquals(2, filesIn(parent.get("id").getAsString()).size());
	}

	@Test
	public void contentUri_uploadsCacheCopyThenDeletesIt() throws Exception {
		drive = host(true, "user@example.com");
		Uri uri = Uri.parse("content://com.example.files/track.kml");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(uri, new ByteArrayInputStream(KML.getBytes(StandardCharsets.UTF_8)));
		MaxMonKML app = open(uri);

		// Filtering on .kml skips the MaxMonKML folder, whose title has no such ending.
		JsonObject file = drive.files.values().stream()
				.filter(f -> f.get("title").getAsString().endsWith(".kml")).findFirst().get();
		// The title is not track.kml but a name beginning with tmp: the app uploaded its own
		// cached copy. The cache check below shows that copy is gone afterwards.
		assertTrue(file.get("title").getAsString().startsWith("tmp"));
		assertEquals(KML, new String(drive.contents.get(file.get("id").getAsString()), StandardCharsets.UTF_8));
		assertTrue(screen(app), screen(app).contains("Redirecting to "));
		assertEquals(0, app.getCacheDir().list((dir, name) -> name.endsWith(".kml")).length);
	}

	@Test
	public void housekeeping_removesChildrenOlderThanADayOnEveryPage() throws Exception {
		// Ten hours east of UTC: a cut-off taken in local time and labelled UTC would remove the young ones.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+10:00"));
		drive = host(true, "user@example.com");
		// On a fresh server this folder is f1; with no parents given it goes into root.
		String folderId = drive.put(JsonParser.parseString(
				"{'title': 'MaxMonKML', 'mimeType': 'application/vnd.google-apps.folder'}").getAsJsonObject(), null)
				.get("id").getAsString();
		// 153 children, f2 to f154: the first 150 are 25 h old and the last 3 are 23 h old.
		// DriveServer lists children 100 per page. The first page gives f2 to f101, and because a
		// page token is the last number given, the second page still gives f102 to f151 after the
		// first page is deleted. Handling only one page would leave 50 old files.
		for (int i = 0; i < 153; i++) {
			Instant modified = Instant.now().minus(i < 150 ? 25 : 23, ChronoUnit.HOURS);
			drive.put(JsonParser.parseString("{'title': 'old.kml', 'parents': [{'id': '" + folderId
					+ "'}], 'modifiedDate': '" + modified + "'}").getAsJsonObject(), new byte[0]);
		}
		MaxMonKML app = open(kmlFile("track.kml"));

		// All 150 old files go, and none of the 3 young ones.
		assertTrue(screen(app), screen(app).contains("Deleting old KML files ... OK (150)\n"));
		assertEquals(4, filesIn(folderId).size());
		// 5 = the folder + 3 young children + track.kml, just uploaded.
		assertEquals(5, drive.files.size());
	}

	@Test
	public void accountChoice_cancelLeavesIdleAndPickedAccountGoesOn() throws Exception {
		drive = host(true, "first@example.com", "second@example.com");
		MaxMonKML app = open(kmlFile("track.kml"));
		// With two accounts the app asks which to use. AccountPicker as given here returns
		// Android's chooser intent, whose component is ChooseTypeAndAccountActivity.
		IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
		assertTrue(chooser.intent.getComponent().getClassName().endsWith("ChooseTypeAndAccountActivity"));

		// A cancelled choice starts no task, so the screen stays at the account check.
		shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertTrue(screen(app), screen(app).endsWith("Checking for Google account ... "));

		// The same request is answered again, now with a name, as if the user had chosen on a
		// second try.
		shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "second@example.com"));
		waitForTask(app);
		assertTrue(screen(app), screen(app).contains("Account = second@example.com\n"));
		assertTrue(screen(app), screen(app).contains("Redirecting to "));
	}

	@Test
	public void noPlayServices_showsDialogAndFailed() throws Exception {
		// No host, so no Play services package: the availability check answers SERVICE_MISSING and
		// the app shows the error dialog.
		MaxMonKML app = open(kmlFile("track.kml"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(screen(app), screen(app).endsWith("Checking for Google Play Services ... FAILED\n"));
	}

	@Test
	public void authorization_consentThenUploadOrFailure() throws Exception {
		// Without a granted token, getToken throws with a consent intent naming the account, and
		// nothing reaches Drive yet.
		drive = host(false, "user@example.com");
		MaxMonKML app = open(kmlFile("track.kml"));
		IntentForResult consent = shadowOf(app).getNextStartedActivityForResult();
		assertEquals("user@example.com", consent.intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		assertTrue(drive.files.isEmpty());

		// The token has to exist before the OK result, so the retried getToken succeeds and the
		// upload goes ahead.
		Launch.grant("user@example.com");
		shadowOf(app).receiveResult(consent.intent, Activity.RESULT_OK, null);
		waitForTask(app);
		assertEquals(1, drive.files.values().stream().filter(f -> f.get("title").getAsString().equals("track.kml")).count());

		// A cancelled consent posts only screen work, so idling the looper is enough to see the
		// failure.
		shadowOf(app).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(app), screen(app).endsWith("ERROR: Authorization failure!\n"));
	}

	@Test
	public void fileInsideAppData_isNeverUploaded() throws Exception {
		drive = host(true, "user@example.com");
		// A file under the app's own files directory: the app stops after the caching step and
		// nothing is uploaded.
		File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "own.kml");
		Files.writeString(own.toPath(), KML);
		MaxMonKML app = open(Uri.fromFile(own));
		assertTrue(screen(app), screen(app).endsWith("Caching KML file ... "));
		assertTrue(drive.files.isEmpty());
	}

	@Test
	public void driveUnreachable_showsItsMessage() throws Exception {
		drive = host(true, "user@example.com");
		// The server is stopped before the app opens, so a connection to its port is refused and
		// the screen ends with that exception's message.
		drive.stop();
		MaxMonKML app = open(kmlFile("track.kml"));
		assertTrue(screen(app), screen(app).endsWith("Drive folder ... Connection refused"));
	}

	@Test
	public void cancel_finishesTheScreen() throws Exception {
		MaxMonKML app = open(null);
		click(app, "Cancel");
		assertTrue(app.isFinishing());
	}

	@Test
	public void copy_putsTheScreenOnTheClipboard() throws Exception {
		MaxMonKML app = open(null);
		click(app, "Copy");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts the whole screen text, unchanged, into the first clip item.
		assertEquals(screen(app), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
	}
}
