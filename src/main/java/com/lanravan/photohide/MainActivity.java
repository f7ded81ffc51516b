/*
 * Runs the main screen. A photo is picked from the camera or a gallery chooser, loaded into
 * CanvasView on a background task, edited with undo, redo and refresh buttons, and shared as a
 * JPEG through a chooser. onActivityResult stores either a Uri or a camera Bitmap in
 * loadingFileUri or loadingPicture, and LoadImageTask reads and clears them. updateButtons keeps
 * the buttons in step with the view after each action. A banner ad is reloaded on a Handler timer
 * from onCreate until onDestroy, and an interstitial is requested after each load.
 */
package com.lanravan.photohide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener
	{

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; no case
	 * there handles EDIT_SETTINGS, so that result is ignored.
	 */
	private static final int SELECT_PICTURE_GALLERY = 1;
	private static final int SELECT_PICTURE_CAMERA = 2;
	private static final int EDIT_SETTINGS = 3;

	AdView adView;
	private static final String C_PublisherId = "YOUR_ADMOB_PUBLISHER_ID";

	/**
	 * Delay in milliseconds between banner reloads: 15000 ms is 15 seconds.
	 */
	private static final int C_AdInterval = 15000;

	Handler handler = new Handler();
	// Define the Runnable
	Runnable run = new Runnable()
		{
		// Loads a fresh banner and then posts itself again, so once started it repeats every
		// C_AdInterval until onDestroy removes it.
		public void run()
			{
			// Refresh the ads
			adView.loadAd(createAdRequest());
			// Reschedule the next refresh
			handler.postDelayed(run, C_AdInterval);
			}
		};

	private RelativeLayout pnlSplash;
	public CanvasView view;
	public ImageButton btnOpen;
	public ImageButton btnSave;
	public ImageButton btnBack;
	public ImageButton btnForward;
	public ImageButton btnSettings;
	public ImageButton btnRefresh;

	/**
	 * Hand-off fields between onActivityResult and LoadImageTask. Only one source is set per pick,
	 * and the Uri is checked first.
	 */
	public Bitmap loadingPicture = null;
	public Uri loadingFileUri = null;

	private AdRequest createAdRequest()
		{
		return new AdRequest();
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		SettingsActivity.loadSettings(getApplicationContext());

		initialize();
		initializeAds();

		// The first run happens right away on the UI thread, after initializeAds has created
		// adView.
		handler.post(run);
		}

	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		// Removing the pending Runnable ends the reload loop, which would otherwise keep posting
		// itself after the activity is gone.
		handler.removeCallbacks(run);
		}

	private void initializeAds()
		{
		try
			{
			ConnectivityManager conMgr = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo connInfo = conMgr.getActiveNetworkInfo();
			if (connInfo != null && connInfo.isAvailable() && connInfo.isConnected())
				{
				}
			// Create an ad.
			LinearLayout layout = (LinearLayout) findViewById(R.id.adContainer);
			// Any Throwable while creating or adding the banner is caught and ignored.
			adView = new AdView(this, AdSize.BANNER, C_PublisherId);
			layout.addView(adView);
			}
		catch (Throwable e)
			{
			}
		}

	private void showInterstitial()
		{
		// The ad is shown as soon as it arrives through onReceiveAd; the other callbacks do
		// nothing.
		final InterstitialAd i = new InterstitialAd(this, C_PublisherId);
		i.setAdListener(new AdListener()
			{

			@Override
			public void onReceiveAd(Ad ad)
				{
				i.show();
				}

			@Override
			public void onPresentScreen(Ad ad)
				{
				}

			@Override
			public void onLeaveApplication(Ad ad)
				{
				}

			@Override
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode)
				{
				}

			@Override
			public void onDismissScreen(Ad ad)
				{
				}
			});
		// Initiate a generic request to load it with an ad.
		i.loadAd(createAdRequest());
		}

	private void initialize()
		{
		view = (CanvasView) findViewById(R.id.canvas);
		// CanvasView is given a back-reference to this activity.
		view.activity = this;

		pnlSplash = (RelativeLayout) findViewById(R.id.pnlSplash);

		btnOpen = (ImageButton) findViewById(R.id.btnOpen);
		btnOpen.setOnClickListener(this);
		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);
		// Save, refresh, undo and redo start disabled because no picture is loaded yet;
		// updateButtons enables them later.
		btnRefresh.setEnabled(false);
		btnSave = (ImageButton) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);
		btnSave.setEnabled(false);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnBack.setEnabled(false);
		btnForward = (ImageButton) findViewById(R.id.btnForward);
		btnForward.setOnClickListener(this);
		btnForward.setEnabled(false);
		btnSettings = (ImageButton) findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(this);

		view.setVisibility(View.GONE);
		pnlSplash.setVisibility(View.VISIBLE);
		}

	private void startLoading()
		{
		// Open stays disabled while a load runs, so a second load cannot start; onPostExecute
		// enables it again.
		btnOpen.setEnabled(false);

		pnlSplash.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);

		// The string argument is not used by doInBackground.
		new LoadImageTask().execute("");
		}

	private class LoadImageTask extends AsyncTask<String, Void, Void> {

		public ProgressDialog dlgLoading;
		
	protected void onPreExecute()
	{
		// Indeterminate progress dialog, dismissed in onPostExecute.
		dlgLoading = ProgressDialog.show(MainActivity.this, "",  "Loading picture...", true);
	};
	/**
	 * Runs off the UI thread. If both sources were set, the Uri would win. A recycled Bitmap is
	 * skipped, so nothing loads. Each source is cleared after use, so a later task does not load
	 * it again.
	 */
	protected Void doInBackground(String... urls)
		{		
		if (loadingFileUri != null)
			{
			view.loadImage(loadingFileUri);

			loadingFileUri = null;
			}
		else
			if (loadingPicture != null && loadingPicture.isRecycled() == false)
				{
				view.loadImage(loadingPicture);

				loadingPicture = null;
				loadingFileUri = null;
				}
		
		return null;
			}


	
		@Override
		protected void onPostExecute(Void result) 
		{
		// This runs back on the UI thread, which is why buttons and visibility are changed here.
		updateButtons();
		btnOpen.setEnabled(true);
		// A failed first load brings the splash back, as there is no picture to paint on.
		pnlSplash.setVisibility(view.isLoaded() ? View.GONE : View.VISIBLE);
		view.setVisibility(view.isLoaded() ? View.VISIBLE : View.GONE);
		view.invalidate();
		if(dlgLoading.isShowing())
			{
			dlgLoading.dismiss();
			}
		// An interstitial is requested after every finished load, whether or not it succeeded.
		showInterstitial();
		}
	}
 	 

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// A cancelled or failed picker leaves the current picture as it is.
		if (resultCode == RESULT_OK)
			{
			switch (requestCode)
				{
				case SELECT_PICTURE_GALLERY:
					loadingPicture = null;
					// The gallery chooser returns the picked item as a Uri; a null Uri starts no
					// load.
					Uri imageUri = data.getData();

					if (imageUri != null)
						{
						this.loadingFileUri = imageUri;
						startLoading();
						}

					break;
				case SELECT_PICTURE_CAMERA:
					// ACTION_IMAGE_CAPTURE without an output Uri returns a small Bitmap in the
					// "data" extra.
					loadingPicture = (Bitmap) data.getExtras().get("data");
					loadingFileUri = null;

					if (loadingPicture != null)
						{

						startLoading();
						}
					break;
				}
			}
		}

	@Override
	public void onClick(View v)
		{
		switch (v.getId())
			{
			case R.id.btnRefresh:
				// Refreshing can change the edit history, so the buttons are updated afterwards.
				view.refresh();
				updateButtons();

				break;
			case R.id.btnSave:
				onbtnSave_Click();
				updateButtons();
				break;
			case R.id.btnOpen:
				onbtnOpen_Click();
				break;
			case R.id.btnSettings:
				Intent i = new Intent(this, SettingsActivity.class);
				startActivityForResult(i, EDIT_SETTINGS);
				break;
			case R.id.btnForward:
				view.redo();
				updateButtons();
				break;
			case R.id.btnBack:
				view.undo();
				updateButtons();

				break;
			}
		}

	/**
	 * Save and refresh depend on whether a picture is loaded; back and forward depend on the
	 * view's undo and redo history.
	 */
	public void updateButtons()
		{
		btnSave.setEnabled(view.isLoaded());
		btnRefresh.setEnabled(view.isLoaded());
		btnBack.setEnabled(view.canUndo());
		btnForward.setEnabled(view.canRedo());

		}

	/**
	 * Exports the canvas, writes it as a JPEG to a fixed path on external storage and returns its
	 * file Uri, or null if any step throws.
	 */
	private Uri saveTempFile()
		{
		Uri fileUri = null;
		try
			{
			Bitmap export = view.exportBitmap();
			File f = new File(Environment.getExternalStorageDirectory() + "/trollfaces/temp/", "trollface.jpg");
			// mkdirs on f creates the parent folders and also f itself as a folder. The exists
			// check then deletes that folder, or an older saved file, before createNewFile makes
			// the real file.
			f.mkdirs();
			if (f.exists())
				{
				f.delete();
				}
			f.createNewFile();
			try (FileOutputStream stream = new FileOutputStream(f))
				{
				// Quality 100 is the top of the 0 to 100 JPEG scale. A failed write returns false.
				if (!export.compress(Bitmap.CompressFormat.JPEG, 100, stream))
					throw new IOException("The picture could not be written");
				}
			// The exported Bitmap is freed once written. The path is fixed, so each save replaces
			// the previous file.
			export.recycle();
			System.gc();

			fileUri = Uri.fromFile(f);
			}
		catch (Throwable e)
			{
			e.printStackTrace();
			}
		return fileUri;
		}

	private void onbtnSave_Click()
		{
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);

		Uri uri = saveTempFile();

		// A null Uri from a failed save means no chooser is shown.
		if (uri != null)
			{

			List<Intent> customIntents = new ArrayList<Intent>();

			Intent saveFileIntent = new Intent(getApplicationContext(), CopyFileActivity.class);
			saveFileIntent.putExtra(Intent.EXTRA_STREAM, uri);
			// LabeledIntent adds a "Save in Gallery" entry that sends the same Uri to
			// CopyFileActivity; icon 0 means no icon resource.
			customIntents.add(new LabeledIntent(saveFileIntent, "com.lanravan.photohide", "Save in Gallery", 0));

			sharingIntent.setType("image/jpeg");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "My new hideface photo");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, "Hi look at this photo! :)");

			Intent chooser = Intent.createChooser(sharingIntent, "Share troll picture via");

			// EXTRA_INITIAL_INTENTS lists the custom entry ahead of the apps that accept the share
			// intent.
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, customIntents.toArray(new Parcelable[0]));
			startActivity(chooser);
			}

		}

	private void onbtnOpen_Click()
		{

			// Let the user pick the photo source
			AlertDialog.Builder dlgOpen = new AlertDialog.Builder(this);

			dlgOpen.setTitle("Select photo:");

			final List<CharSequence> opsChars = new ArrayList<CharSequence>();

			PackageManager pm = getApplicationContext().getPackageManager();

			final String camera = getResources().getString(R.string.fromCamera);
			final String gallery = getResources().getString(R.string.fromGallery);

			// The camera option is added only when the device reports a camera, but gallery is
			// always added. So the list has one or two items: with a camera, index 0 is camera and
			// 1 is gallery; without one, index 0 is gallery.
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
				opsChars.add(camera);

			opsChars.add(gallery);

			dlgOpen.setItems(opsChars.toArray(new CharSequence[opsChars.size()]), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
						{
						// == compares references. This works because the list holds exactly the
						// camera and gallery String objects defined above.
						if (opsChars.get(which) == camera)
							{
							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(cameraIntent, SELECT_PICTURE_CAMERA);
							}
						else
							if (opsChars.get(which) == gallery)
								{
								Intent intent = new Intent();
								intent.setType("image/*");
								intent.setAction(Intent.ACTION_GET_CONTENT);
								MainActivity.this.startActivityForResult(Intent.createChooser(intent, MainActivity.this.getResources().getString(R.string.fromGallery)), SELECT_PICTURE_GALLERY);
								}

						dialog.dismiss();
						}

				});

			dlgOpen.create().show();

 

		}
	}
