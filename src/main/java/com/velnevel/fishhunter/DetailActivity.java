/*
 * Shows the details of one fish species, chosen by the int extra under INTENT_KEY_PK_SPECIES. On
 * each resume it starts the species details service until one fetch has succeeded. The service's
 * outcome comes back through performBroadcastAction, where a finished fetch reads the shared
 * AppInstanceData.speciesDetailData and hands it to updateUI. updateUI fills the text fields and
 * loads the picture from the file cache or by download, falling back to a default image. Alerts
 * and a login overlay are kept in three fields, so back presses and new broadcasts can close them
 * first.
 */
package com.velnevel.fishhunter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.SpeciesDetailData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoginFloatingFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.ImageDownloaderRubin;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.Locale;

@SuppressWarnings("all")
public class DetailActivity extends BroadcastFragmentActivity {

	/**
	 * -1 marks a missing extra; onCreate logs it and carries on, so onResume then sends "-1" as
	 * SPECIES_IDX.
	 */
	private int pkSpecies;
	private SpeciesDetailData speciesDetailData;

	// GUI variables----------
	private ImageView fishImageView;
	TextView headerTextView,fishNameTextView,baitDetailTextView,habitatDetailTextView,waterTypeDetailTextView;
	private ImageDownloaderRubin imageDownloader;
	private ProgressBar fishImageViewProgressBar, busyIndicatorProgressBar;
	/**
	 * Each overlay field is null while that overlay is not shown. The dismiss methods remove the
	 * fragment and null the field, which is how dismissAllFragments knows whether anything closed.
	 */
	private AlertFloatingFragment alertFloatingFragment,notLoggedInAlertFloatingFragment;
	private LoginFloatingFragment loginFloatingFragment;

	public static final String INTENT_KEY_PK_SPECIES = "pk_species";

	/**
	 * Set only after a details broadcast delivers data, so later resumes skip the fetch; until
	 * then, every resume with a connection starts the service again.
	 */
	private boolean didSuccesfullyGetDataFromServer = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_details);

		this.pkSpecies = this.getIntent().getIntExtra(INTENT_KEY_PK_SPECIES, -1);
		if (this.pkSpecies == -1){
			Log.e(TAG, "please attach p_species into your intent");

		}

		// Must run after setContentView, because it looks up views in the inflated
		// activity_details layout.
		this.createControlReferences();
	}

	@Override
	public void onStart(){
		super.onStart();
		NewCommonFunctions.sendGoogleAnalyticsData(this, "Fish Details Screen");
	}

	@Override
	public void onPause(){
		super.onPause();
		// The flag is cleared before the save call, so the save sees the app as not in the
		// foreground.
		AppInstanceData.isAppInForeground = false;
		NewCommonFunctions.saveAppInstanceData(this);
	}

	@Override
	public void onResume(){
		// Shared app data is checked first, before the foreground flag is raised and before any
		// fetch starts.
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		AppInstanceData.isAppInForeground = true;
		super.onResume();

		if(!didSuccesfullyGetDataFromServer){
			// Passing true shows the no-connection alert when offline; in that case no request is
			// sent and the busy indicator stays hidden.
			if(this.checkForValidConnection(true)){
				Intent intent = new Intent(this, GetDataFromServerServices.GetSpeciesDetailsIntenceService.class);
				// The service takes the key as a string extra, so the int is converted here.
				intent.putExtra("SPECIES_IDX", String.valueOf(pkSpecies));
				this.startService(intent);
				// Hidden again by the finish, session and error broadcasts handled in
				// performBroadcastAction.
				this.busyIndicatorProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}




	private void createControlReferences(){

		// The header title is set once here, while the views are looked up.
		this.headerTextView = (TextView)this.findViewById(R.id.headerTitleTextView);
		this.headerTextView.setText(this.getResources().getString(R.string.fish_details));
		this.fishNameTextView = (TextView)this.findViewById(R.id.fishNameTextView);
		this.baitDetailTextView = (TextView)this.findViewById(R.id.baitDetailTextView);
		this.habitatDetailTextView = (TextView)this.findViewById(R.id.habitatDetailTextView);
		this.waterTypeDetailTextView = (TextView)this.findViewById(R.id.waterTypeDetailTextView);
		this.fishImageView = (ImageView) this.findViewById(R.id.fishImageView);






		this.busyIndicatorProgressBar = (ProgressBar)this.findViewById(R.id.busyIndicatorProgressBar);
		this.fishImageViewProgressBar = (ProgressBar) findViewById(R.id.fishImageViewProgressBar);

		this.imageDownloader = new ImageDownloaderRubin(this);
		// Downloaded species images are kept under the "spimg" directory of this downloader.
		imageDownloader.setImageDirectoryName("spimg");
	}

	/**
	 * Texts are upper-cased with the device locale. For the picture, a non-empty name first tries
	 * the file cache, and a cached bitmap that loads is shown at once. Otherwise the image is
	 * downloaded when online, or replaced by species_noimage when offline. A null or empty name
	 * goes straight to species_noimage.
	 */
	public void updateUI(SpeciesDetailData speciesDetailData){
		this.fishNameTextView.setText(speciesDetailData.getSpeciesName().toUpperCase(Locale.getDefault()));
		this.baitDetailTextView.setText(speciesDetailData.getSpeciesBait().toUpperCase(Locale.getDefault()));
		this.habitatDetailTextView.setText(speciesDetailData.getSpeciesHabitat().toUpperCase(Locale.getDefault()));
		this.waterTypeDetailTextView.setText(speciesDetailData.getWaterType().toUpperCase(Locale.getDefault()));

		String bitmapName = speciesDetailData.getPicture();

		// The holder becomes the image view's tag before any download. Because the tag is this
		// same object, giving it fishImageViewProgressBar later on the download paths still
		// reaches the tag. Paths that show an image directly leave progressBar null.
		ImageDownloaderRubin.ImageObjectsHolder imageObjectsHolder = new ImageDownloaderRubin.ImageObjectsHolder();
		imageObjectsHolder.progressBar = null;
		this.fishImageView.setTag(imageObjectsHolder);
		if(CommonFunctions.checkForNonEmptyAndNonNullString(bitmapName)){
			imageObjectsHolder.bitmapName = bitmapName;
			// check whether the bitmap is already in the file cache
			if(CommonFunctions.checkForFileInCache(bitmapName, CommonFunctions.getCacheDir(this))){

				//get bitmap
				Bitmap bitmap  = NewCommonFunctions.getBitmapFromFishHunterImageStore(
						bitmapName, this);

				if(bitmap != null){//just make sure it did not get evicted
					this.fishImageView.setImageBitmap(bitmap);
					this.fishImageViewProgressBar.setVisibility(View.INVISIBLE);
				}else{
					Log.d(TAG, "bitmap == NULL");
					//try to download again
					if(CommonFunctions.checkConnectivity(this)){
						imageObjectsHolder.progressBar = fishImageViewProgressBar;
						//force download
						this.imageDownloader.getBitmap(bitmapName, this.fishImageView);
						//turn on progressbar
						this.fishImageViewProgressBar.setVisibility(View.VISIBLE);
					}else{
						//error decoding bitmap
						Log.d(TAG, "error decoding bitmap");
						this.fishImageView.setImageResource(R.drawable.species_noimage);
						this.fishImageViewProgressBar.setVisibility(View.INVISIBLE);
					}
				}
			}else{//this bitmap was not cached so request it from the server
				if(CommonFunctions.checkConnectivity(this)){
					imageObjectsHolder.progressBar = fishImageViewProgressBar;
					//force download
					this.imageDownloader.getBitmap(bitmapName, this.fishImageView);
					//turn on progressbar
					this.fishImageViewProgressBar.setVisibility(View.VISIBLE);
				}else{
					this.fishImageView.setImageResource(R.drawable.species_noimage);
					this.fishImageViewProgressBar.setVisibility(View.INVISIBLE);
				}

			}
		}else{//no bitmap name, so just display default image
			this.fishImageView.setImageResource(R.drawable.species_noimage);
			this.fishImageViewProgressBar.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Returns true when IOUtils reports a connection. When display is true, an offline result also
	 * replaces any open alert with the no-connection message.
	 */
	private boolean checkForValidConnection(boolean display){

		if(!IOUtils.checkConnectivity(this)){
			if(display){
				this.displayNoConnectionAlert();
			}
			return false;
		}

		return true;
	}

	private void displayNoConnectionAlert(){
		// Closes any earlier alert first, so its field is not overwritten while that fragment is
		// still shown.
		this.dismissAlertFloatingFragment();
		this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.detailMainRelativeLayout,
				50,
				this.getResources().getString(R.string.sorry),
				this.getResources().getString(R.string.you_need_a_valid_internet_connection),
				this,
				TAG);
	}

	@Override
	public void onBackPressed() {
		// Back first closes any open overlay; the activity handles back normally only when nothing
		// was closed.
		if(!this.dismissAllFragments()){
			super.onBackPressed();
		}

	}

	/**
	 * The three dismiss calls run one after another without short-circuiting, so every open
	 * overlay is removed in one pass; the result is true if at least one was.
	 */
	private boolean dismissAllFragments(){
		boolean didDismiss = false;
		if(this.dismissAlertFloatingFragment()){
			didDismiss = true;
		}
		if(this.dismissLoginFloatingFragment()){
			didDismiss = true;
		}
		if(this.dismissNotLoggedInAlertFloatingFragment()){
			didDismiss = true;
		}
		return didDismiss;
	}

	private boolean dismissAlertFloatingFragment(){
		if(this.alertFloatingFragment != null){
			this.alertFloatingFragment.removeFragment();
			this.alertFloatingFragment = null;
			return true;
		}else{
			return false;
		}
	}

	private boolean dismissLoginFloatingFragment(){
		if(this.loginFloatingFragment != null){
			this.loginFloatingFragment.removeFragment();
			this.loginFloatingFragment = null;
			return true;
		}else{
			return false;
		}
	}

	private boolean dismissNotLoggedInAlertFloatingFragment(){
		if(this.notLoggedInAlertFloatingFragment != null){
			this.notLoggedInAlertFloatingFragment.removeFragment();
			this.notLoggedInAlertFloatingFragment = null;
			return true;
		}else{
			return false;
		}
	}

	//OVERIDDEN BROADCASTACTIVITY METHODS-------------

	@Override
	public void performBroadcastAction(Context context, Intent intent, String broadcastAction){
		Log.d(TAG, "broadcastAction="+broadcastAction);
		Log.d(TAG, "intent="+intent);
		// A bad session clears every overlay, shows the session warning and hides the busy
		// indicator, since no details will arrive.
		if(broadcastAction.equals("Undefined SessionID") || broadcastAction.equals("Invalid SessionID")){
			this.dismissAllFragments();
			this.alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this,R.id.detailMainRelativeLayout,TAG);
			this.busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
		}else if (broadcastAction.equals("ERROR_WITH_STRING")){

			// Only errors tagged with this screen's service name raise an alert, but the busy
			// indicator is hidden for any error entity.
			if(intent.getStringExtra("ERROR_ENTITY").equals("GetSpeciesDetailsIntenceService")){
				this.dismissAllFragments();
				this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.detailMainRelativeLayout, 50,
						this.getResources().getString(R.string.sorry),
						context.getString(R.string.an_error_occurred_while_trying_to_get_species_details), this, TAG);
			}
			this.busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
		}else if(broadcastAction.equals("ERROR_NO_STRING")){

			if(intent.getStringExtra("ERROR_ENTITY").equals("GetSpeciesDetailsIntenceService")){
				this.dismissAllFragments();
				this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.detailMainRelativeLayout, 50,
						this.getResources().getString(R.string.sorry),
						context.getString(R.string.an_error_occurred_while_trying_to_get_species_details), this, TAG);
			}
			this.busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
		}else if(broadcastAction.equals("LOGIN_FLOATING_FRAGMENT")){
			//result from the login floating fragment

			String callingEntity = intent.getStringExtra("CALLING_ENTITY");
			// Matches the calling-entity string given to DialogUtils.LoginFragment below, so
			// results from other login overlays are ignored.
			if(callingEntity.equals(this.TAG + "_LOGIN_FLOATING_FRAGMENT")){
				String result = intent.getStringExtra("RESULT");
				//check Result message
				if(result.equals("SUCCESS") || result.equals("DISMISS_LOGIN_FLOATING_FRAGMENT")){
					Log.d(TAG, "here");
					this.dismissLoginFloatingFragment();
				}

			}

		}else if(broadcastAction.equals("ALERT_FRAGMENT_RESULT")){
			//either a prompt asking the user to log in or an error alert message

			String callingEntity = intent.getStringExtra("CALLING_ENTITY");
			if(callingEntity.equals("DISPLAY_LOGIN_FRAGMENT")){
				String result = intent.getStringExtra("RESULT");
				//check Result message
				if(result.equals("YES")){
					// YES opens the login overlay only when online; when offline,
					// checkForValidConnection shows the no-connection alert instead.
					if(this.checkForValidConnection(true)){
						this.dismissAllFragments();
						this.loginFloatingFragment = DialogUtils.LoginFragment(R.id.detailMainRelativeLayout, 50, this, this.TAG+"_LOGIN_FLOATING_FRAGMENT");
					}
				}else if(result.equals("NO") || result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
					this.dismissAllFragments();
				}

			}else if(callingEntity.equals(this.TAG)){
				// Results from alerts opened with TAG as their entity, such as the OK alerts on
				// this screen, land here; either answer just closes the alert.
				String result = intent.getStringExtra("RESULT");
				//check Result message
				if(result.equals("OK")){
					//dismiss the error
					this.dismissAlertFloatingFragment();
				}else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
					this.dismissAlertFloatingFragment();
				}
			}
		}else if(broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")){
			// A new notification replaces any open overlay with an alert that shows the "message"
			// extra.
			this.dismissAllFragments();
			this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.detailMainRelativeLayout, 50,
					this.getResources().getString(R.string.new_notification),
					intent.getExtras().getString("message"),
					this,
					this.TAG);
		}else if(broadcastAction.equals("DID_FINISH_GET_SPECIES_DETAILS")){

			// The service leaves its result in the shared AppInstanceData.speciesDetailData. A
			// null there is treated as a failed fetch, and the flag stays false so the next resume
			// tries again.
			this.busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
			if(AppInstanceData.speciesDetailData != null){
				this.speciesDetailData = AppInstanceData.speciesDetailData;
				this.updateUI(this.speciesDetailData);
				this.didSuccesfullyGetDataFromServer = true;
			}else{//something went wrong
				this.dismissAllFragments();
				this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.detailMainRelativeLayout, 50,
						this.getResources().getString(R.string.sorry),
						context.getString(R.string.an_error_occurred_while_trying_to_get_species_details), this, TAG);
			}
		}
	}

}
