/*
 * Shows one picture full screen. The picture's name, mode, caption and contest details arrive as
 * intent extras. It is loaded from a local cache directory, or else downloaded in a background
 * task. onCreate reads the extras and wires the views, and onResume registers a broadcast receiver
 * and loads the image each time the screen returns, while onPause unregisters the receiver.
 * Tapping the image without pinching slides a button bar and caption in or out; the buttons close
 * the screen, copy the file to the camera folder, open a share panel, or ask to delete. Dialog
 * answers, share-panel closing and notifications come back as app broadcasts handled in
 * performBroadcastAction.
 */
package com.velnevel.fishhunter;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;

import com.velnevel.fishhunter.customViews.PinchImageView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.fragments.ShareFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class PictureActivity extends FragmentActivity {

	private final String TAG = PictureActivity.class.getSimpleName();
	/**
	 * Built anew in registerReceiver on every resume and unregistered in onPause; the field keeps
	 * the current one so onPause can unregister it.
	 */
	private BroadcastReceiver mReceiver;

	// UI
	private PinchImageView pictureImageView;
	private LinearLayout topMenuButtonsLayout;
	private TextView deleteTextView;
	private ImageView doneImageView;
	private ImageView saveButtonImageView;
	private ImageView shareButtonImageView;
	private ImageView deleteButtonImageView;
	private TextView imageNoteTextView;
	private ProgressBar pictureImageViewProgressBar;


	/**
	 * Set while a slide animation runs so that a tap during a slide is ignored; the animation
	 * listeners clear it on end or cancel.
	 */
	private boolean isTopMenuAnimating = false;
	/**
	 * Flipped as soon as a slide starts, not when it ends, so it tells which direction the next
	 * tap will move the menu.
	 */
	private boolean isTopMenuOpen = false;

	// other controls
	private AlertFloatingFragment alertFloatingFragment;
	private ShareFragment shareFragment;

	/**
	 * Chosen in createControlReferences from imageMode and used by loadImage, the save copy and
	 * the delete.
	 */
	private File cacheDir;

	// values
	private Bitmap pictureBitmap;

	/**
	 * Defaults to 0 when the extra is absent; mode 3 makes the download use contestDir, and mode 4
	 * keeps everything local and enables delete.
	 */
	private int imageMode = 0;
	private String userIDX = "";
	private int catchIdxForContest;			// corresponds to a catch that is entered in a contest, for which the current user wants to enter votes
	private String contestDir;
	private String imageNotes = ""; // comes from IMAGE_NOTES passed as extra
	private String imageName = "";
	private String userScreenName = "";
	private boolean canVoteOnImage = false;
	/**
	 * Becomes true whenever the extra is present, whatever its value.
	 */
	private boolean isContestEntry = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture);

		// Must run before createControlReferences, which reads imageNotes for the caption and
		// imageMode to pick cacheDir.
		decodeExtras();

		createControlReferences();
		
		


		// The image itself is not loaded here; onResume does it, so it also reloads after
		// returning from another screen.
		checkForCanVote();
		checkForDelete();


	}
	
	
	/**
	 * Tries the cache first and falls back to the server only for non-sonar images. For example,
	 * mode 0 with a cached file that fails to decode starts a download, while mode 4 in the same
	 * case only shows an error alert.
	 */
	private void loadImage(){ 
		
		if(CommonFunctions.checkForNonEmptyAndNonNullString(imageName)){
			if(CommonFunctions.checkForFileInCache(imageName, cacheDir)){
				Timber.d("getting from cache");
				pictureBitmap = CommonFunctions.getBitmapFromLocalDrive(imageName, cacheDir);// cache
				if(pictureBitmap != null){
					pictureImageView.setImageBitmap(pictureBitmap);
				}else{ // something went wrong loading bitmap
					Timber.d("bitmap is null");

					// Sonar images exist only locally, so a failed decode ends in an alert instead
					// of a download.
					if(imageMode == 4){// sonar image, don't allow access to server
						dismissAlertFloatingFragment();
						alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pictureActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString((R.string.an_error_occurred_while_trying_to_display_this_image)), this, "PictureActivity");
					}else{ // normal operations
						// Passing true makes the check show its own no-connection alert, so this
						// branch only has to skip the download when offline.
						if(checkForValidConnection(true)){
							pictureImageViewProgressBar.setVisibility(View.VISIBLE);
							// The progress bar shown here is hidden again in onPostExecute,
							// whether or not the download succeeds.
							new GetImageAsyncTask(this, imageName, pictureBitmap).execute();
						}
					}
				}
				
			}else // not in cache 
			{
				if(imageMode == 4){// sonar image, don't allow access to server
					dismissAlertFloatingFragment();
					alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pictureActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString((R.string.an_error_occurred_while_trying_to_display_this_image)), this, "PictureActivity");
				}else{ 
					if(checkForValidConnection(true)){
						pictureImageViewProgressBar.setVisibility(View.VISIBLE);
						new GetImageAsyncTask(this, imageName, pictureBitmap).execute();
					}
				}
				
			}
		}else{ // something went wrong
			// Without a name there is nothing to look up in the cache or on the server.
			Timber.e("imageName is null or empty");
			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pictureActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString((R.string.an_error_occurred_while_trying_to_display_this_image)), this, "PictureActivity");
		}

		
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
	}


	@Override
	protected void onDestroy(){
		super.onDestroy();
		// recycle frees the pixel memory of the cache-decoded bitmap when the screen is destroyed.
		if(pictureBitmap != null){
			pictureBitmap.recycle();
		}
	}

	/**
	 * Dims the button and its label to 30% and removes the touch listener, so taps on it do
	 * nothing.
	 */
	private void disableDeleteButton(){ 
		deleteTextView.setAlpha(.3f);
		deleteButtonImageView.setAlpha(.3f);
		deleteButtonImageView.setOnTouchListener(null);
	}

	/**
	 * Restores full opacity and attaches a listener that opens the delete confirmation.
	 */
	private void enableDeleteButton(){
		deleteTextView.setAlpha(1.0f);
		deleteButtonImageView.setAlpha(1.0f);
		deleteButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(){
			@Override
			public boolean onSuccessfulClick() {
				didPressDeleteButton();
				return false;
				
			}
		});
		
	}
	
	private void disableVoteButton(){
	}
	
	private void enableVoteButton(){
	}
	
	private void checkForCanVote(){
		if(canVoteOnImage){
			enableVoteButton();
		}else{
			disableVoteButton();
		}
	}
	
	private void checkForDelete(){
		
		// Delete is offered only for sonar images; every other mode shows a dimmed button.
		if(imageMode == 4){ // sonar image
			enableDeleteButton();
		}else{ 
			disableDeleteButton();
		}
	}

	// USER_IDX, USER_SCREEN_NAME, IMAGE_NOTES, IMAGE_NAME, IMAGE_MODE
	private void decodeExtras() {

		// Each extra is read only when present, so missing extras leave the field defaults in
		// place.
		if (getIntent().hasExtra("IMAGE_MODE")) { // 3=contest_entry, 4=sonar image
			imageMode = getIntent().getIntExtra("IMAGE_MODE", 0);

		}
		if (getIntent().hasExtra("USER_IDX")) {
			userIDX = getIntent().getStringExtra("USER_IDX");
		}
		if (getIntent().hasExtra("USER_SCREEN_NAME")) {
			userScreenName = getIntent().getStringExtra("USER_SCREEN_NAME");
		}
		if (getIntent().hasExtra("IMAGE_NOTES")) {
			imageNotes = getIntent().getStringExtra("IMAGE_NOTES");
		}
		if (getIntent().hasExtra("IMAGE_NAME")) {
			imageName = getIntent().getStringExtra("IMAGE_NAME");
		}
		if(getIntent().hasExtra("CAN_VOTE_ON_IMAGE")){
			canVoteOnImage = getIntent().getBooleanExtra("CAN_VOTE_ON_IMAGE", false);
		}
		if(getIntent().hasExtra("CATCH_IDX_FOR_CONTEST")){
			catchIdxForContest = getIntent().getIntExtra("CATCH_IDX_FOR_CONTEST", 0);
		}
		if(getIntent().hasExtra("CONTEST_IMAGE_DIR")){
			contestDir = getIntent().getStringExtra("CONTEST_IMAGE_DIR");
		}
		if(getIntent().hasExtra("IS_CONTEST_ENTRY")){
			isContestEntry = true;
			
		}
		

	}

	@Override
	public void onStart() {
		super.onStart();

		// Reports a screen view every time the activity becomes visible.
		NewCommonFunctions.sendGoogleAnalyticsData(this, "Picture Screen");
	}

	@Override
	public void onResume() {
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		
		AppInstanceData.isAppInForeground = true;

		// Registered here and unregistered in onPause, so exactly one receiver is active while the
		// screen is in the foreground.
		registerReceiver();

		super.onResume();
		
		
		// Runs on every resume, so coming back from another screen reloads the picture from the
		// cache or the server.
		loadImage();


	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the registration in onResume; broadcasts sent while paused are not handled.
		unregisterReceiver();

		NewCommonFunctions.saveAppInstanceData(this);

		AppInstanceData.isAppInForeground = false;

	}

	public void createControlReferences() {
		pictureImageViewProgressBar = (ProgressBar) findViewById(R.id.pictureImageViewProgressBar);
		pictureImageViewProgressBar.setVisibility(View.INVISIBLE); // initially hidden

		deleteTextView = (TextView) findViewById(R.id.deleteTextView);

		doneImageView = (ImageView) findViewById(R.id.doneImageView);
		saveButtonImageView = (ImageView) findViewById(R.id.saveButtonImageView);
		shareButtonImageView = (ImageView) findViewById(R.id.shareButtonImageView);
		deleteButtonImageView = (ImageView) findViewById(R.id.deleteButtonImageView);

		imageNoteTextView = (TextView) findViewById(R.id.imageNoteTextView);

		topMenuButtonsLayout = (LinearLayout) findViewById(R.id.topMenuButtonsLayout);

		pictureImageView = (PinchImageView) findViewById(R.id.pictureImageView);

		// Returning false lets PinchImageView's own touch handling still receive every event, so
		// pinch and pan keep working while taps toggle the menu.
		pictureImageView.setOnTouchListener(new View.OnTouchListener() {


			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() == MotionEvent.ACTION_UP){



					// A release after a pinch or drag does not toggle the menu; only a plain tap
					// does.
					if(pictureImageView.hasPictureBeenModifiedInBetweenMotionDownAndNow() == false){ // only want animation to occur if user did not pinch/resize

						if(!isTopMenuAnimating)
						{ 
							// The layout-declared heights are used directly as slide distances, so
							// both views need fixed heights in the layout for the menu to move
							// fully.
							int topMenuButtonsHeight = topMenuButtonsLayout.getLayoutParams().height;
							int imageNoteTextViewHeight = imageNoteTextView.getLayoutParams().height;

							if(isTopMenuOpen)
							{
								// close the top menu
								isTopMenuAnimating = true;

								// translationYBy moves relative to the current offset. With a 120
								// px bar, the bar goes from 0 to -120 (up and out) and the caption
								// moves down by its own height.
								imageNoteTextView.animate().translationYBy(imageNoteTextViewHeight).setDuration(400);
								topMenuButtonsLayout.animate().translationYBy(-topMenuButtonsHeight).setDuration(400).setListener(new Animator.AnimatorListener(){

									@Override
									public void onAnimationCancel(Animator arg0) {
										isTopMenuAnimating = false;

									}

									@Override
									public void onAnimationEnd(Animator arg0) {
										isTopMenuAnimating = false;

									}

									@Override
									public void onAnimationRepeat(Animator arg0) {
										isTopMenuAnimating = true;

									}

									@Override
									public void onAnimationStart(Animator arg0) {

									}});

								// Set right away; the animating flag keeps a second tap from
								// reversing the menu before this slide finishes.
								isTopMenuOpen = false;
							}
							else{
								isTopMenuAnimating = true;



								// The reverse of the close slide: the caption moves up by its
								// height and the bar comes down by its height, back to offset 0.
								imageNoteTextView.animate().translationYBy(-imageNoteTextViewHeight).setDuration(400);
								topMenuButtonsLayout.animate().translationYBy(topMenuButtonsHeight).setDuration(400).setListener(new Animator.AnimatorListener(){

									@Override
									public void onAnimationCancel(Animator arg0) {
										isTopMenuAnimating = false;

									}

									@Override
									public void onAnimationEnd(Animator arg0) {
										isTopMenuAnimating = false;

									}

									@Override
									public void onAnimationRepeat(Animator arg0) {
										isTopMenuAnimating = true;

									}

									@Override
									public void onAnimationStart(Animator arg0) {
										isTopMenuAnimating = true;

									}});


								isTopMenuOpen = true;
							}
						}
					}

				}

				return false;
			}});

		doneImageView.setOnTouchListener(new TintImageViewOnTouchListener(){

			@Override
			public boolean onSuccessfulClick() {
				didPressDoneButton();
				return false;
			}});

		saveButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(){

			@Override
			public boolean onSuccessfulClick() {
				didPressSaveButton();
				return false;
			}});

		shareButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener(){

			@Override
			public boolean onSuccessfulClick() {
				didPressShareButton();
				return false;
			}});

		if(CommonFunctions.checkForNonEmptyAndNonNullString(imageNotes)){
			imageNoteTextView.setText(imageNotes);
		}
		else{// hide the textview
			imageNoteTextView.setVisibility(View.GONE);
		}

		// position top menu buttons off screen
		isTopMenuAnimating = true;
		// Zero-length slides park the caption below and the bar above the screen, so the menu
		// starts closed to match isTopMenuOpen being false. The animating flag blocks taps until
		// this instant animation ends.
		imageNoteTextView.animate().setDuration(0).translationYBy(imageNoteTextView.getLayoutParams().height).setListener(new Animator.AnimatorListener(){

			@Override
			public void onAnimationCancel(Animator arg0) {
				isTopMenuAnimating = false;

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				isTopMenuAnimating = false;

			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
				isTopMenuAnimating = true;

			}

			@Override
			public void onAnimationStart(Animator arg0) {
				isTopMenuAnimating = true;

			}});;
			topMenuButtonsLayout.animate().setDuration(0).translationYBy(-topMenuButtonsLayout.getLayoutParams().height);

			// setup cache directory 
			if(imageMode == 4){ // sonar image 
				// Sonar images live in their own directory, separate from the general image cache.
				cacheDir = NewCommonFunctions.getSonarImageCacheDir(this);
			}else
			{ // all other images 
				cacheDir = CommonFunctions.getCacheDir(this);

			}

	}


	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);


	}

	public void didPressDoneButton(){
		finish();
	}

	/**
	 * Copies the cached file byte for byte into the camera folder of external storage under the
	 * same name. If the file is not in cacheDir, opening it throws and the catch below shows an
	 * error alert.
	 */
	public void didPressSaveButton(){

		try{

			// An empty name would make both paths point at the directories themselves.
			if(! CommonFunctions.checkForNonEmptyAndNonNullString(imageName)){
				return; // don't allow saving if image name is empty
			}


			String currentImageDirectory = cacheDir.getPath() + "/" + imageName;

			Timber.d("currentImageDirectory=%s", currentImageDirectory);

			String imageStoreImageName = Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + imageName;
			InputStream in = new FileInputStream(currentImageDirectory);
			OutputStream out = new FileOutputStream(imageStoreImageName);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at the end of the file, and each chunk is at most 1024 bytes, so a
			// 2500-byte file is copied in three writes of 1024, 1024 and 452.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();

			NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.this_picture_has_been_saved_to_your_library), Toast.LENGTH_LONG);


			// refresh media scanner
			if(Build.VERSION.SDK_INT>=19){
				Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				File file = new File(imageStoreImageName);
				Uri contentUri = Uri.fromFile(file);
				mediaScanIntent.setData(contentUri);
				this.sendBroadcast(mediaScanIntent); 

			} else{
				this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()))); 
			}




		}
		catch (Exception e){
			e.printStackTrace();
			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pictureActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString((R.string.an_error_occurred_while_trying_to_save_this_picture_to_your_library)), this, "PictureActivity");

			Timber.e("error copying image from FishImageStore to DCIM directory");
		}

	}

	/**
	 * Needs a logged-in user. Otherwise the share panel is rebuilt on each press, because
	 * dismissAllFragments clears shareFragment just before the null check.
	 */
	public void didPressShareButton(){

		// Prompt user that they must be logged in to interact with images
		if(AppInstanceData.myAppData.getIsUserLoggedIn() == false){
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pictureActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), this, "PictureActivity");

		}
		else{

			dismissAllFragments();

			if(shareFragment == null){
				shareFragment = new ShareFragment();

				Bundle arguments = new Bundle();

				// SHARE_MODE carries imageMode, and IS_CONTEST_ENTRY is passed only when the
				// contest flag is set and the mode is 3.
				arguments.putInt("SHARE_MODE", imageMode);
				arguments.putString("IMAGE_NAME", imageName);
				arguments.putString("USER_IDX", userIDX);
				arguments.putString("USER_SCREEN_NAME", userScreenName);
				if(isContestEntry && imageMode==3){
					arguments.putBoolean("IS_CONTEST_ENTRY", true);
				}

				shareFragment.setArguments(arguments);
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();

				transaction.add(R.id.pictureActivityMainRelativeLayout, shareFragment);
				transaction.commit();
			}
		}

	}



	/**
	 * Closes the share panel, the only fragment this activity adds itself.
	 */
	private void dismissAllFragments(){
		dismissShareFragment();
	}


	/**
	 * Removes the share fragment from the layout and clears the field so the next share press
	 * builds a fresh fragment.
	 */
	private void dismissShareFragment(){
		if(shareFragment != null){
			getSupportFragmentManager().beginTransaction().remove(shareFragment).commit();
			shareFragment = null;
		}
	}
	
	/**
	 * Needs a logged-in user, then opens the contest screen with the catch index as a string.
	 * onActivityResult only passes the result to the superclass, so the answer for request code
	 * 1500 is not acted on here.
	 */
	public void didPressVoteButton(){
		
		// Prompt user that they must be logged in to vote
		if(AppInstanceData.myAppData.getIsUserLoggedIn() == false){
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pictureActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), this, "PictureActivity");
			
		}
		else{
			Intent enterToContestIntent = new Intent(this, EnteredContestsActivity.class);
			enterToContestIntent.putExtra("CATCH_IDX", String.valueOf(catchIdxForContest));
			startActivityForResult(enterToContestIntent, 1500);
		}
		
	}

	public void didPressDeleteButton(){
		dismissAllFragments();
		
		// The tag marks this dialog's answer so that performBroadcastAction routes it to the
		// delete branch rather than the plain alert branch.
		alertFloatingFragment = DialogUtils.yesNoFloatingFragment(R.id.pictureActivityMainRelativeLayout, 50, getString(R.string.delete_this_image_question_mark), getString(R.string.are_you_sure_you_want_to_delete_this_image_question_mark), this, "PictureActivity_DELETE_IMAGES");
		
		
	}


	private void registerReceiver()
	{
		final IntentFilter theFilter = new IntentFilter();

		// Only broadcasts with this action reach the receiver; RECEIVER_NOT_EXPORTED keeps out
		// broadcasts from other apps.
		theFilter.addAction("com.velnevel.fishhunter.broadcast");

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				String broadcastAction = intent.getStringExtra("broadcastAction");

				// Intents without a broadcastAction extra are ignored.
				if (broadcastAction != null) {
					performBroadcastAction(context, intent, broadcastAction);
				}

			}

		};

		ContextCompat.registerReceiver(this, mReceiver, theFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void unregisterReceiver(){
		this.unregisterReceiver(mReceiver);
	}

	/**
	 * SHARE_FRAGMENT is checked on its own, outside the if/else chain that handles notifications
	 * and dialog results; any other action does nothing.
	 */
	public void performBroadcastAction(Context context, Intent intent, String broadcastAction)
	{

		if(broadcastAction.equals("SHARE_FRAGMENT")){
			Timber.d("SHARE_FRAGMENT");

			dismissShareFragment();
		}

		if(broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")){ // received new notification

			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pictureActivityMainRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, "PictureActivity");

		}  else if(broadcastAction.equals("ALERT_FRAGMENT_RESULT")){

			// CALLING_ENTITY tells which dialog answered. Plain alerts tagged PictureActivity just
			// close on either OK or a dismiss request.
			if(intent.getStringExtra("CALLING_ENTITY").equals("PictureActivity")){
				
				String result = intent.getStringExtra("RESULT");

				if(result.equals("OK")){
					dismissAlertFloatingFragment();
				}
				else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
					dismissAlertFloatingFragment();
				}


			} else if(intent.getStringExtra("CALLING_ENTITY").equals("PictureActivity_DELETE_IMAGES")){
				// result of deleting this picture 

				String result = intent.getStringExtra("RESULT");// could be YES or NO

				// If the name is empty or the file is already gone from cacheDir, nothing happens
				// here and the dialog stays on screen.
				if(result.equals("YES")){ // delete this image from cache and go back so the sonar gallery gets refreshed
					if(CommonFunctions.checkForNonEmptyAndNonNullString(imageName)){ // image name not empty and not null
						if(CommonFunctions.checkForFileInCache(imageName, cacheDir)){
							// delete from cache
							new File(cacheDir, imageName).delete();
							
							// set result asking the caller to refresh the sonar gallery
							Intent refreshSonarFragment = new Intent();
							// RESULT_OK together with REFRESH_SONAR_GALLERY set to true tells the
							// calling screen to refresh its gallery once this screen finishes.
							setResult(Activity.RESULT_OK, refreshSonarFragment);
							refreshSonarFragment.putExtra("REFRESH_SONAR_GALLERY", true);
							finish();
						}
					}
					
				}else if (result.equals("NO")){
					// Declining only closes the dialog and leaves the picture in place.
					dismissAlertFloatingFragment();
				}




			}


		}


	}

	/**
	 * Removes the current alert and clears the field so the next alert starts fresh; does nothing
	 * when no alert is shown.
	 */
	private void dismissAlertFloatingFragment()
	{
		if (alertFloatingFragment != null)
		{
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}

	/**
	 * Returns false only when there is no connectivity, and shows the no-connection alert first if
	 * asked to; otherwise returns true.
	 */
	private boolean checkForValidConnection(boolean displayAlertForNoConnection){
		boolean returnValue = true;

		if(IOUtils.checkConnectivity(this) == false){
			returnValue = false;
			if(displayAlertForNoConnection){
				displayNoConnectionAlert();
			}

		}

		return returnValue;
	}
	
	private void displayNoConnectionAlert(){
		
		dismissAlertFloatingFragment();
		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pictureActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), this, "PictureActivity");
		
	}
	
	
	/**
	 * An inner class, so it reads imageMode, contestDir and the views of the activity that started
	 * it. doInBackground downloads and stores the image on a worker thread, and onPostExecute
	 * shows the result on the UI thread.
	 */
	public class GetImageAsyncTask extends AsyncTask<Void, Void, Bitmap>{
		private String imageName;
		private Bitmap mPictureBitmap; 

		public GetImageAsyncTask(Context context, String imageName, Bitmap pictureBitmap){
			super();
			this.imageName = imageName;
			this.mPictureBitmap = pictureBitmap;

		}
		@Override
		protected Bitmap doInBackground(Void... params) {
			Timber.d("getting from server");
			
			File cacheDirectory = Environment.getExternalStorageDirectory();
			// Downloaded files are written under this folder on external storage, not into
			// cacheDir.
			File fishImageStoreDirectory = new File(cacheDirectory, "data/FishHunterImageStore");
			// Contest entries come from the contest image server and need contestDir; without it
			// the bitmap stays null and onPostExecute shows a further alert.
			if(imageMode == 3){ // contest entry
				
				if(CommonFunctions.checkForNonEmptyAndNonNullString(contestDir)){
					
					mPictureBitmap = NewCommonFunctions.getImageAsBitmapFromContestImageServer(imageName, contestDir);
					
				}else
				{ // contestDir is empty
					Timber.e("contestDir is empty or null");
					// The alert is fragment work, so it runs on the UI thread.
					runOnUiThread(() -> {
						dismissAlertFloatingFragment();
						alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pictureActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_display_this_image), PictureActivity.this, "PictureActivity");
					});
					
				}
				
			}
			else{

				// All other modes download from the images folder; an IOException leaves the
				// bitmap null so the UI shows an error.
				try {
					mPictureBitmap = NewCommonFunctions.downloadBitmapSecurely(imageName, "images", getApplicationContext());
				} catch (IOException e1) {
					e1.printStackTrace();

					mPictureBitmap = null;
				}

			}
			
			File newFile = new File(fishImageStoreDirectory, imageName);
			// The image is recorded only after the bitmap exists and the file write reports
			// success.
			if(mPictureBitmap != null && NewCommonFunctions.writeFile(mPictureBitmap, newFile))
			{
				CommonFunctions.InsertImageToDBThread myThread = new CommonFunctions.InsertImageToDBThread(imageName, mPictureBitmap);
				// Calling run directly performs the insert on this worker thread before the task
				// returns.
				myThread.run();
			}
			
			return mPictureBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap){
			super.onPostExecute(bitmap);

			// Hidden in both outcomes so the spinner never stays on after the task ends.
			pictureImageViewProgressBar.setVisibility(View.INVISIBLE);
			if(bitmap != null){
				
				pictureImageView.setImageBitmap(bitmap);
			}
			else{
				Timber.e("BITMAP is null");
				dismissAlertFloatingFragment();
				alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.pictureActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_display_this_image), PictureActivity.this, "PictureActivity");
								
			}

		}

	}
	
	


}
