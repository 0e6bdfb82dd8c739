/*
 * Shares an image to Facebook through the Facebook SDK share dialog. The image is a local file, a
 * downloaded image or a bundled fallback picture. onCreate reads the intent extras, binds the
 * views and calls updateScreen. If the local file decodes, updateScreen shows a thumbnail and
 * opens the dialog at once; otherwise it checks storage permission and lets GetImageAsyncTask
 * download the image before posting. Share results arrive through callbackManager, which
 * onActivityResult must feed. A broadcast receiver lives only between onResume and onPause and
 * closes the screen when one of this screen's alerts is answered.
 */
package com.velnevel.fishhunter;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareButton;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class FacebookShareActivity extends FragmentActivity {

	/**
	 * Passed as the calling entity to every alert this screen shows; performBroadcastAction reacts
	 * only to alert results that carry this same value.
	 */
	private String TAG = this.getClass().getName();

	// Permission Constants
	private static final int PERMISSION_REQUEST_CODE = 4000;

	/**
	 * Read from FACEBOOK_POST_MODE and 0 when absent. Mode 4 reads images from the sonar image
	 * cache instead of the image store. Modes 5 and 2 pick bundled fallback pictures, and mode 3
	 * skips the download in GetImageAsyncTask.
	 */
	private int facebookPostMode = 0;
	/**
	 * File name inside the directory chosen by the mode; when it is empty, no file is looked up
	 * and postToFacebook goes straight to a bundled picture.
	 */
	private String imageNameString = "";
	private ImageView cancelImageView;
	private String userScreenName = "";
	private String userIDX = "";
	private boolean isContestEntry = false;
	private boolean isPostingToFacebook = false;
	private BroadcastReceiver mReceiver;
	private String facebookPostString = "";
	private EditText facebookEditText;
	private boolean isDownloadingImage;
	private ProgressBar facebookShareImageViewProgressBar;
	private Bitmap pictureBitmap;
	private ProgressBar busyIndicatorProgressBar;
	private ShareButton facebookShareButton;
	private ImageView facebookShareImageView;
	private ImageView postImageView;
	private AlertFloatingFragment alertFloatingFragment;
	/**
	 * Drawable id used as the fallback picture in mode 2; 0, the value when the extra is absent,
	 * turns that fallback off.
	 */
	private int pinImageId;
	private static int postToFacebookAttempts = 0;

	// Facebook SDK
	private CallbackManager callbackManager;
	private ShareDialog facebookShareDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Callback manager for Facebook share results
		callbackManager = CallbackManager.Factory.create();

		setContentView(R.layout.activity_facebook_share);

		// Extras and view references must both be ready before updateScreen, which sets
		// facebookShareImageView and may open the share dialog immediately.
		decodeExtra();
		createControlReferences();
		updateScreen();
	}

	private void decodeExtra() {
		if ((getIntent().hasExtra("FACEBOOK_POST_MODE"))) {
			facebookPostMode = getIntent().getIntExtra(
					"FACEBOOK_POST_MODE", 0);
		}
		if ((getIntent().hasExtra("IMAGE_NAME"))) {
			imageNameString = getIntent().getStringExtra(
					"IMAGE_NAME");
		}
		if ((getIntent().hasExtra("USER_SCREEN_NAME"))) {
			userScreenName = getIntent().getStringExtra(
					"USER_SCREEN_NAME");
		}
		if ((getIntent().hasExtra("USER_IDX"))) {
			userIDX = getIntent().getStringExtra("USER_IDX");
		}
		// Only the presence of the extra counts; its value is never read, so an extra set to false
		// still marks a contest entry.
		if ((getIntent().hasExtra("IS_CONTEST_ENTRY"))) {
			isContestEntry = true;
		}
		if (getIntent().hasExtra("PIN_IMAGE_ID")) {
			pinImageId = getIntent().getIntExtra("PIN_IMAGE_ID", 0);
		}
	}

	/**
	 * The full path joins the directory and the name, so "a.jpg" in mode 4 becomes "<sonar cache
	 * dir>/a.jpg". A thumbnail sampled toward 70x70 is decoded to test the file. If it decodes,
	 * the dialog opens at once. Otherwise the download starts only when checkAndRequestPermissions
	 * returns true; the request code passed to it is the one onRequestPermissionsResult checks
	 * before starting the download.
	 */
	private void updateScreen() {
		if (CommonFunctions
				.checkForNonEmptyAndNonNullString(imageNameString)) {
			File storageDir = NewCommonFunctions
					.getFishHunterImageStoreDir(this);
			File imageCacheDir = NewCommonFunctions
					.getSonarImageCacheDir(this);

			String photoPath = storageDir.toString();
			String photoPathFull = photoPath + "/" + imageNameString;
			// Sonar images are kept in the sonar image cache
			if (facebookPostMode == 4) {
				photoPath = imageCacheDir.toString();
				photoPathFull = photoPath + "/" + imageNameString;
			}

			Bitmap bitmap = NewCommonFunctions.decodeSampledBitmapFromFile(
					photoPathFull, 70, 70);
			if (bitmap != null) {
				facebookShareImageView.setImageBitmap(bitmap);
				postToFacebook(photoPathFull);
			} else {
				if (NewCommonFunctions.checkAndRequestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE)) {
					startFetchImageAsyncTask();
				}
			}
		} else {
			// If no name pass this
			postToFacebook(imageNameString);
		}
	}

	/**
	 * A new task object is built on every call because an AsyncTask instance can be executed only
	 * once.
	 */
	private void startFetchImageAsyncTask() {
		new GetImageAsyncTask(FacebookShareActivity.this,
				imageNameString, pictureBitmap).execute();
	}

	/**
	 * Uses the same path rule as updateScreen and onPostExecute. With no name it returns the raw
	 * value, which postToFacebook treats as "no file".
	 */
	private String getPhotoPathFull() {
		if (!CommonFunctions.checkForNonEmptyAndNonNullString(imageNameString)) {
			return imageNameString;
		}
		File dir = facebookPostMode == 4
				? NewCommonFunctions.getSonarImageCacheDir(this)
				: NewCommonFunctions.getFishHunterImageStoreDir(this);
		return dir.toString() + "/" + imageNameString;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Both permissions are re-checked instead of reading grantResults. The download starts
		// only if read and write access are both granted now; otherwise a toast explains why and
		// the screen closes.
		if (requestCode == PERMISSION_REQUEST_CODE) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				startFetchImageAsyncTask();
			} else {
				Toast.makeText(this, getString(R.string.request_permission_for_posting_on_facebook), Toast.LENGTH_SHORT).show();
				onBackPressed();
			}
		}
	}

	/**
	 * When offline it only shows the no-connection alert. Otherwise it registers a fresh
	 * ShareDialog callback and picks the photo: the given file if it exists, or else a bundled
	 * picture chosen by the mode.
	 */
	private void postToFacebook(String imageFileString) {
		if (checkForValidConnection(true)) {
			facebookShareDialog = new ShareDialog(FacebookShareActivity.this);
			facebookShareDialog.registerCallback(callbackManager,
					new FacebookCallback<Sharer.Result>() {
						@Override
						public void onSuccess(Sharer.Result result) {
							// The toast and AppInstanceData.didShareWithFacebook need a post id,
							// but the screen closes whether or not one is present.
							if (result.getPostId() != null) {
								String title = getResources().getString(R.string.successfully_posted_to_facebook);
								NewCommonFunctions.showCenterToast(getApplicationContext(), title, Toast.LENGTH_LONG);
								AppInstanceData.didShareWithFacebook = true;
							}
							didPressCancel();
						}

						@Override
						public void onError(FacebookException error) {
							error.printStackTrace();
							dismissAlertFloatingFragment();
							alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.facebookMainRelativeLayout, 50,
									getResources().getString(R.string.sorry),
									getResources().getString(R.string.an_error_occurred_while_trying_to_post_to_facebook),
                                    FacebookShareActivity.this, TAG);
						}

						@Override
						public void onCancel() {
							didPressCancel();
						}
					});

			// The dialog opens only if both photo and video content can be shown; if either check
			// fails, the user gets the alert below instead.
			if (ShareDialog.canShow(SharePhotoContent.class)
					&& ShareDialog.canShow(ShareVideoContent.class)) {

				SharePhoto photo;
				if ((CommonFunctions
						.checkForNonEmptyAndNonNullString(imageFileString)) &&
						new File(imageFileString).exists()) {

					// If there is an image
					photo = new SharePhoto.Builder()
							.setImageUrl(Uri.fromFile(new File(imageFileString)))
							.build();

				} else {
					// See if there is an alternative
					if (facebookPostMode == 5) {
						// Mode 5 uses this picture whenever the file is missing and ignores
						// pinImageId.
						Bitmap bitmap = BitmapFactory.decodeResource(
								this.getResources(),
								R.drawable.fishhunter_invite_pic);
						photo = new SharePhoto.Builder().setBitmap(bitmap).build();
					} else {
						// Mode 2 uses the pin drawable only with a positive id. Every other case,
						// including mode 2 with id 0, falls back to no_catch_image.
						if ((facebookPostMode == 2
								&& pinImageId > 0)) {
							Bitmap pinImageBitmap = BitmapFactory
									.decodeResource(this.getResources(),
											pinImageId);
							photo = new SharePhoto.Builder().setBitmap(pinImageBitmap)
									.build();
						} else {
							Bitmap bitmap = BitmapFactory.decodeResource(
									this.getResources(), R.drawable.no_catch_image);
							photo = new SharePhoto.Builder().setBitmap(bitmap).build();
						}
					}
				}
				SharePhotoContent content = new SharePhotoContent.Builder()
						.addPhoto(photo).build();
				facebookShareDialog.show(content);

			} else {
				// App is not installed
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.facebookMainRelativeLayout, 50,
						getResources().getString(R.string.sorry),
						getResources().getString(R.string.you_must_have_the_facebook_app_installed_on_your_device_to_post),
						FacebookShareActivity.this, TAG);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Timber.d("onActivityResult");
		// The ShareDialog callback registered in postToFacebook fires only if results are
		// forwarded here.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private void createControlReferences() {
		cancelImageView = (ImageView) findViewById(R.id.cancelImageView);
		facebookEditText = (EditText) findViewById(R.id.facebookEditText);
		facebookShareButton = findViewById(R.id.facebookShareButton);
		facebookShareImageView = findViewById(R.id.facebookShareImageView);
		busyIndicatorProgressBar = (ProgressBar) findViewById(R.id.busyIndicatorProgressBar);
		// Cancel goes through didPressCancel so the keyboard is hidden before the screen closes.
		cancelImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				didPressCancel();
				return false;
			}
		});
		postImageView = (ImageView) findViewById(R.id.postImageView);
		postImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				postToFacebookAttempts = 0;
				// Passes the full path, built the same way as in updateScreen.
				postToFacebook(getPhotoPathFull());
				return false;
			}
		});
		facebookShareImageViewProgressBar = (ProgressBar) findViewById(R.id.facebookShareImageViewProgressBar);

	}

	/**
	 * Leaves through onBackPressed, so it is blocked in the same way while isPostingToFacebook is
	 * true.
	 */
	private void didPressCancel() {
		dismissKeyboard();
		onBackPressed();
	}

	/**
	 * While isPostingToFacebook is true, back only shows a busy toast and the screen stays open.
	 */
	@Override
	public void onBackPressed() {
		if (isPostingToFacebook) {
			String title = getResources().getString(R.string.busy_posting_to_facebook);
			NewCommonFunctions.showCenterToast(getApplicationContext(), title, Toast.LENGTH_LONG);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		NewCommonFunctions.sendGoogleAnalyticsData(this, "Facebook Share Screen");
	}

	@Override
	public void onResume() {
		super.onResume();
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		AppInstanceData.isAppInForeground = true;
		// Pairs with unregisterReceiver in onPause: each resume registers a new receiver and each
		// pause drops the current one.
		registerReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver is dropped first, so no broadcast can reach the screen while it saves
		// AppInstanceData and removes the alert.
		unregisterReceiver();
		NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground = false;
		dismissAlertFloatingFragment();
	}

	private void dismissKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(facebookEditText.getWindowToken(), 0);
	}

	/**
	 * Listens only for the app's own broadcast action and is not exported; intents without a
	 * broadcastAction extra are ignored.
	 */
	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String broadcastAction = intent.getStringExtra("broadcastAction");
				if (broadcastAction != null) {
					performBroadcastAction(context, intent, broadcastAction);
				}
			}
		};
		ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void unregisterReceiver() {
		unregisterReceiver(mReceiver);
	}

	/**
	 * Returns false when IOUtils.checkConnectivity reports no connection; displayAlert decides
	 * whether the no-connection alert is also shown.
	 */
	private boolean checkForValidConnection(boolean displayAlert) {
		boolean isValidConnection = true;
		if (!IOUtils.checkConnectivity(this)) {
			isValidConnection = false;
			if (displayAlert) {
				displayNoConnectionAlert();
			}
		}
		return isValidConnection;
	}

	private void displayNoConnectionAlert() {
		dismissAlertFloatingFragment();
		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.facebookMainRelativeLayout, 50,
				getString(R.string.sorry),
				getResources().getString(R.string.you_need_a_valid_internet_connection),
				FacebookShareActivity.this, TAG);
	}

	/**
	 * Every caller runs this before showing a new alert, so at most one alert fragment is
	 * referenced at a time.
	 */
	private void dismissAlertFloatingFragment() {
		if (alertFloatingFragment != null) {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}

	/**
	 * For ALERT_FRAGMENT_RESULT from this screen's alerts, any result, OK, dismiss or other,
	 * closes the screen. A DID_RECEIVE_NEW_NOTIFICATION shows its message in a new alert tagged
	 * with TAG, so answering that alert also closes the screen.
	 */
	public void performBroadcastAction(Context context, Intent intent,
										String broadcastAction) {
		if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
			String callingEntity = intent.getStringExtra("CALLING_ENTITY");
			if (callingEntity.equals(TAG)) {
				String fragmentResult = intent.getStringExtra("RESULT");
				if (fragmentResult.equals("OK")) {
					dismissAlertFloatingFragment();
				} else if (fragmentResult
						.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
					dismissAlertFloatingFragment();
				}
				didPressCancel();
			}
		} else if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.facebookMainRelativeLayout, 50,
					getResources().getString(R.string.new_notification),
					intent.getExtras().getString("message"),
					FacebookShareActivity.this, TAG);
		}
	}

	/**
	 * Runs when the local file can't be decoded. In the background it downloads the bitmap, writes
	 * it into the mode's directory and records it in the database. On the UI thread it hides the
	 * progress views and posts. onPreExecute shows a progress bar and a dialog, and onPostExecute
	 * hides both.
	 */
	public class GetImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {

		private ProgressDialog progressDialog;
		private String imageName;
		private Bitmap mPictureBitmap;

		public GetImageAsyncTask(Context context, String imageName,
								 Bitmap pictureBitmap) {
			this.imageName = imageName;
			this.mPictureBitmap = pictureBitmap;
		}

		@Override
		protected void onPreExecute() {
			isDownloadingImage = true;
			facebookShareImageViewProgressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
			progressDialog = new ProgressDialog(FacebookShareActivity.this);
			progressDialog.setMessage("Loading Images");
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File(sdCard, "data/FishHunterImageStore");
			// Sonar images are kept in the sonar image cache
			if (facebookPostMode == 4) {
				dir = NewCommonFunctions.getSonarImageCacheDir(FacebookShareActivity.this);
			}

			try {
				// In mode 3 nothing is downloaded, so the result is whatever bitmap was passed to
				// the constructor.
				if (facebookPostMode != 3) {
					mPictureBitmap = NewCommonFunctions.downloadBitmapSecurely(
							this.imageName, "images",
							getApplicationContext());
				}
			} catch (IOException e) {
				e.printStackTrace();
				mPictureBitmap = null;
			}
			File file = new File(dir, this.imageName);
			if (mPictureBitmap != null) {
				// The database insert runs synchronously through run() on this background thread,
				// and only after the file was written.
				if (NewCommonFunctions.writeFile(mPictureBitmap, file)) {
					new CommonFunctions.InsertImageToDBThread(imageName, mPictureBitmap).run();
				}
			}
			return mPictureBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			isDownloadingImage = false;
			facebookShareImageViewProgressBar.setVisibility(View.INVISIBLE);
			progressDialog.dismiss();
			// On success it rebuilds the same path as updateScreen. The thumbnail is set only if
			// the saved file decodes, but posting goes ahead either way.
			if (result != null) {
				File storageDir = NewCommonFunctions
						.getFishHunterImageStoreDir(FacebookShareActivity.this);
				File imageCacheDir = NewCommonFunctions
						.getSonarImageCacheDir(FacebookShareActivity.this);

				String photoPath = storageDir.toString();
				String photoPathFull = photoPath + "/" + imageNameString;
				// Sonar images are kept in the sonar image cache
				if (facebookPostMode == 4) {
					photoPath = imageCacheDir.toString();
					photoPathFull = photoPath + "/" + imageNameString;
				}
				Bitmap bitmap = NewCommonFunctions.decodeSampledBitmapFromFile(
						photoPathFull, 70, 70);
				if (bitmap != null) {
					facebookShareImageView.setImageBitmap(bitmap);
				}
				postToFacebook(photoPathFull);
				Timber.d("BITMAP downloaded");
			} else {
				// Download failed; postToFacebook falls back to a bundled image
				Timber.e("BITMAP is null");
				postToFacebook(getPhotoPathFull());
			}
		}
	}
}
