/*
 * Shows thumbnails of the .jpg files in the sonar image cache directory as a grid. A tap on a
 * thumbnail does one of three things: it toggles the thumbnail's selection in edit mode, it
 * returns the file name to the caller in chooser mode, or it opens the image in PictureActivity.
 * The three lists for path, thumbnail and selection flag stay aligned by index and are shared by
 * reference with the grid adapter. onResume checks read permission and starts a worker thread that
 * decodes the thumbnails. That thread rescans only when the thumbnail list is empty, so emptying
 * that list is how a refresh is forced. Deletion asks for confirmation in a floating dialog, and
 * the answer is acted on when a broadcast carrying that dialog's calling-entity tag arrives.
 */
package com.velnevel.fishhunter;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.File;
import java.util.ArrayList;

import timber.log.Timber;

public class SonarImageGalleryActivity extends FragmentActivity {

	public static final String TAG = "SonarImageGalleryActivity";
	private static final int READ_PERMISSION_REQUEST = 1000;
	private TextView titleTextView;
	private RelativeLayout backButtonRelativeLayout;
	private ImageView backButtonImageView;
	BroadcastReceiver mReceiver;
	private RelativeLayout editRelativeLayout;
	private ImageView editImageView;
	private GridView sonarImageGallaeryGridView;
	private RelativeLayout deleteImagesRelativeLayout;
	private ImageView deleteImageView;
	/**
	 * Full file paths, parallel to thumbnailBitmaps and chosenImages: index i in each list refers
	 * to the same image.
	 */
	private ArrayList<String> imageNames = new ArrayList<>();
	private ArrayList<Bitmap> thumbnailBitmaps = new ArrayList<>();
	/**
	 * True between didPressEdit and didPressDone; it makes grid taps toggle selection and lets the
	 * adapter highlight chosen cells.
	 */
	private boolean isEditing;
	private ArrayList<Boolean> chosenImages = new ArrayList<Boolean>();
	private ImageAdapter imageAdapter;
	private RelativeLayout doneRelativeLayout;
	private ImageView doneImageView;
	/**
	 * Read from the launching intent; both flags stay false when the extra is absent.
	 */
	private boolean isEditable;
	private boolean isImageChooser;
	private ProgressBar sonarImageGalleryProgressBar;
	private AlertFloatingFragment alertFloatingFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sonar_image_gallery);

		
		// Must run before createControlReferences, which reads isEditable to decide whether the
		// edit button is shown.
		decodeExtras();

		createControlReferences();
	}

	private void decodeExtras() {
		if ( getIntent().hasExtra("IS_EDITABLE") ) {
			isEditable = getIntent().getBooleanExtra("IS_EDITABLE", false);
		}
		if ( getIntent().hasExtra("IS_IMAGE_CHOOSER") ) {
			isImageChooser = getIntent().getBooleanExtra("IS_IMAGE_CHOOSER", false);
		}
	}


	private void didPressBackButton() {
		this.onBackPressed();

	}


	private void createControlReferences() {



		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.sonar_gallery);

		backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backButtonRelativeLayout);
		backButtonRelativeLayout.setVisibility(View.VISIBLE);
		backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
		backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{
			@Override
			public boolean onSuccessfulClick()
			{
				didPressBackButton();
				return false;
			}
		});


		editRelativeLayout = (RelativeLayout) findViewById(R.id.editRelativeLayout);
		editImageView = (ImageView) findViewById(R.id.editImageView);
		// INVISIBLE rather than GONE keeps the button's space in the title bar layout.
		if ( isEditable ) {
			editRelativeLayout.setVisibility(View.VISIBLE);
		}
		else {
			editRelativeLayout.setVisibility(View.INVISIBLE);
		}
		editImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{
			@Override
			public boolean onSuccessfulClick()
			{
				didPressEdit();
				return false;
			}
		});
		
		doneImageView = (ImageView) findViewById(R.id.doneImageView);
		doneRelativeLayout = (RelativeLayout) findViewById(R.id.doneRelativeLayout);
		doneImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{
			@Override
			public boolean onSuccessfulClick()
			{
				didPressDone();
				return false;
			}
		});
		

		deleteImagesRelativeLayout = (RelativeLayout) findViewById(R.id.deleteImagesRelativeLayout);
		deleteImageView = (ImageView) findViewById(R.id.deleteImageView);
		deleteImageView.setOnTouchListener(new TintImageViewOnTouchListener()
		{
			@Override
			public boolean onSuccessfulClick()
			{
				didPressDelete();
				return false;
			}
		});
		
		sonarImageGallaeryGridView = (GridView) findViewById(R.id.sonarImageGallaeryGridView);
		sonarImageGallaeryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Edit mode is checked first, so an editable chooser still toggles selection while
				// editing; position indexes all three parallel lists.
				if ( isEditing ) {
					boolean flag = chosenImages.get(position);
					chosenImages.set(position, !flag);
					imageAdapter.notifyDataSetChanged();
					sonarImageGallaeryGridView.invalidate();
				}
				else if ( isImageChooser ) {
					// Only the bare file name is returned, not the full path held in imageNames.
					File imageFile = new File(imageNames.get(position));
					String imagename = imageFile.getName();
					// Only logs when the image store has no bitmap for this name
					Bitmap photosonarbitmap = NewCommonFunctions.getBitmapFromFishHunterImageStore(imagename, SonarImageGalleryActivity.this.getApplicationContext());
					if ( photosonarbitmap == null ) {
						Timber.e("imagename is null");
					}
					Intent returnIntent = new Intent();
					returnIntent.putExtra("SONAR_IMAGE_NAME", imagename);
					Timber.d("sonar image name from gallery");
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				}
				else {

					File imageFile = new File(imageNames.get(position));
					String imagename = imageFile.getName();
					if ( CommonFunctions.checkForNonEmptyAndNonNullString(imagename) == true ) {
						Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(SonarImageGalleryActivity.this, PictureActivity.class);
						intent.putExtra("IMAGE_NAME", imagename);
						intent.putExtra("IMAGE_MODE", 4);
						// Request code PICTURE_ACTIVITY_REQUEST_CODE is matched in onActivityResult,
						// which reads REFRESH_SONAR_GALLERY from the result.
						startActivityForResult(intent, Constants.PICTURE_ACTIVITY_REQUEST_CODE);
					}
				}
			}
		});

		sonarImageGalleryProgressBar = (ProgressBar) findViewById(R.id.sonarImageGalleryProgressBar);
	}

	/**
	 * Only the thumbnails are cleared here because the loader rebuilds imageNames and chosenImages
	 * itself once it sees an empty thumbnail list.
	 */
	private void clearArraysAndReloadSonarImages() {
		thumbnailBitmaps.clear();
		checkAndLoadSonarImage();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Clearing the thumbnails does not reload anything here; onResume runs after this result
		// and calls checkAndLoadSonarImage, and the empty list makes the loader rescan the
		// directory.
		if (resultCode == Activity.RESULT_OK) {
			Timber.d("requestCode=%s" , requestCode);
			if (requestCode == Constants.PICTURE_ACTIVITY_REQUEST_CODE) {

				Timber.d("data.getBooleanExtra(REFRESH_SONAR_GALLERY, false)=%s",data.hasExtra("REFRESH_SONAR_GALLERY"));

				if ( data.getBooleanExtra("REFRESH_SONAR_GALLERY", false) == true ) {
					Timber.d("refreshing");
					thumbnailBitmaps.clear();
				}

			}
		}
	}


	private void checkAndLoadSonarImage() {
		// Without the permission, loading is deferred to onRequestPermissionsResult.
		if ( ContextCompat.checkSelfPermission(SonarImageGalleryActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE
			}, READ_PERMISSION_REQUEST);
		}
		else {
			loadSonarImageTask();
		}
	}

	private void loadSonarImageTask() {
		// Shown before the thread starts; each branch of the thread hides it again by posting to
		// the UI thread.
		sonarImageGalleryProgressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A non-empty list means thumbnails are already loaded, for example on a resume
				// after a pause, so the directory is not scanned again.
				if (thumbnailBitmaps.size() == 0) {

					File sonarImageCacheDir = NewCommonFunctions.getSonarImageCacheDir(SonarImageGalleryActivity.this.getApplicationContext());
					imageNames.clear();
					chosenImages.clear();
					File[] files1 = sonarImageCacheDir.listFiles();

					// listFiles returns null when the path is not a readable directory; in that
					// case, as for an empty one, the grid gets a null adapter and shows nothing.
					if (files1 == null || files1.length == 0) {
						SonarImageGalleryActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Timber.d("sonar image set invisible");
								sonarImageGalleryProgressBar.setVisibility(View.INVISIBLE);
								imageAdapter = new ImageAdapter(SonarImageGalleryActivity.this, thumbnailBitmaps, chosenImages);
								sonarImageGallaeryGridView.setAdapter(null);
							}
						});
					} else {
						boolean didFindJPGimage = false;
						for (int i = 0; i < files1.length; i++) {

							String file = files1[i].toString();
							// A substring match, so any path containing ".jpg" is decoded, and the
							// match is case-sensitive.
							if (file.contains(".jpg")) {

								try {

									// Target thumbnail size is 85dp square; for example, at a
									// density of 2.0 this is 170 px for both width and height.
									int dimension = convertDpToPixels(85.0f, SonarImageGalleryActivity.this);
									Bitmap bitmap = NewCommonFunctions.decodeSampledBitmapFromFile(file, dimension, dimension);
									if (bitmap != null) {
										final String addedFile = file;
										final Bitmap addedBitmap = bitmap;
										// The additions are posted to the UI thread so the lists
										// the adapter reads change only there; the three lists
										// each get one entry per image, which keeps their indexes
										// aligned.
										SonarImageGalleryActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												imageNames.add(addedFile);
												thumbnailBitmaps.add(addedBitmap);
												chosenImages.add(false);
											}
										});
									}
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									// Runs for every .jpg even when decoding throws or returns
									// null; it rebuilds the adapter so the grid grows as
									// thumbnails arrive. "Last" means last in the directory
									// listing, not last .jpg.
									boolean isThisLastImage = false;
									if (files1.length == (i + 1)) {
										isThisLastImage = true;
									}
									final boolean finalIsThisLastImage = isThisLastImage;
									SonarImageGalleryActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											imageAdapter = new ImageAdapter(SonarImageGalleryActivity.this, thumbnailBitmaps, chosenImages);
											sonarImageGallaeryGridView.setAdapter(imageAdapter);
											if (finalIsThisLastImage) {
												sonarImageGalleryProgressBar.setVisibility(View.INVISIBLE);
											}
										}
									});
								}

								didFindJPGimage = true;

							}
						}
						// Hides the spinner when the finally block never did. For example, with a
						// listing of [a.jpg, notes.txt], a.jpg is at i=0 and is not last, so the
						// spinner stays up until this check sees that notes.txt is not a .jpg.
						if ( didFindJPGimage == false || !files1[files1.length - 1].toString().contains(".jpg") ) {
							SonarImageGalleryActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									sonarImageGalleryProgressBar.setVisibility(View.INVISIBLE);
								}
							});
						}
					}
				} else {
					SonarImageGalleryActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							sonarImageGalleryProgressBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		}).start();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If the permission is denied, the gallery cannot load, so it shows a toast and closes.
		if ( requestCode == READ_PERMISSION_REQUEST ) {
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				loadSonarImageTask();
			}
			else {
				Toast.makeText(SonarImageGalleryActivity.this, getString(R.string.request_permission_for_sonar_image_gallery), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * Stored as the recycled cell's tag so the two child lookups happen once per inflated cell.
	 */
	private class ViewHolder {
		public LinearLayout grid_sonar_linearLayout;
		public ImageView grid_sonar_imageView;
	}

	/**
	 * Holds references to the activity's lists, so later additions appear after a
	 * notifyDataSetChanged or after a new adapter is set.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<Bitmap> thumbnailsArray;

		private ArrayList<Boolean> chosenImages;

		public ImageAdapter(Context c, ArrayList<Bitmap> thumbnailsArrayParam, ArrayList<Boolean> chosenImages) {
			mContext = c;
			thumbnailsArray = thumbnailsArrayParam;
			this.chosenImages = chosenImages;
		}

		@Override
		public int getCount() {
			return thumbnailsArray.size();
		}

		@Override
		public Bitmap getItem(int position) {
			return thumbnailsArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return (long) getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {

				// mContext must be an Activity; the only construction shown passes the gallery
				// activity.
				convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.grid_sonar_imageview, parent, false);

				holder = new ViewHolder();
				
				holder.grid_sonar_linearLayout = (LinearLayout) convertView.findViewById(R.id.grid_sonar_linearLayout);
				holder.grid_sonar_imageView = (ImageView) convertView.findViewById(R.id.grid_sonar_imageView);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			holder.grid_sonar_imageView.setImageBitmap(getItem(position));

			boolean isSelected = chosenImages.get(position);
			
			// Selection colour is shown only while editing; flags left set outside edit mode draw
			// as the plain background.
			if ( isSelected && isEditing ) {
				holder.grid_sonar_linearLayout.setBackgroundColor(getResources().getColor(R.color.fishhunter_yellow));
			}
			else {
				holder.grid_sonar_linearLayout.setBackgroundColor(getResources().getColor(R.color.background));
			}
			

			getCount();

			return convertView;
		}
	}

	/**
	 * Does nothing with an empty gallery. With no image chosen it shows an OK dialog; otherwise it
	 * shows a yes/no dialog. The two tags decide which branch of performBroadcastAction handles
	 * the reply.
	 */
	private void didPressDelete() {
		int count = chosenImages.size();
		if ( count > 0 ) {
			boolean isSelected = false;
			for ( boolean aBoolean : chosenImages ) {
				if ( aBoolean == true ) {
					isSelected = true;
					break;
				}
			}
			
			if ( isSelected == false ) {
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarImageGalleryMainRelativeLayout, 50, getResources().getString(R.string.sorry), 
						getString(R.string.you_must_select_an_image_to_delete), 
						this,
						"SonarImageGalleryActivity");
				return;
			}					
			
			alertFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.sonarImageGalleryMainRelativeLayout, 50, 
					getResources().getString(R.string.delete_images), 
					getResources().getString(R.string.are_you_sure_that_you_want_to_delete_these_images),
					this,
					"SonarImageGalleryActivity_DELETE_IMAGES");

		}	
	}

	/**
	 * Runs on a "YES" reply and deletes each file whose flag is set. The finally block always
	 * reloads the grid, which rebuilds all three lists with every flag false, and then re-applies
	 * edit mode so the delete and done buttons stay visible.
	 */
	private void deleteSelectedImages() {
		try {
			try {
				int count = chosenImages.size();
				for ( int i = 0; i < count; i++ ) {
					boolean isSelected = chosenImages.get(i);
					if ( isSelected == true ) {
						File imageFile = new File(imageNames.get(i));
						imageFile.delete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		finally {
			clearArraysAndReloadSonarImages();
			didPressEdit();
		}
	}
	

		
	/**
	 * Only swaps the buttons and sets the flag; it does not redraw the grid.
	 */
	private void didPressEdit() {		
		isEditing = true;
		deleteImagesRelativeLayout.setVisibility(View.VISIBLE);
		editRelativeLayout.setVisibility(View.INVISIBLE);
		
		doneRelativeLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clears every selection flag and redraws the grid, so re-entering edit mode starts with
	 * nothing chosen.
	 */
	private void didPressDone() {		
		isEditing = false;
		deleteImagesRelativeLayout.setVisibility(View.INVISIBLE);
		editRelativeLayout.setVisibility(View.VISIBLE);
		
		doneRelativeLayout.setVisibility(View.INVISIBLE);
		if ( chosenImages != null ) {
			int count = chosenImages.size();
			for ( int i = 0; i < count; i++ ) {
				chosenImages.set(i, false);
			}
		}
		if ( imageAdapter != null ) {
			imageAdapter.notifyDataSetChanged();
			sonarImageGallaeryGridView.invalidate();
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Runs after super.onDestroy; the grid must not draw these bitmaps afterwards.
		int count = thumbnailBitmaps.size();
		for ( int i = 0; i < count; i++ ) {
			// Frees the thumbnail's memory
			thumbnailBitmaps.get(i).recycle();
		}
	}

	/**
	 * Pairs with registerReceiver in onResume, so dialog results and notifications are handled
	 * only while this screen is in the foreground.
	 */
	public void onPause() {
		super.onPause();
		NewCommonFunctions.saveAppInstanceData(SonarImageGalleryActivity.this);
		AppInstanceData.isAppInForeground = false;
		unregisterReceiver();

	}

	@Override
	public void onStart() {
		super.onStart();
		NewCommonFunctions.sendGoogleAnalyticsData(this, "Sonar Image Gallery Screen");
	}

	public void onResume() {
		super.onResume();
		registerReceiver();
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(SonarImageGalleryActivity.this);
		AppInstanceData.isAppInForeground = true;
		// The load runs on every resume, but the worker rescans the directory only if the
		// thumbnails were cleared.
		checkAndLoadSonarImage();
	}

	/**
	 * Converts density-independent units using the display metrics; for example, 85dp at density
	 * 1.5 gives 127.5, truncated to 127 px.
	 */
	public static int convertDpToPixels(float dp, Context context){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
		// A new receiver is created on each resume and replaces the one unregistered in onPause.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String operation = intent.getStringExtra("broadcastAction");
				// Broadcasts without a broadcastAction extra are ignored.
				if (operation != null) {
					performBroadcastAction(context, intent, operation);
				}
			}
		};
		ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void unregisterReceiver() {
		unregisterReceiver(mReceiver);
	}

	/**
	 * Routes dialog replies by the CALLING_ENTITY tag given when each dialog was created. A "YES"
	 * to the delete dialog deletes the files first and then dismisses the dialog; other replies
	 * only dismiss it. A new notification replaces any open dialog with an OK dialog tagged TAG,
	 * which equals "SonarImageGalleryActivity", so its OK reply goes through the second branch.
	 */
	public void performBroadcastAction(Context context, Intent intent, String operation) {

		if ( operation.equals("ALERT_FRAGMENT_RESULT") ) {
			if ( intent.hasExtra("CALLING_ENTITY") ) {
				if ( intent.getStringExtra("CALLING_ENTITY").equals("SonarImageGalleryActivity_DELETE_IMAGES") ) {
					String result = intent.getStringExtra("RESULT");
					if ( result.equals("YES") ) {
						deleteSelectedImages();
						dismissFragment();

					} else if ( result.equals("NO") ) {
						dismissFragment();
					}
					else if ( result.equals("DISMISS_ALERT_FLOATING_FRAGMENT") ) {
						dismissFragment();
					}
				}
				else if ( intent.getStringExtra("CALLING_ENTITY").equals("SonarImageGalleryActivity") ) {
					String result = intent.getStringExtra("RESULT");
					if ( result.equals("OK") ) {
						dismissFragment();
					}
					else if ( result.equals("DISMISS_ALERT_FLOATING_FRAGMENT") ) {
						dismissFragment();
					}

				}
			}
		}
		else if ( operation.equals("DID_RECEIVE_NEW_NOTIFICATION") ) {
			dismissFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.sonarImageGalleryMainRelativeLayout, 
					50, getResources().getString(R.string.new_notification), 
					intent.getExtras().getString("message"), this, TAG);
			
		}
	}


	/**
	 * Setting the field to null after removing the fragment keeps a second reply, or a
	 * notification, from removing the same fragment again.
	 */
	private void dismissFragment() {
		if ( alertFloatingFragment != null ) {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}

}
