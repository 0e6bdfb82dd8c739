/*
 * Shows a popup card for one map pin or one catch held in pinCatchInfo, and sends the user's taps
 * on to other screens or to in-app broadcasts. The host assigns pinCatchInfo before the fragment
 * resumes. onResume then lets the image fetcher work, registers a broadcast receiver and calls
 * updatePinCatchParameters, which fills the labels and sets hasCatchData, catchData or
 * pinInfoModel for the click handlers to read later. A catch is preferred over a pin when
 * pinCatchInfo holds both. Dismissal and deletion are only requested here, through package-local
 * broadcasts whose broadcastAction is PIN_CATCH_FRAGMENT, while answers from alerts come back
 * through the receiver and are matched by CALLING_ENTITY in performBroadcastAction.
 */
package com.velnevel.fishhunter.fragments;

import com.velnevel.fishhunter.utils.Constants;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velnevel.fishhunter.AccountActivity;
import com.velnevel.fishhunter.CatchDetailsV2Activity;
import com.velnevel.fishhunter.PictureActivity;
import com.velnevel.fishhunter.PinDetailsV2Activity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.UserProfileActivity;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.PinCatchInfo;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.bumptech.glide.Glide;

import java.util.Locale;

public class PinCatchFragmentV2 extends Fragment {


	/**
	 * Serves as both the log tag and the calling entity handed to DialogUtils.okFloatingFragment;
	 * performBroadcastAction compares CALLING_ENTITY against TAG and against TAG plus a suffix, so
	 * changing it changes which alert results this fragment reacts to.
	 */
	private static String TAG = "PinCatchFragment";

	/**
	 * Directory name passed to SonarImageCacheParams for the thumbnail cache used by
	 * mImageFetcher.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";
	/**
	 * Created in createControlReferences and loads profile images into userIconImageView; onResume
	 * and onPause switch its work on and off, and onDestroy closes its cache.
	 */
	private SonarImageFetcher mImageFetcher;
	/**
	 * Fill-parent params for the user icon that is built in code; they must exist before
	 * createControlReferences runs.
	 */
	private LinearLayout.LayoutParams mImageViewLayoutParams;
	private int mImageThumbSize;

	private RelativeLayout pinCatchContentRelativeLayout;
	private RelativeLayout pinCatchImageContentRelativeLayout;
	private ImageView userIconImageView;
	private TextView userScreenNameTextView;
	private TextView pinCatchTypeOrSpeciesTextView;
	private TextView pinCatchLocationNameTextView;
	private TextView pinCatchDateTextView;
	private TextView pinCatchFragmentNumberOfCommentsTextView;
	private TextView pinCatchFragmentNumberOfLikesTextView;

	private RelativeLayout pinCatchUserNameRelativeLayout;
	private RelativeLayout pinCatchFragmentCommentsRelativeLayout;

	BroadcastReceiver mReceiver;

	/**
	 * Tells the click handlers and checkIfMe whether to read catchData (true) or pinInfoModel
	 * (false); updatePinCatchParameters sets it.
	 */
	private boolean hasCatchData;
	private boolean isForMe;

	/**
	 * Public so the host can assign it before onResume; when its catchData is non-null it wins
	 * over its pininfoModel.
	 */
	public PinCatchInfo pinCatchInfo;
	private PinInfoModel pinInfoModel;
	private CatchData catchData;

	private ImageView pinCatchTypeImageView;

	private RelativeLayout closeButton;
	private RelativeLayout detailsButton;

	private LinearLayout dismissPinCatchFragmentLinearLayout;

	/**
	 * Base URL prefix; updatePinCatchParameters appends the huge-thumbnail image name to it to
	 * build the profile image address.
	 */
	private String directoryUrl;
	
	/**
	 * Holds at most one alert: every place that shows an alert dismisses the previous one first.
	 */
	private AlertFloatingFragment alertFloatingFragment;

	/**
	 * Set when removeFragment runs while no activity is attached, so that onAttach can carry out
	 * the removal later.
	 */
	private boolean delayRemoveFragment;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// itself.
		final View rootView = inflater.inflate(R.layout.fragment_pin_catch_v2, container, false);

		directoryUrl = Constants.IMAGES_URL;
		mImageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		// Runs after mImageViewLayoutParams is assigned, because the user icon it creates takes
		// those params.
		createControlReferences(rootView);

		return rootView;
	}

	private void createControlReferences( View rootView ) {

		dismissPinCatchFragmentLinearLayout = (LinearLayout)rootView.findViewById( R.id.dismissPinCatchFragmentLinearLayout );
		// Tapping the dismiss area only asks the host, by broadcast, to close the card.
		dismissPinCatchFragmentLinearLayout.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				didPressDismissPinCatch();
			}
		} );

		pinCatchContentRelativeLayout = (RelativeLayout)rootView.findViewById( R.id.pinCatchContentRelativeLayout );
		// Giving the view a listener makes it clickable, so taps on the card content are consumed
		// here and do not fall through to a parent.
		pinCatchContentRelativeLayout.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Swallows clicks on the content area
			}
		} );

		pinCatchImageContentRelativeLayout = (RelativeLayout)rootView.findViewById( R.id.pinCatchImageContentRelativeLayout );
		// The icon is created in code and starts with a round placeholder loaded by Glide;
		// updatePinCatchParameters later replaces it through mImageFetcher if the owner has a
		// profile image.
		userIconImageView = new ImageView( getContext() );
		userIconImageView.setScaleType( ImageView.ScaleType.FIT_XY );
		userIconImageView.setLayoutParams(mImageViewLayoutParams);
		pinCatchImageContentRelativeLayout.addView( userIconImageView );
		Glide.with( this )
				.load( R.drawable.fishhunter_round_blue )
				.into( userIconImageView );

		// Opens the owner's full profile picture, passing isPin false for a catch and true for a
		// pin; nothing happens when the image name is null or empty. The catch branch relies on
		// catchData, which is assigned whenever hasCatchData is true.
		userIconImageView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if( hasCatchData ) {
					if( CommonFunctions.checkForNonEmptyAndNonNullString( catchData.getUserInfo().getUserProfileImage() ) ) {
						showPictureActivityForImageName( catchData.getUserInfo().getUserProfileImage(), catchData.getUserInfo().getUserScreenName(), catchData.getUserInfo().getUseridx(), false );
					}
				}
				else {
					if( pinInfoModel != null && CommonFunctions.checkForNonEmptyAndNonNullString( pinInfoModel.getUserInfo().getUserProfileImage() ) ) {
						showPictureActivityForImageName( pinInfoModel.getUserInfo().getUserProfileImage(), pinInfoModel.getUserInfo().getUserScreenName(),  pinInfoModel.getUserInfo().getUseridx(), true );
					}
				}
			}
		} );

		pinCatchUserNameRelativeLayout = (RelativeLayout)rootView.findViewById( R.id.pinCatchUserNameRelativeLayout);
		// Opens the owner's account or public profile through launchAccountScreen, reading the
		// same source that hasCatchData selects.
		pinCatchUserNameRelativeLayout.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if( hasCatchData ) {
					if( catchData.getUserInfo() != null ) {
						launchAccountScreen( catchData.getUserInfo() );
					}
				}
				else {
					if( pinInfoModel.getUserInfo() != null ) {
						launchAccountScreen( pinInfoModel.getUserInfo() );
					}
				}

			}
		} );

		userScreenNameTextView = (TextView)rootView.findViewById( R.id.userScreenNameTextView);
		pinCatchTypeImageView = (ImageView)rootView.findViewById( R.id.pinCatchTypeImageView );
		pinCatchTypeOrSpeciesTextView = (TextView)rootView.findViewById( R.id.pinCatchTypeOrSpeciesTextView );
		pinCatchLocationNameTextView = (TextView)rootView.findViewById( R.id.pinCatchLocationNameTextView );
		pinCatchDateTextView = (TextView)rootView.findViewById( R.id.pinCatchDateTextView );
		pinCatchFragmentNumberOfCommentsTextView = (TextView)rootView.findViewById( R.id.pinCatchFragmentNumberOfCommentsTextView );
		pinCatchFragmentNumberOfLikesTextView = (TextView)rootView.findViewById( R.id.pinCatchFragmentNumberOfLikesTextView );
		pinCatchFragmentCommentsRelativeLayout = (RelativeLayout)rootView.findViewById( R.id.pinCatchFragmentCommentsRelativeLayout );

		closeButton = (RelativeLayout)rootView.findViewById( R.id.pinCatchCloseButtonRelativeLayout );
		detailsButton = (RelativeLayout)rootView.findViewById( R.id.pinCatchViewButtonRelativeLayout );
		detailsButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				didPressDetailsButton();

			}
		} );

		closeButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				didPressDismissPinCatch();
			}
		} );

		// Thumbnail size in pixels from a dimension resource, used as the fetcher's target image
		// size.
		mImageThumbSize = getResources().getDimensionPixelSize( R.dimen.image_smallthumbnail_size);

		final SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams( getActivity(), IMAGE_CACHE_DIR );
		// Memory cache fraction of 0.25 for the thumbnail cache named by IMAGE_CACHE_DIR.
		cacheParams.setMemCacheSizePercent( 0.25f );

		mImageFetcher = new SonarImageFetcher( getActivity(), mImageThumbSize );
		mImageFetcher.setLoadingImage( null );
		// The cache is registered through the activity's support fragment manager, so this needs
		// the fragment to be attached.
		mImageFetcher.addImageCache( getActivity().getSupportFragmentManager(), cacheParams );

	}


	private void didPressDismissPinCatch() {

		// setPackage limits delivery to this app; the listener that reads
		// DISMISS_PIN_CATCH_FRAGMENT does the actual closing, not this fragment.
		Intent messageIntent = new Intent( "com.velnevel.fishhunter.broadcast" );
		messageIntent.putExtra( "broadcastAction", "PIN_CATCH_FRAGMENT" );
		messageIntent.putExtra( "DISMISS_PIN_CATCH_FRAGMENT", "TRUE" );
		messageIntent.setPackage( getActivity().getPackageName() );
		getActivity().sendBroadcast( messageIntent );

	}

	/**
	 * Opens details for the catch if there is one, otherwise for the pin. It reads the catchData
	 * and pinInfoModel fields, which updatePinCatchParameters assigns on resume, so it assumes
	 * that method has already run.
	 */
	private void didPressDetailsButton() {

		if( pinCatchInfo != null && pinCatchInfo.catchData != null ) {
			Intent detailsIntent = new Intent( getActivity(), CatchDetailsV2Activity.class );

			// For the user's own catch only the local key is sent; another user's catch is sent as
			// the whole serialized object.
			if( catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx() ) {
				detailsIntent.putExtra( "PK_MY_CATCHES", catchData.getPkMyCatches() );

				// A key that is not positive cannot identify a local record, so an error alert is
				// shown and no activity starts, even though the extra was already added.
				if( catchData.getPkMyCatches() <= 0 ) {
					dismissAlertFloatingFragment();
					alertFloatingFragment = DialogUtils.okFloatingFragment(
							R.id.pinCatchMainRelativeLayout,
							50,
							getResources().getString(R.string.sorry),
							getResources().getString(R.string.an_error_occurred_while_trying_to_get_details_for_this_catch),
							getActivity(),
							TAG
					);
					return;
				}
			}
			else {
				detailsIntent.putExtra( "CATCH_DATA_SERIALIZED", catchData );
			}

			detailsIntent.putExtra( "LAT_LNG_PARCELED", catchData.getCatchLocation() );
			// This is started on the activity, so the result for request code
			// CATCH_DETAILS_REQUEST_CODE is delivered to the activity, not to this fragment's
			// onActivityResult.
			getActivity().startActivityForResult( detailsIntent, Constants.CATCH_DETAILS_REQUEST_CODE );
		}
		else if( pinInfoModel != null ) {
			// For the user's own pin the details screen needs a positive PK_MY_PINS and a known
			// fkPin. Example: pkMyPins 12 with an empty fkPin and a database lookup returning 345
			// stores "345" on the model and sends 12; a lookup returning 0 shows the
			// not-yet-synced alert.
			Intent detailsIntent = new Intent( getActivity(), PinDetailsV2Activity.class );

			if( pinInfoModel.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx() ) {
				if( pinInfoModel.getPkMyPins() <= 0 ) {
					dismissAlertFloatingFragment();
					alertFloatingFragment = DialogUtils.okFloatingFragment(
							R.id.pinCatchMainRelativeLayout,
							50,
							getResources().getString(R.string.sorry),
							getResources().getString(R.string.an_error_occurred_while_trying_to_get_details_for_this_pin),
							getActivity(),
							TAG
					);
					return;
				}
				else {

					if( CommonFunctions.checkForNonEmptyAndNonNullString( pinInfoModel.getFkPin() ) ) {
						detailsIntent.putExtra( "PK_MY_PINS", pinInfoModel.getPkMyPins() );
					}
					else {
						int result = AppInstanceData.myFhDbHelper.getFkPinForPkMyPins( pinInfoModel.getPkMyPins() );
						if( result > 0 ) {
							// The found value is stored on the model, so a later tap skips the
							// database lookup.
							pinInfoModel.setFkPin( String.valueOf( result ) );
							detailsIntent.putExtra( "PK_MY_PINS", pinInfoModel.getPkMyPins() );
						}
						else {
							dismissAlertFloatingFragment();
							alertFloatingFragment = DialogUtils.okFloatingFragment(
									R.id.pinCatchMainRelativeLayout,
									50,
									getResources().getString(R.string.sorry),
									getResources().getString(R.string.this_pin_hasnt_been_synced_with_the_server_yet),
									getActivity(),
									TAG
							);
							return;
						}
					}
				}
			}
			else {
				// Another user's pin is sent whole, as with another user's catch.
				detailsIntent.putExtra( "PIN_INFO_MODEL_SERIALIZED", pinInfoModel );
			}

			// The location is attached in both the own-pin and the other-pin case.
			detailsIntent.putExtra( "LAT_LNG_PARCELED", pinInfoModel.getPinLocation() );
			// As with catches, request code PIN_DETAILS_REQUEST_CODE returns to the activity's
			// onActivityResult.
			getActivity().startActivityForResult( detailsIntent, Constants.PIN_DETAILS_REQUEST_CODE );
		}

	}

	/**
	 * Only a logged-in user viewing their own item gets AccountActivity; every other case,
	 * including a logged-out user, opens UserProfileActivity with the UserInfo as an extra and no
	 * transition animation.
	 */
	private void launchAccountScreen( UserInfo userInfo ) {

		if( AppInstanceData.myAppData.getIsUserLoggedIn() && AppInstanceData.myUserInfo.getUseridx() == userInfo.getUseridx() ) {
			Intent intent = new Intent( getActivity(), AccountActivity.class );
			startActivity( intent );
		}
		else {
			Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation( getActivity(), UserProfileActivity.class );
			intent.putExtra( "USER_INFO_OBJECT", userInfo );
			startActivity( intent );
		}

	}

	/**
	 * Creates a new receiver on each call and registers it on the activity. RECEIVER_NOT_EXPORTED
	 * accepts broadcasts from this app only, and onReceive skips intents that carry no
	 * broadcastAction.
	 */
	private void registerReceiver() {

		IntentFilter mStatusIntentFilter = new IntentFilter( "com.velnevel.fishhunter.broadcast" );
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				String broadcastAction = intent.getStringExtra( "broadcastAction" );
				if( broadcastAction != null ) {
					performBroadcastAction( context, intent, broadcastAction );
				}

			}
		};

		ContextCompat.registerReceiver( getActivity(), mReceiver, mStatusIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED );

	}

	/**
	 * Unregisters the receiver from the latest registerReceiver call; onResume and onPause keep
	 * the two calls paired.
	 */
	private void unregisterReceiver() {

		getActivity().unregisterReceiver( mReceiver );

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();

		// The fetcher is allowed to work again before updatePinCatchParameters asks it to load the
		// profile image.
		mImageFetcher.setExitTasksEarly( false );
		resetPinCatchFragment();
		// Registered before the card is filled, so alert results can be received while the card is
		// visible.
		registerReceiver();

		updatePinCatchParameters();

	}

	@Override
	public void onPause() {
		super.onPause();


		// Paired with the registration in onResume, so a paused fragment receives no broadcasts.
		unregisterReceiver();

		mImageFetcher.setPauseWork( false );
		// Tells the fetcher to drop pending work, then calls flushCache while the cache is still
		// open; closeCache waits until onDestroy.
		mImageFetcher.setExitTasksEarly( true );
		mImageFetcher.flushCache();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mImageFetcher.closeCache();

	}

	public void resetPinCatchFragment() {

	}

	/**
	 * Fills the card from pinCatchInfo, starting every label at "N/A", so when pinCatchInfo is
	 * null or holds neither item the card shows "N/A" throughout. It also sets hasCatchData and
	 * the catchData or pinInfoModel field that the click handlers use.
	 */
	public void updatePinCatchParameters() {

		String userName = "N/A";
		String typeOrSpecies = "N/A";
		String locationName = "N/A";
		String date = "N/A";

		if( pinCatchInfo != null && pinCatchInfo.catchData != null ) {
			hasCatchData = true;

			catchData = pinCatchInfo.catchData;

			// A catch's timestamp is a number and is cast to long; a pin's timestamp is a string
			// and is parsed instead.
			date = NewCommonFunctions.getDateStringFromTimestamp( (long)catchData.getCreationTimestamp() );
			pinCatchDateTextView.setText(date.toUpperCase( Locale.getDefault() ) );

			// An empty species name falls back to the localized unknown string, while other empty
			// fields fall back to "N/A".
			typeOrSpecies = CommonFunctions.checkForNonEmptyAndNonNullString( catchData.getSpeciesName() ) ? catchData.getSpeciesName() : getResources().getString( R.string.unknown );
			locationName = CommonFunctions.checkForNonEmptyAndNonNullString( catchData.getCatchLocationName() ) ? catchData.getCatchLocationName() : "N/A";
			userName = CommonFunctions.checkForNonEmptyAndNonNullString( catchData.getUserInfo().getUserScreenName() ) ? catchData.getUserInfo().getUserScreenName() : "N/A";

			// Without a profile image name the icon keeps the Glide placeholder.
			if( CommonFunctions.checkForNonEmptyAndNonNullString( catchData.getUserInfo().getUserProfileImage() ) ) {
				String userProfileImageUrlString = CommonFunctions.getHugeThumbImageName( catchData.getUserInfo().getUserProfileImage() );
				mImageFetcher.loadImage( directoryUrl + userProfileImageUrlString, userIconImageView);
			}

			// Catches show the comment count row; pins hide it and show only likes.
			pinCatchFragmentCommentsRelativeLayout.setVisibility( View.VISIBLE );
			pinCatchFragmentNumberOfLikesTextView.setText("" + catchData.getNumberOfLikes());
			pinCatchFragmentNumberOfCommentsTextView.setText( "" + catchData.getNumberOfComments() );

			Log.d( TAG,  "Num of Likes: " + catchData.getNumberOfLikes() );

			// The user's own catch gets the red marker.
			if( catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx() ) {
				isForMe = true;
				pinCatchTypeImageView.setImageResource( R.drawable.pin_red_catch );
			}
			else {
				isForMe = false;
				pinCatchTypeImageView.setImageResource( R.drawable.pin_catch );
			}
		}
		else if( pinCatchInfo != null && pinCatchInfo.pininfoModel != null ) {
			hasCatchData = false;

			pinInfoModel = pinCatchInfo.pininfoModel;

			// Long.parseLong throws NumberFormatException if the stored timestamp is not a decimal
			// number.
			date = NewCommonFunctions.getDateStringFromTimestamp( Long.parseLong( pinInfoModel.getCreationTimestamp() ) );
			locationName = CommonFunctions.checkForNonEmptyAndNonNullString( pinInfoModel.getPinLocationName() ) ? pinInfoModel.getPinLocationName() : "N/A";
			userName = CommonFunctions.checkForNonEmptyAndNonNullString( pinInfoModel.getUserInfo().getUserScreenName() ) ? pinInfoModel.getUserInfo().getUserScreenName() : "N/A";

			if( CommonFunctions.checkForNonEmptyAndNonNullString( pinInfoModel.getUserInfo().getUserProfileImage() ) ) {
				String userProfileImageUrlString = CommonFunctions.getHugeThumbImageName( pinInfoModel.getUserInfo().getUserProfileImage() );
				mImageFetcher.loadImage( directoryUrl + userProfileImageUrlString, userIconImageView);
			}

			pinCatchFragmentCommentsRelativeLayout.setVisibility( View.GONE );
			pinCatchFragmentNumberOfLikesTextView.setText("" + pinInfoModel.getNumberOfLikes());

			Log.d( TAG,  "Num of Likes PIN: " + pinInfoModel.getNumberOfLikes() );

			// Type codes 1 to 6 choose the marker, with red variants for the user's own pins; any
			// other code leaves the marker image unchanged.
			int type = pinInfoModel.getPinType();

				if( pinInfoModel.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx() ) {
					isForMe = true;
					switch( type ) {
						case 1: {
							pinCatchTypeImageView.setImageResource(R.drawable.pin_red_spot);
							break;
						}
						case 2: {
							pinCatchTypeImageView.setImageResource(R.drawable.pin_red_hazzard);
							break;
						}
						case 3: {
							pinCatchTypeImageView.setImageResource(R.drawable.pin_red_baitshop);
							break;
						}
						case 4: {
							pinCatchTypeImageView.setImageResource(R.drawable.pin_red_marina);
							break;
						}
						case 5: {
							pinCatchTypeImageView.setImageResource(R.drawable.pin_red_foodandbev);
							break;
						}
						case 6: {
							pinCatchTypeImageView.setImageResource(R.drawable.pin_red_other);
							break;
						}
					}
				}
				else {
					isForMe = false;
					switch( type ) {
						case 1: {
							pinCatchTypeImageView.setImageResource(R.drawable.pin_spot);
							break;
						}
						case 2: {
							pinCatchTypeImageView.setImageResource(R.drawable.pin_hazzard);
							break;
						}
						case 3: {
							pinCatchTypeImageView.setImageResource(R.drawable.pin_baitshop);
							break;
						}
						case 4: {
							pinCatchTypeImageView.setImageResource(R.drawable.pin_marina);
							break;
						}
						case 5: {
							pinCatchTypeImageView.setImageResource(R.drawable.pin_foodandbev);
							break;
						}
						case 6: {
							pinCatchTypeImageView.setImageResource(R.drawable.pin_other);
							break;
						}
					}
				}

				// Codes 1 to 7 choose the label, with 7 meaning a catch; for any other code
				// typeOrSpecies stays "N/A".
				switch( type ) {
					case 1: {
						typeOrSpecies = getResources().getString( R.string.fishing_spot );
						break;
					}
					case 2: {
						typeOrSpecies = getResources().getString( R.string.hazzard );
						break;
					}
					case 3: {
						typeOrSpecies = getResources().getString( R.string.bait_shop );
						break;
					}
					case 4: {
						typeOrSpecies = getResources().getString( R.string.marina_launch );
						break;
					}
					case 5: {
						typeOrSpecies = getResources().getString( R.string.food_and_beverage );
						break;
					}
					case 6: {
						typeOrSpecies = getResources().getString( R.string.other );
						break;
					}
					case 7: {
						typeOrSpecies = getResources().getString( R.string.text_catch );
						break;
					}
				}
		}

		// Only the user name is uppercased; the other labels are shown as computed.
		userScreenNameTextView.setText( userName.toUpperCase( Locale.getDefault() ) );
		pinCatchTypeOrSpeciesTextView.setText( typeOrSpecies );
		pinCatchDateTextView.setText( date );
		pinCatchLocationNameTextView.setText(locationName );
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);


	}





	/**
	 * Reads catchData or pinInfoModel, so it should only be called after updatePinCatchParameters
	 * has run.
	 */
	public boolean checkIfMe() {

		if( hasCatchData ) {
			return catchData.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx();
		}
		else {
			return pinInfoModel.getUserInfo().getUseridx() == AppInstanceData.myUserInfo.getUseridx();
		}

	}
	
	/**
	 * Handles alert results whose CALLING_ENTITY is TAG or TAG plus _DELETE_PIN_ALERT,
	 * _DELETE_CATCH_ALERT or _PIN_IT. YES on a delete alert broadcasts the deletion; NO, OK or
	 * DISMISS_ALERT_FLOATING_FRAGMENT close the alert. A matching entity is expected to come with
	 * a RESULT extra. Other actions are ignored.
	 */
	public void performBroadcastAction( Context context, Intent intent, String broadcastAction ) {
		
		if( broadcastAction.equals( "ALERT_FRAGMENT_RESULT" ) && intent.hasExtra( "CALLING_ENTITY" ) ) {
			if ( intent.getStringExtra( "CALLING_ENTITY" ).equals( TAG + "_DELETE_PIN_ALERT" ) ) {

				String result = intent.getStringExtra( "RESULT" );
				if ( result.equals( "YES" ) ) {
					deleteThisPin();
				} else if ( result.equals( "NO" ) ) {
					dismissAlertFloatingFragment();
				} else if ( result.equals( "DISMISS_ALERT_FLOATING_FRAGMENT" ) ) {
					dismissAlertFloatingFragment();
				}
			}
			else if ( intent.getStringExtra( "CALLING_ENTITY" ).equals( TAG ) ) {

				String result = intent.getStringExtra( "RESULT" );
				if( result.equals( "OK" ) ) {
					dismissAlertFloatingFragment();
				}
				else if ( result.equals( "DISMISS_ALERT_FLOATING_FRAGMENT" ) ) {
					dismissAlertFloatingFragment();
				}

			}
			else if ( intent.getStringExtra( "CALLING_ENTITY" ).equals( TAG + "_DELETE_CATCH_ALERT" ) ) {

				String result = intent.getStringExtra( "RESULT" );
				if ( result.equals( "YES" ) ) {
					deleteThisCatch( pinCatchInfo.catchData.getPkMyCatches() );
				} else if ( result.equals( "NO" ) ) {
					dismissAlertFloatingFragment();
				} else if ( result.equals( "DISMISS_ALERT_FLOATING_FRAGMENT" ) ) {
					dismissAlertFloatingFragment();
				}
			}
			else if ( intent.getStringExtra( "CALLING_ENTITY" ).equals( TAG + "_PIN_IT" ) ) {

				String result = intent.getStringExtra( "RESULT" );
				if ( result.equals( "YES" ) ) {
					dismissAlertFloatingFragment();
				} else if ( result.equals( "NO" ) || result.equals( "DISMISS_ALERT_FLOATING_FRAGMENT" ) ) {
					dismissAlertFloatingFragment();
				}
			}
		}

	}


	/**
	 * Opens PictureActivity with the user index as a string. pininfoModel is checked first, so
	 * IMAGE_MODE is 2 for a pin, and also when both items are present, and 1 for a catch alone. A
	 * cached image opens without a connectivity check; otherwise a connection is required and an
	 * alert is shown if there is none.
	 */
	private void showPictureActivityForImageName( String imageName, String imageNotes, int userIdx, boolean isPin ) {

		if( CommonFunctions.checkForNonEmptyAndNonNullString( imageName ) ) {
			Intent pictureIntent = CommonFunctions.getIntentWithNoTransitionAnimation( getActivity(), PictureActivity.class );
			pictureIntent.putExtra( "IMAGE_NAME", imageName );
			pictureIntent.putExtra( "USER_IDX", String.valueOf( userIdx ) );

			if( pinCatchInfo.pininfoModel != null ) {
				pictureIntent.putExtra( "IMAGE_MODE", 2 );
			}
			else if ( pinCatchInfo.catchData != null ) {
				pictureIntent.putExtra( "IMAGE_MODE", 1 );
			}

			if( CommonFunctions.checkForNonEmptyAndNonNullString( imageNotes ) ) {
				pictureIntent.putExtra( "IMAGE_NOTES", imageNotes );
			}

			if( CommonFunctions.checkForFileInCache( imageName, CommonFunctions.getCacheDir( getActivity() ) ) ) {
				getActivity().startActivity( pictureIntent );
			}
			else {
				if ( checkForValidConnection( true ) ) {

					getActivity().startActivity( pictureIntent );

				}
			}
		}

	}

	private boolean checkForValidConnection( boolean displayAlert ) {

		/**
		 * Checks for a valid connection.
		 * Shows an alert if there is none and displayAlert is set.
		 */
		if(  IOUtils.checkConnectivity( getActivity() ) ) {

			return true;

		} else {

			if( displayAlert ) {
				displayNoConnectionAlert();
			}

		}

		return false;

	}

	/**
	 * Uses TAG as the calling entity, so the OK or dismiss result is handled by the TAG branch of
	 * performBroadcastAction.
	 */
	private void displayNoConnectionAlert() {

		dismissAlertFloatingFragment();
		alertFloatingFragment = DialogUtils.okFloatingFragment(
				R.id.pinCatchMainRelativeLayout,
				50,
				getResources().getString(R.string.sorry),
				getResources().getString(R.string.you_need_a_valid_internet_connection),
				getActivity(),
				TAG
		);

	}
	
	/**
	 * Clearing the field makes a second call do nothing.
	 */
	private void dismissAlertFloatingFragment() {

		if( alertFloatingFragment != null ) {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}

	}

	/**
	 * When detached there is no fragment manager to use, so the removal is deferred through
	 * delayRemoveFragment until onAttach.
	 */
	public void removeFragment() {

		dismissAlertFloatingFragment();

		if( getActivity() != null ) {
			FragmentManager fragmentManger = getActivity().getSupportFragmentManager();
			fragmentManger.beginTransaction().remove( this ).commit();
		}
		else {
			delayRemoveFragment = true;
		}

	}

	/**
	 * Carries out a removal that was deferred while detached; the flag is cleared first so it runs
	 * once.
	 */
	@Override
	public void onAttach(Context context) {

		super.onAttach( context );

		if( delayRemoveFragment ) {

			delayRemoveFragment = false;
			FragmentActivity activity = this.getActivity();
			if( activity != null ) {
				FragmentManager fragmentManger =activity.getSupportFragmentManager();
				if( fragmentManger != null ) {
					fragmentManger.beginTransaction().remove( this ).commit();
				}
			}
		}

	}

	/**
	 * Only broadcasts the request together with the catch's local key; the listener performs the
	 * deletion.
	 */
	private void deleteThisCatch( int pkMyCatches ) {

		Intent messageIntent = new Intent( "com.velnevel.fishhunter.broadcast" );
		messageIntent.putExtra( "broadcastAction", "PIN_CATCH_FRAGMENT" );
		messageIntent.putExtra( "DELETE_CATCH", "TRUE" );
		messageIntent.putExtra( "PK_MY_CATCHES", pkMyCatches );
		messageIntent.setPackage( getActivity().getPackageName() );
		getActivity().sendBroadcast( messageIntent );

	}
	
	/**
	 * Carries no pin key, so the listener has to know which pin the card is showing.
	 */
	private void deleteThisPin() {

		Intent messageIntent = new Intent( "com.velnevel.fishhunter.broadcast" );
		messageIntent.putExtra( "broadcastAction", "PIN_CATCH_FRAGMENT" );
		messageIntent.putExtra( "DELETE_PIN", "TRUE" );
		messageIntent.setPackage( getActivity().getPackageName() );
		getActivity().sendBroadcast( messageIntent );

	}
}
