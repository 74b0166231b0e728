/*
 * Takes a KML document from the launching intent's data URI and publishes it to Google Drive,
 * reporting each step in a text view. onCreate checks Play services and picks a Google account,
 * directly when the device has exactly one or through the account chooser handled in
 * onActivityResult, then setAccount starts a worker thread that runs run(). That thread caches the
 * file if needed, finds or creates a publicly readable 'MaxMonKML' folder in the Drive root,
 * deletes its children older than 24 hours, uploads the KML and opens the uploaded file's
 * alternate link. Worker code touches the UI only through appendText and doToast, and mCredential,
 * mKmlUri, mDrive and mTaskThread are shared between the UI and worker threads.
 */
package com.quarolin.max.kml;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements Runnable so that the activity itself is the body of mTaskThread; run() therefore
 * executes off the UI thread.
 */
public class MaxMonKML extends Activity implements Runnable {

	/**
	 * Logging tag
	 */
	protected static final String TAG = "com.quarolin.max.kml";
	
	/**
	 * Request code for play services dialog result
	 */
	private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

	/**
	 * Request code to handle account chooser dialog result
	 */
	private static final int REQUEST_CODE_PICK_ACCOUNT = 1002;
	
	/**
	 * Request code for OAuth token failure
	 */
	private static final int REQUEST_CODE_AUTHORIZATION = 1003;
	
	/**
	 * Instance of Google account credential
	 */
	private GoogleAccountCredential mCredential;
	
	/**
	 * Drive service
	 */
	private Drive mDrive;

	/**
	 * KML URI 
	 */
	private Uri mKmlUri;

	/**
	 * Text view showing the progress output.
	 */
	private TextView mTextView;
	
	/**
	 * Thread which does the uploading etc.
	 */
	private Thread mTaskThread = null;

	/**
	 * Get the version name of the application.
	 */
	public static final String getAppVersionName(Context context) {
	    // Stays null when the package lookup throws, so callers must cope with a null version
	    // name.
	    String versionName = null;
	    try {
	        // Flags of 0 ask only for the basic PackageInfo, which already carries versionName.
	        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        versionName = pInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        // Ignore it!
	    }
	    return versionName;
	}

	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Log.d(TAG, "MaxMonKML.onCreate()");

		mTextView = findViewById(R.id.textView);
		mTextView.setLinkTextColor(Color.YELLOW);
		
		// The version string is built first and then passed as a format argument into the intro
		// string, so both resources need matching format placeholders.
		String intro = getString(R.string.intro, getString(R.string.version, 
				getString(R.string.app_name), getAppVersionName(this)));
		
		SpannableString introSpan = new SpannableString(intro);
		// The span runs from 0 to the full length, so it colours all of the intro text.
		introSpan.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, introSpan.length(), 0);
		
		mTextView.setText(introSpan);
		
		Intent intent = getIntent();
		// The data URI is the only input; without it the activity just shows the intro and a hint,
		// and no thread is started.
		mKmlUri = intent.getData();
				
		if( mKmlUri != null ) {
			mTextView.append("Checking for Google Play Services ... ");
			if(checkPlayServices()) {
				mTextView.append("OK\n");
				mTextView.append("Checking for Google account ... ");
				// Initialize credentials.
			    mCredential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DriveScopes.DRIVE));
			    GoogleAccountManager accountManager = mCredential.getGoogleAccountManager();
			    Account[] accounts = accountManager.getAccounts();
			    // Exactly one account is used without asking; zero or several accounts go through
			    // the chooser, whose answer comes back under REQUEST_CODE_PICK_ACCOUNT.
			    if(accounts.length == 1) {
			    	setAccount(accounts[0].name);
			    }
			    else {
			    	startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_CODE_PICK_ACCOUNT);
			    }
			}
			else {
				mTextView.append("FAILED\n");
			}
		}
		else {
			mTextView.append("NO DATA - see above :)");
		}
	}
	
	/**
	 * Check that Google Play services is available.
	 */
	private boolean checkPlayServices() {
		boolean playServicesAvailable = true; 
		// Any code other than SUCCESS makes this return false; recoverable codes also show the
		// platform's error dialog, whose result arrives under REQUEST_CODE_RECOVER_PLAY_SERVICES
		// and triggers nothing.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(resultCode != ConnectionResult.SUCCESS) {
			if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
			}
			playServicesAvailable = false; 
		} 
		return playServicesAvailable;
	}
	
	/**
	 * Set the account.
	 * @param accountName
	 */
	private void setAccount(String accountName) {
		// The account has to be set before the thread starts, because the Drive client built in
		// run() obtains its tokens through this credential.
		mCredential.setSelectedAccountName(accountName);
		
		mTextView.append("OK\n");
		mTextView.append("Account = "+accountName+"\n");
		
		// Reached both from onCreate and from the chooser result, so the task starts by either
		// path.
		startTaskThread();
	}
	
	/**
	 * Fork off the background thread.
	 */
	private void startTaskThread() {
		// Start the actual task!
		mTaskThread = new Thread(this);
		// Each call replaces mTaskThread, so onCancel can interrupt only the most recently started
		// thread.
		mTaskThread.start();	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_CODE_PICK_ACCOUNT:
            // A cancelled chooser or a result without extras leaves the activity idle, with the
            // account check line still unfinished.
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if(accountName != null) {
                	setAccount(accountName);
                }
            }
            break;
            
		case REQUEST_CODE_AUTHORIZATION:
			if(resultCode == Activity.RESULT_OK) {
				// After the user grants consent the whole task runs again from the start on a new
				// thread, caching and querying Drive afresh.
				startTaskThread();
			}
			else {
				appendText("ERROR: Authorization failure!\n");
			}
			break;
			
		// Falls through to default, so the Play services dialog result causes no action.
		case REQUEST_CODE_RECOVER_PLAY_SERVICES:
			
		default:
			break;
		}		
	}
	
	/**
	 * Uploads the file at mKmlUri's path into the single Drive item titled 'kml' on a thread of
	 * its own; if the query matches zero or several items nothing is uploaded, and results go only
	 * to the log.
	 */
	private void saveFileToDrive() {
		
		Thread t = new Thread(new Runnable() {

		    @Override
		    public void run() {
		        try {
		        	
		            // File's binary content
		        	String mediaType = "application/vnd.google-earth.kml+xml";
		            java.io.File fileContent = new java.io.File(mKmlUri.getPath());
		            // Files whose canonical path lies inside the app's private data directory end
		            // the upload without a message.
		            if (isInsideAppData(fileContent)) {
		                return;
		            }
		            FileContent mediaContent = new FileContent(mediaType, fileContent);

		            // Query for finding out kml folder
		            Drive.Files.List listRequest;
		            listRequest = mDrive.files().list().setQ("title = 'kml'");
		            FileList files = listRequest.execute();
		            List<File> filesItems = files.getItems();
		            if (filesItems != null && filesItems.size() == 1) {
		                File parentFile = filesItems.get(0);
		                Log.i(TAG, "Parent web view link: " + parentFile.getWebViewLink());
		                String parentId = parentFile.getId();

		                // File's metadata.
		                File body = new File();
		                body.setTitle(fileContent.getName());
		                body.setMimeType(mediaType);
		                body.setParents(Arrays.asList(new ParentReference().setId(parentId)));

		                Drive.Files.Insert request = mDrive.files().insert(body, mediaContent);

		                File createdFile = request.execute();

		                if (createdFile != null) {
		                    Log.i(TAG, "KML uploaded: " + createdFile.getTitle());
		                    Log.i(TAG, "KML web content link: " + createdFile.getWebContentLink());
		                    Log.i(TAG, "KML web view link: " + createdFile.getWebViewLink());
		                    Log.i(TAG, "KML alternate link: " + createdFile.getAlternateLink());
			                Log.i(TAG, "KML download URL: " + createdFile.getDownloadUrl());
		                }
		            }
		        } catch (UserRecoverableAuthIOException e) {
		            // The consent result goes to onActivityResult, which restarts mTaskThread and
		            // not this upload.
		            startActivityForResult(e.getIntent(), REQUEST_CODE_AUTHORIZATION);
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		});

		t.start();

		
	}
	
	/**
	 * Canonical paths resolve '..' and symbolic links before comparing, so a path that only looks
	 * outside the data directory is judged by where it really points.
	 */
	private boolean isInsideAppData(java.io.File file) throws IOException {
		String dataDir = new java.io.File(getApplicationInfo().dataDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator suffix stops a sibling from matching: with dataDir '/data/data/pkg',
		// '/data/data/pkg2/f' fails startsWith('/data/data/pkg/') and returns false.
		return path.equals(dataDir) || path.startsWith(dataDir + java.io.File.separator);
	}

	public void onCancel(View v) {
		if(mTaskThread != null) {
			// interrupt only sets a flag; run() polls it between steps, so a Drive request already
			// in progress is not cut short by this.
			mTaskThread.interrupt();
		}
		finish();
	}

	public void onCopy(View v) {
		ClipboardManager clipMgr = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies the whole progress log, intro text included.
		clipMgr.setText(mTextView.getText());
		Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Callable from the worker thread because the log call and the append are posted to the UI
	 * thread and run there later.
	 */
	public void appendText(final String text) {
		// Execute on UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				
				Log.d(TAG, text);
				
				mTextView.append(text);
			}
		});
	}
	
	public void doToast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Posted to the UI thread like appendText, since run() calls this from the worker.
				Toast.makeText(MaxMonKML.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/*
	 * Expects the drive client to be ready.
	 */
	private static File createPublicFolder(Drive service, String folderTitle) throws IOException {
		// No parent is set, so Drive places the new folder in the root, where run()'s folder query
		// looks for it.
		File folderMetadata = new File();
		folderMetadata.setTitle(folderTitle);
		folderMetadata.setMimeType("application/vnd.google-apps.folder");
		
		File folder = service.files().insert(folderMetadata).execute();
		
		// Now share it.
		Permission permission = new Permission();
		permission.setValue("");
		// Type 'anyone' with role 'reader' grants read access to anyone, which lets the browser
		// opened at the end of run() show the uploaded file.
		permission.setType("anyone");
		permission.setRole("reader");
		service.permissions().insert(folder.getId(), permission).execute();
		
		return folder;
	}

	/*
	 * Do some housekeeping by deleting all the old files.
	 */
	private void garbageCollect(Drive service, File parent) throws IOException {

		// Uses the mDrive field for its requests; the service argument is not read.
		appendText("Deleting old KML files ... ");
		
		int numDeleted = 0;
		
		// 24 hours ago
		long thresholdTimeMs = System.currentTimeMillis() - (24*60*60*1000);
		// A UTC calendar makes the formatted time agree with the literal 'Z' suffix; a run at
		// 10:00 UTC yields a threshold of 10:00 UTC the previous day.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(thresholdTimeMs);
		CharSequence thresholdTime = DateFormat.format("yyyy-MM-dd'T'kk:mm:ss'Z'", c);
		
		// Lists only children of the given folder whose modifiedDate is earlier than the
		// threshold.
		Drive.Children.List request = mDrive.children().list(parent.getId()).setQ("modifiedDate < '"+thresholdTime+"'");
		
	    do {
	      ChildList children = request.execute();
	      for (ChildReference child : children.getItems()) {
	        mDrive.files().delete(child.getId()).execute();
	        numDeleted++;
	      }
	      // Every item on a page is deleted before the next page is requested; the loop ends when
	      // the next page token is null or empty.
	      request.setPageToken(children.getNextPageToken());
	    } while (request.getPageToken() != null &&
	             request.getPageToken().length() > 0);
	    
	    // The count covers every page, so it is the total deleted in this run.
	    appendText("OK ("+numDeleted+")\n");
	}
	

	/**
	 * Get the KML from the specified provider and store in local cache.
	 * @return the cached file, or null on failure
	 */
	private java.io.File getFileFromProvider() {
		
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;		
        
        try {
                  
        	ContentResolver resolver = getContentResolver();
            
        	InputStream in = resolver.openInputStream(mKmlUri);
        	
        	// A null stream is treated as failure, exactly like an exception.
        	if(in == null) {
				return null;
        	}
			
			bis = new BufferedInputStream(in);
            
			// TODO: is there really no way to get the original file name for cached files?
            java.io.File cacheDir = getCacheDir();
            // The millisecond timestamp keeps copies from colliding and also becomes the title of
            // the uploaded Drive file.
            String cacheFileName = "tmp"+System.currentTimeMillis()+".kml";
            java.io.File cacheFile = new java.io.File(cacheDir,cacheFileName);
			bos = new BufferedOutputStream(new FileOutputStream(cacheFile));
			
			// Copies one byte at a time; the buffered streams keep this from costing a system call
			// per byte.
			while(true) {
				int c = bis.read();
				if(c != -1) {
					bos.write(c);
					continue;
				}
				break;
			}
			
			bos.flush();
			
			return cacheFile;
			
        } catch(IOException e) { 
            // Any read or write failure yields null, which run() handles like an unsupported
            // scheme.
            return null;
        }
        finally {
        	if(bis != null) {
        		try {
					// Closing the buffered stream also closes the provider stream it wraps.
					bis.close();
				} catch (IOException e) {
					// ignore
				}
        	}
        	if(bos != null) {
        		try {
					bos.close();
				} catch (IOException e) {
					// ignore
				}
        	}
        }
	}
	
	@Override
	public void run() {
		
		// Runs the whole task in order: cache, connect, find folder, prune, upload, redirect; each
		// interrupt check lets onCancel stop the chain between steps.
		try {
			java.io.File kmlFile = null;
			boolean deleteFile = false;
			
			appendText("URI = "+mKmlUri+"\n");
			appendText("MIME = "+this.getIntent().getType()+"\n");

			appendText("Caching KML file ... ");
			
			// Now retrieve the file
			String scheme = mKmlUri.getScheme();
			// A file URI is used in place and deleteFile stays false, so the user's own file is
			// never deleted; a content URI is copied to the cache and removed after upload.
			if("file".equals(scheme)) {
				kmlFile = new java.io.File(mKmlUri.getPath());
				if(isInsideAppData(kmlFile)) {
					kmlFile = null;
				}
			}
			else if("content".equals(scheme)) {
				kmlFile = getFileFromProvider();
				deleteFile = true;
			}
			
			// Any other scheme, or a failed copy, leaves kmlFile null and the thread ends quietly
			// after 'Caching KML file ... '.
			if(kmlFile != null) {
				
				appendText("OK\n");
			
				// Thread.interrupted clears the flag as it reads it, so each checkpoint returns at
				// once when a cancel is seen.
				if(Thread.interrupted()) {
					return;
				}
				
				// Now upload to Google Drive
				appendText("Connecting to Google Drive ... ");
			    // The root URL can be overridden with the system property drive.root.url;
			    // otherwise the library default is used.
			    mDrive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), mCredential)
			    		.setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL)).build();

			    appendText("OK\n");
				
			    if(Thread.interrupted()) {
			    	return;
			    }
			    
			    appendText("Checking for 'MaxMonKML' Drive folder ... ");

			    File parent = null;
			    String folderName = "MaxMonKML";
			    // Matches only non-trashed folders placed directly under the Drive root with
			    // exactly this title.
			    String foldersQuery = "mimeType='application/vnd.google-apps.folder' and trashed=false and 'root' in parents and title = '"+folderName+"'";
			    FileList fileList = mDrive.files().list().setQ(foldersQuery).execute();
			    List<File> filesItems = fileList.getItems();
			    // A folder is created only when none matches; with several matches the first one
			    // returned is used.
			    if (filesItems.size() == 0) {
			    	parent = createPublicFolder(mDrive, folderName);
			    }
			    else {
			    	parent = filesItems.get(0);
			    }
			    
			    appendText("OK\n");
			    
			    if(Thread.interrupted()) {
			    	return;
			    }
			    
			    // Delete all the old files to avoid accumulation
			    garbageCollect(mDrive, parent);

			    if(Thread.interrupted()) {
			    	return;
			    }
			    
			    appendText("Uploading KML to '" + folderName + "' Drive folder ... ");
			    
			    String mimeType = "application/vnd.google-earth.kml+xml";
			    FileContent mediaContent = new FileContent(mimeType, kmlFile);

                File body = new File();
                body.setTitle(kmlFile.getName());
                body.setMimeType(mimeType);
                body.setParents(Arrays.asList(new ParentReference().setId(parent.getId())));

                Drive.Files.Insert request = mDrive.files().insert(body, mediaContent);
                
                File file = request.execute();

                appendText("OK\n");
 
                if(Thread.interrupted()) {
                	return;
                }
                
	            // The cached copy is removed only after a successful upload; an exception skips
	            // this line.
	            if(deleteFile) {
	            	kmlFile.delete();
	            }

                String parentId = parent.getId();
                appendText("parent Id = "+parentId+"\n");
                String alternate = file.getAlternateLink();
                appendText("alternate = "+alternate+"\n");
                String webContentLink = file.getWebContentLink();
                appendText("content = "+webContentLink+"\n");
                String downloadURL = file.getDownloadUrl();
                appendText("downloadURL = "+downloadURL+"\n");
                
                appendText("Redirecting to "+alternate+"\n");
                
                doToast("IMPORTANT: select your favourite browser app (*not* Maps) and be patient!");
                
                // Now redirect to the web page so that it gets cached.
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The alternate link is the file's Drive web page; CATEGORY_BROWSABLE limits the
                // choice to apps that can open web links.
                i.setData(Uri.parse(alternate));
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(i);
			}
		}
		catch (UserRecoverableAuthIOException e) {
            // The worker ends here; onActivityResult starts a new one once the user grants access.
            startActivityForResult(e.getIntent(), REQUEST_CODE_AUTHORIZATION);
		} catch (IOException ioe) {
			// Only I/O errors reach the text view; any other exception is only logged.
			appendText(ioe.getMessage());
			Log.w(TAG, ioe.getMessage(), ioe);
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
		}
	}	
}
