/*
 * Shows one catch on a single screen: a species and date header, up to four photos in a thumb
 * gallery, bait, weight and length in metric or imperial units, notes, a satellite preview map and
 * a comments list. The catch arrives as a serialized extra, or in owner mode is loaded from the
 * local database by its key, and onResume may then ask an intent service for fresh data. Service
 * results come back as broadcasts on "com.velnevel.fishhunter.broadcast", which
 * performBroadcastAction merges from AppInstanceData.catchData into mCatchData before redrawing
 * through updateScreenValues. Likes and copied pins are written to the local database and queued
 * for upload, while comments and follow requests go through intent services. Child screens return
 * through onActivityResult, which only sets flags that the following onResume acts on; the
 * receiver lives only between onResume and onPause.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import static com.velnevel.fishhunter.utils.CommonFunctions.checkForFileInCache;
import static com.velnevel.fishhunter.utils.CommonFunctions.checkForNonEmptyAndNonNullString;
import static com.velnevel.fishhunter.utils.CommonFunctions.getIntentWithNoTransitionAnimation;
import static com.velnevel.fishhunter.utils.DialogUtils.okFloatingFragment;
import static com.velnevel.fishhunter.utils.NewCommonFunctions.convertMetersToFeet;
import static com.velnevel.fishhunter.utils.NewCommonFunctions.convertKilogramsToPounds;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.customViews.CatchDetailsScrollView;
import com.velnevel.fishhunter.customViews.ThumbGalleryLayout;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.data.CommentData;
import com.velnevel.fishhunter.data.LikeData;
import com.velnevel.fishhunter.data.PinCatchInfo;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.data.UserInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.fragments.CatchDetailsOptionsFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Locale;

public class CatchDetailsV2Activity extends FragmentActivity {
	/**
	 * Also sent as the calling entity of every alert this screen opens; ALERT_FRAGMENT_RESULT
	 * broadcasts are accepted only when their CALLING_ENTITY equals this value, so renaming the
	 * class changes which alert results are handled.
	 */
	private final String TAG = getClass().getSimpleName();
	private RelativeLayout catchDetailsFragmentMapRelativeLayout, catchDetailsFragmentUserImageViewRelativeLayout, 
	catchDetailsFragmentUserNameRelativeLayout,
	catchDetailsFragmentLikeButtonRelativeLayout, catchDetailsFragmentCommentsListRelativeLayout,
	catchDetailsFragmentAddCommenRelativeLayout,
	optionsArrowButtonRelativeLayout,
	backButtonRelativeLayout;
	private LinearLayout catchDetailsFragmentNotesSectionLinearLayout;
    private RelativeLayout catchDetailsFragmentFollowButtonRelativeLayout;
    private TextView catchDetailsFragmentFollowButtonTextView;

	private TextView catchDetailsFragmentUserNameTextView,
	catchDetailsFragmentUserLocationTextView,
	catchDetailsFragmentNumberOfCommentsTextView,
	catchDetailsFragmentNumberOfLikesTextView, catchDetailsFragmentBaitTextView,
	catchDetailsFragmentLengthTextView,catchDetailsFragmentWeightTextView,
	catchDetailsCatchNotesTextView, subTitleTextView,titleTextView;
	private ListView catchDetailsFragmentCommentsListView;

	/**
	 * Stays null until getMapAsync delivers the map; initializeMap only does its setup while this
	 * is null.
	 */
	private GoogleMap mMap;
	/**
	 * Starts at 2 but is replaced by getZoomLevel once the map is ready, and the same value is
	 * passed to the full map screen.
	 */
	private float zoomLevel = 2;

	private BroadcastReceiver mReceiver;
	private RelativeLayout catchDetailsFragmentCatchPhotoRelativeLayout1, catchDetailsFragmentCatchPhotoRelativeLayout2,
	catchDetailsFragmentCatchPhotoRelativeLayout3, catchDetailsFragmentCatchPhotoRelativeLayout4;
	private CatchDetailsScrollView catchDetailsFragmentScrollView;
	private SonarRecyclingImageView catchPhotoImageView1, catchPhotoImageView2, catchPhotoImageView3, catchPhotoImageView4;
	/**
	 * Comes from the LAT_LNG_PARCELED extra or, in owner mode, from the stored catch. When it is
	 * null or equal to (0,0), the preview map is hidden.
	 */
	private LatLng currentPosition;
	private boolean debugLog;
	/**
	 * Reused by both map listeners; each tap builds a fresh intent into it before starting the
	 * full map screen.
	 */
	private Intent mIntent;
	private CatchData mCatchData;
	/**
	 * Written by CommentsAdapter.getView on every row bind, so it only ever holds the holder of
	 * the row being bound at that moment.
	 */
	private ViewHolder holder;
	private ImageView userIconImageView, userCommentsImageView, backButtonImageView, optionsArrowImageView;

	private String commentString;
	private ProgressBar busyIndicatorProgressBar;
	/**
	 * Static, so it is shared by every instance and outlives this one. It is set when the catch
	 * fetch or comment upload service starts, cleared by their finishing broadcasts and by
	 * onPause, and reset in onCreate. While true, the fetch, comment upload and follow paths
	 * return without doing anything.
	 */
	public static boolean isBusyGettingDataFromServer;
	/**
	 * While true, onResume does not start a catch refresh. It is set when a comment upload starts
	 * and cleared by DID_FINISH_UPLOADING_COMMENT.
	 */
	private boolean isBusyGettingDataFromCommentUpload;
	/**
	 * Shorter and longer screen sides in pixels, set once after the first layout pass. Until then
	 * both are 0, so any earlier setCommentsListViewLayout call sizes the gallery and list to 0.
	 */
	private int viewWidth, viewHeight;
	
	private LinearLayout.LayoutParams mImageViewLayoutParams;
	private String directoryUrl;
	/**
	 * Set when DID_FINISH_GETTING_CATCH_BY_IDX arrives; from then on onResume no longer asks the
	 * server again for this catch.
	 */
	private boolean didGetDataFromServer;
	private CommentsAdapter commentsAdapter;
	
	/**
	 * Static user idx of the catch owner, reset to 0 in onCreate and set from the catch in
	 * updateScreenValues and when a follow request is sent.
	 */
	public static int catcherIdx;
	
	/**
	 * True only when the screen was opened with PK_MY_CATCHES; it is handed to the options
	 * fragment when that fragment is first created, so later changes have no effect on it.
	 */
	boolean showEditRow;
	private boolean isMine;
	/**
	 * Local database key of the catch in owner mode, 0 otherwise; onResume loads the catch by this
	 * key only when it is positive and no catch data was passed in.
	 */
	private int pkMyCatchesPin;
	private AlertFloatingFragment alertFloatingFragment;
	/**
	 * isObjectdeleted stays true once the server reports the catch deleted and blocks comments,
	 * copies, follows and likes. doNotUpdateOnResume skips exactly one onResume.
	 * mustDeleteThisCatch and catchWasUpdated come from the editor result and make the next
	 * onResume finish the screen.
	 */
	private boolean isObjectdeleted, doNotUpdateOnResume, mustDeleteThisCatch, catchWasUpdated;
	private ThumbGalleryLayout imageViewThumbGalleryLayout;

    /**
     * Holds "FOLLOW" or "UNFOLLOW" for the last sent follow request, only to pick the error text;
     * any value other than "FOLLOW", including the empty start value, selects the unfollow error.
     */
    private String savedFollowTypeRequest="";
	private CatchDetailsOptionsFragment catchDetailsOptionsFragment;
	/**
	 * Draft text handed back by the keyboard screen when the user left without sending; it is
	 * offered again on the next add-comment press.
	 */
	private String savedUnfinishedComment;
	
	/**
	 * Subdirectory name given to SonarImageCache for this screen's image cache.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";
	private SonarImageFetcher mImageFetcher;
	/**
	 * Pixel size read from the dimension resource passed to setupImageManager; the fetcher is
	 * created with it.
	 */
	private int mImageThumbSize;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_catch_details_v2);
		// One params object shared by every image view this screen creates, including the user
		// icon, the four photo views and each comment avatar, so each fills its container.
		mImageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Every image name loaded here is appended directly to this base URL.
		directoryUrl = Constants.IMAGES_URL;
		setupImageManager(R.dimen.image_hugethumbnail_size);
		
		pkMyCatchesPin = 0;
		// Both statics keep their values across instances, so they are reset for each new screen.
		catcherIdx=0;
		isBusyGettingDataFromServer = false;
		debugLog = true;

		decodeExtras();
		// Must run before the layout listener below, because it is what finds
		// imageViewThumbGalleryLayout; the listener is attached to that view.
		createControlReferences();

		/*
		 * Wait for the first layout pass before sizing the gallery and the comments list
		 */
		final ThumbGalleryLayout rl = imageViewThumbGalleryLayout;

		// The listener removes itself on its first call, so sizing runs once; later orientation
		// changes keep the first measured sides and only re-pick which side to use in
		// setCommentsListViewLayout.
		rl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override 
			public void onGlobalLayout() {
				NewCommonFunctions.removeGlobalLayoutListener(rl,this);

				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int width = displaymetrics.widthPixels;
				int height = displaymetrics.heightPixels;

				// Stores the sides as if in portrait whatever the current orientation: a 1920 by
				// 1080 landscape display gives viewWidth 1080 and viewHeight 1920, the same as in
				// portrait.
				if(width > height){
					viewWidth = height;
					viewHeight = width;
				}else{
					viewWidth = width;
					viewHeight = height;
				}
				// Applies the measured sizes now, since any earlier redraw ran while both sides
				// were still 0.
				setCommentsListViewLayout();
			}
		});
	}

	private void setupImageManager(int imageSizeDimenId)
	{
		// Converts the dimension resource to pixels for the current display density.
		mImageThumbSize = getResources().getDimensionPixelSize(imageSizeDimenId); 
		SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
		// The fetcher created here loads every network image on this screen; onPause pauses and
		// flushes it, onResume re-enables it and onDestroy closes its cache.
		mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
		mImageFetcher.setLoadingImage(null);
		
		// Attaches the cache through the fragment manager, with a memory share of a quarter of the
		// app's memory from the params above.
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams); 
	}
		
	/**
	 * Opens the catch editor. Its result comes back under request code EDIT_CATCH_REQUEST_CODE.
	 * Latitude and longitude are narrowed to float.
	 */
	public void launchCatchEditor(){
		Intent intent = new Intent(this, EditPinActivityV2.class);
		intent.putExtra("CATCH_DATA_SERIALIZED",mCatchData);
		// Expects mCatchData with a catch location already set, since both coordinates are read
		// from it.
		intent.putExtra("lat",(float)mCatchData.getCatchLocation().latitude);
		intent.putExtra("lon",(float)mCatchData.getCatchLocation().longitude);
		intent.putExtra("PIN_TYPE",7);

		startActivityForResult(intent,Constants.EDIT_CATCH_REQUEST_CODE);
	}	

	private void decodeExtras() {
		// Each of the three keys below is read on its own, so any subset may be present; with no
		// extras at all, currentPosition and mCatchData stay null.
		final Bundle extras = getIntent().getExtras();

		if (extras != null) {

			// Owner mode: the catch belongs to the signed-in user, the options panel gets its edit
			// row, and the catch can be loaded from the database by this key.
			if(extras.containsKey("PK_MY_CATCHES")){ // this is for when we are coming from MyCatches
				isMine = true;
				showEditRow=true;
				pkMyCatchesPin = extras.getInt("PK_MY_CATCHES",0); 
			}
			if (extras.containsKey("LAT_LNG_PARCELED")) {
				currentPosition = extras.getParcelable("LAT_LNG_PARCELED");
				// A present but null position becomes (0,0), which initializeMap treats as no
				// location and so hides the map.
				if(currentPosition ==  null){
					currentPosition = new LatLng(0, 0);
				}
				if (debugLog) {
					Log.d(TAG, "After " + currentPosition.toString());
				}
			}
			if(extras.containsKey("CATCH_DATA_SERIALIZED")){
				mCatchData = (CatchData)extras.getSerializable("CATCH_DATA_SERIALIZED");
				new PinCatchInfo().catchData = mCatchData;
			}

		}
		if (debugLog) {
			Log.d(TAG, String.valueOf(currentPosition));
		}
	}

	private void createControlReferences(){
		// Creates each image view in code inside its layout container, sets placeholder images
		// with Glide, and wires every tap handler; each handler checks mCatchData for null, since
		// the catch may only be loaded later in onResume.
		titleTextView = (TextView)findViewById(R.id.titleTextView);
		subTitleTextView = (TextView)findViewById(R.id.subTitleTextView);
		
		backButtonRelativeLayout = (RelativeLayout)findViewById(R.id.backButtonRelativeLayout);
		backButtonRelativeLayout.setVisibility(View.VISIBLE);
		backButtonImageView = (ImageView)findViewById(R.id.backButtonImageView);
		backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			@Override
			public boolean onSuccessfulClick() {
				didPressBackButton();
				return false;
			}
		});

		catchDetailsFragmentScrollView = (CatchDetailsScrollView)findViewById(R.id.catchDetailsFragmentScrollView);
		catchDetailsFragmentMapRelativeLayout = (RelativeLayout)findViewById(R.id.catchDetailsFragmentMapRelativeLayout);

		catchDetailsFragmentUserImageViewRelativeLayout = (RelativeLayout)findViewById(R.id.catchDetailsFragmentUserImageViewRelativeLayout);

		// The user icon starts with the round placeholder; updateScreenValues later loads the
		// owner's profile thumbnail into this same view through mImageFetcher.
		userIconImageView= new ImageView (this);
		userIconImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		userIconImageView.setLayoutParams(mImageViewLayoutParams);
		catchDetailsFragmentUserImageViewRelativeLayout.addView(userIconImageView);
		Glide
		.with(this)
		.load(R.drawable.fishhunter_round_blue)
		.into(userIconImageView);
		
		// Opens the owner's profile picture full screen only when the catch has a non-empty
		// profile image name; the screen name goes along as the caption.
		userIconImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCatchData != null){
					if(checkForNonEmptyAndNonNullString(mCatchData.getUserInfo().getUserProfileImage())){
						showPictureActivityForImageName(mCatchData.getUserInfo().getUserProfileImage(),mCatchData.getUserInfo().getUserScreenName(),mCatchData.getUserInfo().getUseridx());
					}
				}
			}
		});

		catchDetailsFragmentUserNameTextView = (TextView)findViewById(R.id.catchDetailsFragmentUserNameTextView);
		catchDetailsFragmentUserLocationTextView = (TextView)findViewById(R.id.catchDetailsFragmentUserLocationTextView);

        catchDetailsFragmentFollowButtonRelativeLayout = (RelativeLayout)findViewById(R.id.catchDetailsFragmentFollowButtonRelativeLayout);
        // Taps go to didPressFollowUnfollowButton, which decides between follow and unfollow from
        // the owner's current state.
        catchDetailsFragmentFollowButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressFollowUnfollowButton();
            }
        });

		catchDetailsFragmentUserNameRelativeLayout = (RelativeLayout)findViewById(R.id.catchDetailsFragmentUserNameRelativeLayout);
		// Tapping the owner's name opens either the signed-in user's own account screen or this
		// owner's public profile.
		catchDetailsFragmentUserNameRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCatchData != null && mCatchData.getUserInfo()!=null){
					launchAccountScreen(mCatchData.getUserInfo());
				}
			}
		});

        catchDetailsFragmentFollowButtonTextView = (TextView)findViewById(R.id.catchDetailsFragmentFollowButtonTextView);


		catchDetailsFragmentNumberOfCommentsTextView = (TextView)findViewById(R.id.catchDetailsFragmentNumberOfCommentsTextView);
		catchDetailsFragmentNumberOfLikesTextView = (TextView)findViewById(R.id.catchDetailsFragmentNumberOfLikesTextView);
		catchDetailsFragmentLikeButtonRelativeLayout = (RelativeLayout)findViewById(R.id.catchDetailsFragmentLikeButtonRelativeLayout);
		// Taps go to didPressLikeButton, which saves the like locally before any upload.
		catchDetailsFragmentLikeButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				didPressLikeButton();
			}
		});

		catchDetailsFragmentBaitTextView = (TextView)findViewById(R.id.catchDetailsFragmentBaitTextView);
		catchDetailsFragmentWeightTextView = (TextView)findViewById(R.id.catchDetailsFragmentWeightTextView);
		catchDetailsFragmentLengthTextView = (TextView)findViewById(R.id.catchDetailsFragmentLengthTextView);
		
		// The four photo slots are built the same way: slot n shows the nth image name of the
		// catch, and a tap opens that image with the catch notes as its caption.
		catchDetailsFragmentCatchPhotoRelativeLayout1 = (RelativeLayout)findViewById(R.id.catchDetailsFragmentCatchPhotoRelativeLayout1);

		catchPhotoImageView1= new SonarRecyclingImageView (this);
		catchPhotoImageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
		catchPhotoImageView1.setLayoutParams(mImageViewLayoutParams);
		catchDetailsFragmentCatchPhotoRelativeLayout1.addView(catchPhotoImageView1);
		Glide
		.with(this)
		.load(R.drawable.no_catch_image)
		.into(catchPhotoImageView1);
		
		catchPhotoImageView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCatchData != null){
					if(checkForNonEmptyAndNonNullString(mCatchData.getFirstImageName())){
						showPictureActivityForImageName(mCatchData.getFirstImageName(),mCatchData.getCatchNotes(),mCatchData.getUserInfo().getUseridx());
					}
				}
			}
		});
		
		catchDetailsFragmentCatchPhotoRelativeLayout2 = (RelativeLayout)findViewById(R.id.catchDetailsFragmentCatchPhotoRelativeLayout2);

		catchPhotoImageView2= new SonarRecyclingImageView (this);
		catchPhotoImageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
		catchPhotoImageView2.setLayoutParams(mImageViewLayoutParams);
		catchDetailsFragmentCatchPhotoRelativeLayout2.addView(catchPhotoImageView2);
		Glide
		.with(this)
		.load(R.drawable.no_catch_image)
		.into(catchPhotoImageView2);

		catchPhotoImageView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCatchData != null){
					if(checkForNonEmptyAndNonNullString(mCatchData.getSecondImageName())){
						showPictureActivityForImageName(mCatchData.getSecondImageName(),mCatchData.getCatchNotes(),mCatchData.getUserInfo().getUseridx());
					}
				}
			}
		});
		
		catchDetailsFragmentCatchPhotoRelativeLayout3 = (RelativeLayout)findViewById(R.id.catchDetailsFragmentCatchPhotoRelativeLayout3);

		catchPhotoImageView3= new SonarRecyclingImageView (this);
		catchPhotoImageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
		catchPhotoImageView3.setLayoutParams(mImageViewLayoutParams);
		catchDetailsFragmentCatchPhotoRelativeLayout3.addView(catchPhotoImageView3);
		Glide
		.with(this)
		.load(R.drawable.no_catch_image)
		.into(catchPhotoImageView3);

		catchPhotoImageView3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCatchData != null){
					if(checkForNonEmptyAndNonNullString(mCatchData.getThirdImageName())){
						showPictureActivityForImageName(mCatchData.getThirdImageName(),mCatchData.getCatchNotes(),mCatchData.getUserInfo().getUseridx());
					}
				}
			}
		});
		
		catchDetailsFragmentCatchPhotoRelativeLayout4 = (RelativeLayout)findViewById(R.id.catchDetailsFragmentCatchPhotoRelativeLayout4);

		catchPhotoImageView4= new SonarRecyclingImageView (this);
		catchPhotoImageView4.setScaleType(ImageView.ScaleType.CENTER_CROP);
		catchPhotoImageView4.setLayoutParams(mImageViewLayoutParams);
		catchDetailsFragmentCatchPhotoRelativeLayout4.addView(catchPhotoImageView4);
		Glide
		.with(this)
		.load(R.drawable.no_catch_image)
		.into(catchPhotoImageView4);
		
		catchPhotoImageView4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCatchData != null){
					if(checkForNonEmptyAndNonNullString(mCatchData.getFourthImageName())){
						showPictureActivityForImageName(mCatchData.getFourthImageName(),mCatchData.getCatchNotes(),mCatchData.getUserInfo().getUseridx());
					}
				}
			}
		});
		
		catchDetailsFragmentNotesSectionLinearLayout = (LinearLayout)findViewById(R.id.catchDetailsFragmentNotesSectionLinearLayout);
		catchDetailsCatchNotesTextView = (TextView)findViewById(R.id.catchDetailsCatchNotesTextView);

		catchDetailsFragmentCommentsListRelativeLayout = (RelativeLayout)findViewById(R.id.catchDetailsFragmentCommentsListRelativeLayout);

		catchDetailsFragmentCommentsListView = (ListView)findViewById(R.id.catchDetailsFragmentCommentsListView);
		// The outer screen is a scroll view; claiming the touch for the list on each event lets
		// the list scroll on its own, and returning false leaves normal list handling in place.
		catchDetailsFragmentCommentsListView.setOnTouchListener(new View.OnTouchListener() {
			// lets the comments list scroll inside the outer scroll view
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				view.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		catchDetailsFragmentCommentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// tapping a comment opens the account screen of its author
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(mCatchData != null //is required to stop from crashing if clicked before catch data has been loaded.
						&& (mCatchData.getCommentDataList() != null ) && (mCatchData.getCommentDataList().size()>position)){
					CommentData commentData = mCatchData.getCommentDataList().get(position);

					if(commentData != null && commentData.userInfo != null){
						launchAccountScreen(commentData.userInfo);
					}
				}
			}

		});
		
		// Adding a comment first closes the options panel and then opens the keyboard screen.
		catchDetailsFragmentAddCommenRelativeLayout = (RelativeLayout)findViewById(R.id.catchDetailsFragmentAddCommenRelativeLayout);
		catchDetailsFragmentAddCommenRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didPressAddCommentButton();
			}
		});

		optionsArrowButtonRelativeLayout = (RelativeLayout)findViewById(R.id.detailsArrowButtonRelativeLayout);
		optionsArrowButtonRelativeLayout.setVisibility(View.VISIBLE);
		optionsArrowImageView = (ImageView)findViewById(R.id.detailsArrowImageView);
		// The arrow toggles the options panel open and closed.
		optionsArrowImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didPressDetailsArrow();
			}
		});

		busyIndicatorProgressBar = (ProgressBar)findViewById(R.id.busyIndicatorProgressBar);
		imageViewThumbGalleryLayout = (ThumbGalleryLayout)findViewById(R.id.imageViewThumbGalleryLayout);

	}

    private void launchAccountScreen(UserInfo userInfo) {
        // Set so that coming back from the account screen does not trigger a reload of the catch
        // in onResume.
        doNotUpdateOnResume = true;

        // Own account only when signed in and the user idx matches; that screen opens with the
        // default transition, while another user's profile opens with no transition animation and
        // gets the UserInfo object as an extra.
        if(AppInstanceData.myAppData.getIsUserLoggedIn() && AppInstanceData.myUserInfo.getUseridx() == userInfo.getUseridx()){
            // then we are looking at our own account
            startActivity(new Intent(this, AccountActivity.class));
        }else{
            // we are looking at someone else's account
            Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(this, UserProfileActivity.class);
            intent.putExtra("USER_INFO_OBJECT", userInfo);
            startActivity(intent);
        }
    }

	private void didPressDetailsArrow(){

		// The panel is created lazily on the first press and added over the main layout; later
		// presses reuse the same instance and only show or hide it.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		boolean fragmantWasCreated = false;
		if (catchDetailsOptionsFragment == null) {
			// The catch data and edit row flag are taken at creation only; afterwards
			// updateScreenValues keeps the panel current through refreshList.
			catchDetailsOptionsFragment = CatchDetailsOptionsFragment.newInstance(mCatchData,showEditRow);
			transaction.add(R.id.catchDetailsFragmentMainRelativeLayout,catchDetailsOptionsFragment);
			fragmantWasCreated = true;
		}

		// Set on the transaction before show or hide, so both directions slide from the top.
		transaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top);

		if(catchDetailsOptionsFragment.isHidden() || fragmantWasCreated){ // If the fragment is hidden or new, then show it
			transaction.show(catchDetailsOptionsFragment);
			catchDetailsOptionsFragment.refreshList();
		}else{
			transaction.hide(catchDetailsOptionsFragment);
			// Resets the header from the catch data when the panel closes.
			setTitle(null,null);
		}

		transaction.commit();  
	}

	public void dismissCatchDetailsOptionsFragment(){  
		// Does nothing when the panel was never created; when it exists it is hidden even if
		// already hidden.
		if(catchDetailsOptionsFragment != null){
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top);
			transaction.hide(catchDetailsOptionsFragment);
			setTitle(null,null);
			transaction.commit();
		}
	}

	private void initializeMap() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			try {

				// The map is shown only when a non-zero position is known and checkIfCanShowMap
				// allows it for this catch; otherwise its container is removed from the layout.
				if(currentPosition != null  && !currentPosition.equals(new LatLng(0, 0)) && NewCommonFunctions.checkIfCanShowMap(mCatchData)){
                    catchDetailsFragmentMapRelativeLayout.setVisibility(View.VISIBLE);

					((SupportMapFragment) getSupportFragmentManager()
							.findFragmentById(R.id.catchDetailsFragmentSupportMapFragment))
							.getMapAsync(new OnMapReadyCallback() {

								@Override
								public void onMapReady(GoogleMap googleMap) {
									mMap = googleMap;

		                                // All gestures are off, so the preview cannot be moved;
		                                // taps reach the click listeners below, which open the
		                                // full map screen.
		                                mMap.getUiSettings().setAllGesturesEnabled(false);
		                                mMap.getUiSettings().setZoomControlsEnabled(false);
		                                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		                                zoomLevel = getZoomLevel();

        						        Bitmap fullSizeIcon = BitmapFactory.decodeResource(getResources(),
        						                R.drawable.catch_pin_details_map_annotation_21x40);
        						        // Halves both sides of the marker icon with integer
        						        // division, so an odd side loses half a pixel.
        						        Bitmap catchPositionBitmap = Bitmap.createScaledBitmap(fullSizeIcon, fullSizeIcon.getWidth()/2, fullSizeIcon.getHeight()/2, false);
        						        
        						        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, zoomLevel));
        						        mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(catchPositionBitmap)).position(currentPosition));
        						        
        						        // if it is tapped, bring up a map view
        						        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
        						            @Override
        						            public void onMapClick(LatLng point) {
        						                // Passes the position, the preview zoom and the
        						                // location name, or the "na" string when the catch
        						                // has none.
        						                mIntent = new Intent(CatchDetailsV2Activity.this,
        						                        PinDetailsMapViewActivity.class);
        						                mIntent.putExtra("CATCH_POSITION", currentPosition);
        						                mIntent.putExtra("ZOOM_LEVEL", zoomLevel);
        						                if(checkForNonEmptyAndNonNullString(mCatchData.getCatchLocationName())){
        						                    mIntent.putExtra("LOCATION_NAME", mCatchData.getCatchLocationName());
        						                }else{
        						                    mIntent.putExtra("LOCATION_NAME", getResources().getString(R.string.na));
        						                }

        						                doNotUpdateOnResume = true; // this is needed so that after I exit the map view activity, the map does not get updated when catch detail view appears again

        						                // Request code REQUEST_CODE_PIN_DETAILS_MAPVIEW. A result carrying
        						                // ADD_CATCH_LOCATION_TO_MY_MAP triggers
        						                // didPressCopyButton.
        						                startActivityForResult(mIntent, Constants.REQUEST_CODE_PIN_DETAILS_MAPVIEW);
        						            }
        						        });
        						        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
        						            @Override
        						            public boolean onMarkerClick(Marker marker) {
        						                mIntent = new Intent(CatchDetailsV2Activity.this,
        						                        PinDetailsMapViewActivity.class);
        						                if (currentPosition != null) {
        						                    mIntent.putExtra("CATCH_POSITION", currentPosition);
        						                    mIntent.putExtra("ZOOM_LEVEL", zoomLevel);
        						                    if(checkForNonEmptyAndNonNullString(mCatchData.getCatchLocationName())){
        						                        mIntent.putExtra("LOCATION_NAME", mCatchData.getCatchLocationName());
        						                    }else{
        						                        mIntent.putExtra("LOCATION_NAME", getResources().getString(R.string.na));

        						                    }
        						                }

        						                doNotUpdateOnResume = true; // this is needed so that after I exit the map view activity, the map does not get updated when catch detail view appears again

        						                startActivityForResult(mIntent, Constants.REQUEST_CODE_PIN_DETAILS_MAPVIEW);
        						                // Returning false lets the map also run its default
        						                // marker behaviour after the full map screen is
        						                // started.
        						                return false;
        						            }
        						        });
									}
					});

				}else{
                    catchDetailsFragmentMapRelativeLayout.setVisibility(View.GONE);

				}
			} catch (Exception e) {
				// Any failure while setting up the map is only printed, and the rest of the screen
				// carries on without a map.
				e.printStackTrace();
			}

		}

	}

	private void updateThumbGalleryProperties(){
		// Counts images only as an unbroken run from the first slot: with names in slots one and
		// three but not two, the count is 1 and only page 0 is shown, although updateScreenValues
		// still loads the third image into its hidden view.
		int numberOfImages=0;
		if(mCatchData != null && checkForNonEmptyAndNonNullString(mCatchData.getFirstImageName())){
			numberOfImages++;
			
			if(checkForNonEmptyAndNonNullString(mCatchData.getSecondImageName())){
				numberOfImages++;
				if(checkForNonEmptyAndNonNullString(mCatchData.getThirdImageName())){
					numberOfImages++;
					if(checkForNonEmptyAndNonNullString(mCatchData.getFourthImageName())){
						numberOfImages++;
					}
				}
			}
		}

		// With zero or one image, page 0 stays visible, showing either the photo or the no-image
		// placeholder, and the scroll bar is hidden.
		if(numberOfImages<=1){
			imageViewThumbGalleryLayout.setCustomScrollBarVisibility(View.INVISIBLE); 
			imageViewThumbGalleryLayout.setGalleryVisibilityAt(0,true);
			imageViewThumbGalleryLayout.setGalleryVisibilityAt(1,false);
			imageViewThumbGalleryLayout.setGalleryVisibilityAt(2,false);
			imageViewThumbGalleryLayout.setGalleryVisibilityAt(3,false);
		}else{
			imageViewThumbGalleryLayout.setCustomScrollBarVisibility(View.VISIBLE); 
			imageViewThumbGalleryLayout.setGalleryVisibilityAt(0,true);

			if(numberOfImages == 2){
				imageViewThumbGalleryLayout.setGalleryVisibilityAt(1,true);
				imageViewThumbGalleryLayout.setGalleryVisibilityAt(2,false);     
				imageViewThumbGalleryLayout.setGalleryVisibilityAt(3,false);

			}else if(numberOfImages == 3){
				imageViewThumbGalleryLayout.setGalleryVisibilityAt(1,true);
				imageViewThumbGalleryLayout.setGalleryVisibilityAt(2,true);
				imageViewThumbGalleryLayout.setGalleryVisibilityAt(3,false);

			}else if( numberOfImages == 4){
				imageViewThumbGalleryLayout.setGalleryVisibilityAt(1,true);
				imageViewThumbGalleryLayout.setGalleryVisibilityAt(2,true);
				imageViewThumbGalleryLayout.setGalleryVisibilityAt(3,true);

			}
		}
	}

	private void updateScreenValues(){
		// Central redraw, called on resume, after each server update, after a like, after follow
		// changes and on configuration changes. List and gallery sizes are always updated; all
		// other fields are left untouched when there is no catch or no owner info.
		setCommentsListViewLayout();
		updateThumbGalleryProperties();
		if(mCatchData != null && mCatchData.getUserInfo() != null){
			if(checkForNonEmptyAndNonNullString(mCatchData.getUserInfo().getUserScreenName())){
				catchDetailsFragmentUserNameTextView.setText(mCatchData.getUserInfo().getUserScreenName());
			}else{
				catchDetailsFragmentUserNameTextView.setText(R.string.na);
			}
			if(checkForNonEmptyAndNonNullString(mCatchData.getCatchLocationName())){                 
				catchDetailsFragmentUserLocationTextView.setText(mCatchData.getCatchLocationName());
			}else{
				catchDetailsFragmentUserLocationTextView.setText(getString(R.string.unknown_location));
			}
		
			// Like and comment counts are shown as plain integers.
			catchDetailsFragmentNumberOfLikesTextView.setText(""+mCatchData.getNumberOfLikes());
			catchDetailsFragmentNumberOfCommentsTextView.setText(""+mCatchData.getNumberOfComments());

			// CATCH INFORMATION SECTION
			String baitName = mCatchData.getBaitName();
			if (checkForNonEmptyAndNonNullString(baitName)) {
				// The bait name is upper-cased using the device's default locale.
				catchDetailsFragmentBaitTextView.setText(baitName.toUpperCase(Locale.getDefault()));
			}else{
				catchDetailsFragmentBaitTextView.setText(getString(R.string.unknown_bait));
			}
			
			// Weight is stored in kilograms and converted to pounds only for the display.
			float weight = mCatchData.getCatchWeight();
			String weightString;
			String unitIndicator;
			
			if (AppInstanceData.isMetric) {
				// Locale.ENGLISH keeps a dot as the decimal sign whatever the device language;
				// 2.25 kg in metric mode shows as "2.3" followed by the kgs string.
				weightString = String.format(Locale.ENGLISH, "%.1f", weight);
				unitIndicator = getString(R.string.kgs);
			} else {
				weightString = String.format(Locale.ENGLISH, "%.1f", convertKilogramsToPounds(weight));
				unitIndicator = getString(R.string.lbs);
			}
			if(CommonFunctions.checkForNonEmptyAndNonNullString(weightString)){
				// Zero or negative weights are shown as "0.0" with the unit.
				if(weight>0){
					catchDetailsFragmentWeightTextView.setText(weightString + " " + unitIndicator);
				}else{
					catchDetailsFragmentWeightTextView.setText("0.0"  + " " + unitIndicator);
				}
			}
			
			// Length is stored in meters and converted to feet only for display, formatted and
			// clamped the same way as the weight.
			float length = mCatchData.getCatchLength();
			String lengthString;
			String lengthUnitIndicator;
			
			if (AppInstanceData.isMetric) {
				lengthString = String.format(Locale.ENGLISH, "%.1f", length);
				lengthUnitIndicator = getString(R.string.meters);
			} else {
				lengthString = String.format(Locale.ENGLISH, "%.1f", convertMetersToFeet(length));
				lengthUnitIndicator = getString(R.string.feet);
			}
			if(CommonFunctions.checkForNonEmptyAndNonNullString(lengthString)){
				if(length>0){
					catchDetailsFragmentLengthTextView.setText(lengthString + " " + lengthUnitIndicator);
				}else{
					catchDetailsFragmentLengthTextView.setText("0.0"  + " " + lengthUnitIndicator);
				}
			}
			
			// Each slot loads the huge thumbnail name derived from its image name; a slot with no
			// name is not loaded and keeps whatever it showed before.
			if(checkForNonEmptyAndNonNullString(mCatchData.getFirstImageName())){
				String firstThumbImageName = CommonFunctions.getHugeThumbImageName(mCatchData.getFirstImageName());
				mImageFetcher.loadImage(directoryUrl+firstThumbImageName,catchPhotoImageView1);
			}
			if(checkForNonEmptyAndNonNullString(mCatchData.getSecondImageName())){
				String secondThumbImageName = CommonFunctions.getHugeThumbImageName(mCatchData.getSecondImageName());
				mImageFetcher.loadImage(directoryUrl+secondThumbImageName,catchPhotoImageView2);

			}
			if(checkForNonEmptyAndNonNullString(mCatchData.getThirdImageName())){
				String thirdThumbImageName = CommonFunctions.getHugeThumbImageName(mCatchData.getThirdImageName());
				mImageFetcher.loadImage(directoryUrl+thirdThumbImageName,catchPhotoImageView3);

			}
			if(checkForNonEmptyAndNonNullString(mCatchData.getFourthImageName())){
				String fourthThumbImageName = CommonFunctions.getHugeThumbImageName(mCatchData.getFourthImageName());
				mImageFetcher.loadImage(directoryUrl+fourthThumbImageName,catchPhotoImageView4);

			}
			
			// The owner's icon uses the same huge thumbnail naming as the catch photos.
			if(checkForNonEmptyAndNonNullString(mCatchData.getUserInfo().getUserProfileImage())){
				String userProfileImageThumbImageName = CommonFunctions.getHugeThumbImageName(mCatchData.getUserInfo().getUserProfileImage());
				mImageFetcher.loadImage(directoryUrl+userProfileImageThumbImageName,userIconImageView);
			}


			// With a null or empty list the adapter is not replaced; setCommentsListViewLayout
			// above has already collapsed the list container to height 0 in that case.
			if(mCatchData.getCommentDataList() != null && !mCatchData.getCommentDataList().isEmpty()){
				if(this.debugLog){
					Log.d(TAG,mCatchData.getCommentDataList().size() + " Comments to display");
				}

				updateComments(mCatchData.getCommentDataList());
			}else{
				if(this.debugLog){
					Log.d(TAG,"NO Comments to display");
				}

			}

			// With no notes the whole notes section is removed from the layout.
			if(checkForNonEmptyAndNonNullString(mCatchData.getCatchNotes())){
				catchDetailsFragmentNotesSectionLinearLayout.setVisibility(View.VISIBLE);
				catchDetailsCatchNotesTextView.setText(mCatchData.getCatchNotes());
			}else{
				catchDetailsFragmentNotesSectionLinearLayout.setVisibility(View.GONE);
				catchDetailsCatchNotesTextView.setText(getResources().getString(R.string.na));
			}
			
			// The button label shows the action a tap would take: unfollow when already following,
			// follow otherwise.
			if(mCatchData.getUserInfo().isUserImFollowing()){
	            catchDetailsFragmentFollowButtonTextView.setText(getResources().getString(R.string.unfollow));
			}else{
                catchDetailsFragmentFollowButtonTextView.setText(getResources().getString(R.string.follow));
			}
            catcherIdx=mCatchData.getUserInfo().getUseridx();
			// Keeps an open options panel in step with the newly drawn data.
			if(catchDetailsOptionsFragment !=null){
				catchDetailsOptionsFragment.refreshList();
			}
			setTitle(null,null);
			
			
		}
	}
	
	private void setTitle(String speciesName, String dateString){
		// A non-empty species uses both arguments as given. Otherwise the header falls back to the
		// catch's species or the unknown_species text, with a date only when the creation
		// timestamp is positive. Every call in this activity passes nulls, so the fallback is what
		// runs here.
		if(checkForNonEmptyAndNonNullString(speciesName)){
			titleTextView.setText(speciesName);
			subTitleTextView.setText(dateString);
		}else{
			String name=getResources().getString(R.string.unknown_species);
			String dateStr="";
			if(mCatchData != null){
				if(checkForNonEmptyAndNonNullString(mCatchData.getSpeciesName())){
					name = mCatchData.getSpeciesName();
				}
				if(mCatchData.getCreationTimestamp()>0){
					dateStr = NewCommonFunctions.getDateStringFromTimestamp((long)mCatchData.getCreationTimestamp());
				}
			}
			titleTextView.setText(name);
			subTitleTextView.setText(dateStr);
		}

	}

	private void updateComments(ArrayList<CommentData> commentsArrayList){

		// A new adapter is built for every update rather than refreshing the old one.
		commentsAdapter = new CommentsAdapter(this,commentsArrayList);
		catchDetailsFragmentCommentsListView.setAdapter(commentsAdapter);
		catchDetailsFragmentCommentsListView.invalidate();
		
		setCommentsListViewLayout();
		// Scrolls the outer view back to the top, so each comment refresh moves the user to the
		// top of the screen.
		catchDetailsFragmentScrollView.smoothScrollTo(0, 0);
	}

	private void showPictureActivityForImageName(String imageName,String imageNotes,int userIDX){

		if(checkForNonEmptyAndNonNullString(imageName)){
			Intent intent = getIntentWithNoTransitionAnimation(this,PictureActivity.class);

			intent.putExtra("IMAGE_NAME", imageName);
			// The user idx is sent as a string, not an int.
			intent.putExtra("USER_IDX", String.valueOf(userIDX));
			if(mCatchData != null){
				// IMAGE_MODE 1 is added only when catch data is loaded.
				intent.putExtra("IMAGE_MODE", 1);
			}
			if(checkForNonEmptyAndNonNullString(imageNotes)){
				intent.putExtra("IMAGE_NOTES", imageNotes);
			}

			// A cached image opens right away; otherwise a connection is required, and without one
			// only the no-connection toast appears.
			if(checkForFileInCache(imageName,CommonFunctions.getCacheDir(getApplicationContext()))){
				startActivity(intent);
			}else{
				if(checkForValidConnection(true)){
					startActivity(intent);
				}
			}

		}
	}



	/*
	 * Fixed zoom level for the preview map: 16 minus log2 of the zoom constant.
	 */

	public float getZoomLevel() {
		// log(4000) / log(2) is about 11.97, so the preview zoom is about 16 - 11.97 = 4.03.
		double ZOOM_CONSTANT = 4000.0;
		return (float) (16 - Math.log(ZOOM_CONSTANT) / Math.log(2));
	}

	private void checkAndGetNewDataFromServer(){
		// Guards run in order: busy, not signed in, no connection (with a toast), then no server
		// id; each of them returns without starting a request.
		if(isBusyGettingDataFromServer){
			if(debugLog){
				Log.d(TAG,"isBusyGettingDataFromServer checkAndGetNewDataFromServer");
			}
			return;
		}

		if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
			// only logged in users get data from the server
			return;
		}

		if(!checkForValidConnection(true)){
			// if no Internet connection then don't bother
			return;
		}
		
		// Only a catch with a server id above 0 can be fetched; an unsynced catch is shown from
		// local data and sets no busy state.
		if(mCatchData !=null && mCatchData.getFkCatch()>0){
			busyIndicatorProgressBar.setVisibility(View.VISIBLE);

			Intent mServiceIntent = new Intent(this, GetDataFromServerServices.GetCatchDataForFkIntentService.class);
			mServiceIntent.putExtra("CatchIDX", String.valueOf(mCatchData.getFkCatch()));
			isBusyGettingDataFromServer = true;
			// The reply arrives as a DID_FINISH_GETTING_CATCH_BY_IDX broadcast, or as an error
			// broadcast tagged GetCatchDataForFkIntentService.
			startService(mServiceIntent);
		}
	}



	/**
	 * Closes the options panel first. A logged-out user gets an alert instead. A saved draft is
	 * passed to the keyboard and cleared here, so it is offered only once; an unfinished exit
	 * returns it again. The result comes back under request code REQUEST_CODE_KEYBOARD.
	 */
	private void didPressAddCommentButton(){
		dismissCatchDetailsOptionsFragment();
		
		if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
			// you have to log in to add a comment
			alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), this,TAG);

			return;
		}

		Intent intent = getIntentWithNoTransitionAnimation(this,KeyboardActivity.class);

		// A draft made only of whitespace is neither passed on nor cleared.
		if(savedUnfinishedComment != null && !savedUnfinishedComment.trim().isEmpty()){
			intent.putExtra("SAVED_UNFINISHED_NOTE", savedUnfinishedComment);
			savedUnfinishedComment = null;
		}
		startActivityForResult(intent,Constants.REQUEST_CODE_KEYBOARD);

	}



	/**
	 * Sends commentString, already trimmed by onActivityResult, for this catch's server id. The
	 * deleted check comes first with an alert; a busy screen returns silently, so that comment is
	 * not queued or sent later.
	 */
	public void uploadComment() {
		if(isObjectdeleted && mCatchData !=null){ // can not post comments if catch has been removed
			dismissAlertFloatingFragment();
			alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.this_catch_has_been_deleted_from_server), this,TAG);

			return;
		}
		if(isBusyGettingDataFromServer){
			if(debugLog){
				Log.d(TAG,"isBusyGettingDataFromServer uploadComment");
			}
			return;
		}

		if(mCatchData != null){
			if(!checkForValidConnection(true)){
				return;
			}

			String commentObjectID = String.valueOf(mCatchData.getFkCatch());
			Intent mServiceIntent = new Intent(this, GetDataFromServerServices.UploadCommentIntentService.class);
			mServiceIntent.putExtra("ObjectIDX", commentObjectID);
			// Uses the same object type 10 that the DID_FINISH_UPLOADING_COMMENT handler treats as
			// a catch.
			mServiceIntent.putExtra("ObjectType", "10");
			mServiceIntent.putExtra("Comment", commentString);
			mServiceIntent.putExtra("CALLING_ENTITY", "CATCH_DETAILS_V2");

			busyIndicatorProgressBar.setVisibility(View.VISIBLE);
			isBusyGettingDataFromServer = true;
			// Both flags are set so onResume will not start a catch fetch while the upload runs;
			// DID_FINISH_UPLOADING_COMMENT or onPause clears them.
			isBusyGettingDataFromCommentUpload = true;
			startService(mServiceIntent);
		}


	}


	private void didPressBackButton(){

		// When the options panel is visible, back only hides it; the next back leaves the screen.
		if(catchDetailsOptionsFragment !=null){

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_from_top, R.anim.slide_out_to_top);
			if(!catchDetailsOptionsFragment.isHidden()){
				transaction.hide(catchDetailsOptionsFragment);
				setTitle(null,null);
				transaction.commit();
				return;
			}

		}

		// Always returns RESULT_OK with the current catch data and location, both null when no
		// catch was loaded, so the caller can pick up likes and comments changed here.
		Intent intent; // return the current catch data to the caller
		intent = new Intent();
		intent.putExtra("NEW_CATCH_DATA", mCatchData);
		intent.putExtra("LAT_LNG_PARCELED", mCatchData != null ? mCatchData.getCatchLocation() : null);
		setResult(Activity.RESULT_OK,intent);
		finish();

	}
	
	/**
	 * Copies someone else's catch onto the user's own map as a new pin. Checks run in order:
	 * deleted, signed in, synced with the server, not the user's own catch, has a location, not
	 * private. Each failing check replaces the current alert with its own message.
	 */
	public void didPressCopyButton(){
		if(isObjectdeleted && mCatchData !=null){ 
			dismissAlertFloatingFragment();
			alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.this_catch_has_been_deleted_from_server), this,TAG);
			return;
		}
		if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
			// you can only add a pin to your map if you are logged in
			
			dismissAlertFloatingFragment();
			alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), this,TAG);
			return;
					
		}	
		if(mCatchData !=null){                                                                
			
			if(mCatchData.getFkCatch() <= 0){
				dismissAlertFloatingFragment();
				alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.this_catch_hasnt_been_synced_with_the_server_yet), this,TAG);
				return;
			}

			if(this.checkIfMe()){
				// if this Catch is mine, then don't let user 'Copy' it as a personal pin
				dismissAlertFloatingFragment();
				alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.this_is_your_catch_can_not_create_pin), this,TAG);					return;
			}

			if(mCatchData.getCatchLocation() == null){
				dismissAlertFloatingFragment();
				alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.this_catch_is_from_an_unknown_location_can_not_create_pin), this,TAG);
				return;
			}
			
			if(mCatchData.getIsPrivateLocation()){
				dismissAlertFloatingFragment();
				alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.this_catch_has_a_private_location_can_not_create_pin), this,TAG);
				return;
			}
			
			// The pin takes the signed-in user, the catch's notes, location name and location, and
			// the current Unix time as its creation timestamp.
			PinInfoModel pinToSave= new PinInfoModel();
			ArrayList<String> imageNames = new ArrayList<String>();

			pinToSave.setUserInfo(AppInstanceData.myUserInfo);
			pinToSave.setPinNotes(mCatchData.getCatchNotes());
			pinToSave.setPinLocationName(mCatchData.getCatchLocationName());
			pinToSave.setPinLocation(mCatchData.getCatchLocation());
			String timestamp = NewCommonFunctions.getUnixTimestampAsString();

			pinToSave.setCreationTimestamp(timestamp);
			// Only null names are skipped, so an empty image name would still be added to the
			// list.
			if(mCatchData.getFirstImageName() !=null ){
				imageNames.add(mCatchData.getFirstImageName());
			}
			if(mCatchData.getSecondImageName() !=null ){
				imageNames.add(mCatchData.getSecondImageName());
			}
			if(mCatchData.getThirdImageName() !=null ){
				imageNames.add(mCatchData.getThirdImageName());
			}
			if(mCatchData.getFourthImageName() !=null ){
				imageNames.add(mCatchData.getFourthImageName());
			}

			// Starts with key -1; the save counts as done only if addOrUpdatePin returns true and
			// the pin's key is positive afterwards.
			pinToSave.setPkMyPins(-1);
			pinToSave.setPinType(6);
		
			boolean didSaveData = AppInstanceData.myFhDbHelper.addOrUpdatePin(pinToSave,0,false,false);
			if(didSaveData){
				if(pinToSave.getPkMyPins() >0){

					if(imageNames != null && imageNames.size()>0 ){
						for(int i =0;i<imageNames.size();i++){
							// Image names are stored against the new pin's key in the temporary
							// pin images table, then a pin upload is requested.
							AppInstanceData.myFhDbHelper.addSingleImageToTempPinImagesByPkMyPins(imageNames.get(i),String.valueOf(pinToSave.getPkMyPins()));
						}	
					}
					MasterUploaderServices.requestPinUpload(this.getApplicationContext());
					NewCommonFunctions.showCenterToast(this.getApplicationContext(), getResources().getString(R.string.your_new_pin_was_successfully_created), Toast.LENGTH_SHORT);
				}
			}	
			
		}
	}
	
	public void didPressFollowUnfollowButton() {
		// A busy screen returns silently. After that come the checks for deleted, signed in, own
		// catch, blocked by this user and connection; the first failing one ends the call.
		if(isBusyGettingDataFromServer){
			if(debugLog){
				Log.d(TAG,"isBusyGettingDataFromServer didPressFollowUnfollowButton");
			}
			return;
		}
		if(isObjectdeleted && mCatchData !=null){ // can not follow if catch has been removed
			dismissAlertFloatingFragment();
			alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.this_catch_has_been_deleted_from_server), this,TAG);
			return;
		}
        if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
            // if not logged in
            alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), this,TAG);
            return;
        }

        if(this.checkIfMe()){
            // can't do this to yourself!
            alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_can_not_follow_yourself), this,TAG);
            return;
        }



        UserInfo userInfo = null;

        if(mCatchData != null){
            userInfo  = mCatchData.getUserInfo();
        }

        if(userInfo != null){

            if(userInfo.isUserBlockingMe()){
                // if target user is blocking this user, then can not follow
                alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_are_being_blocked_by_this_user), this,TAG);
                return;
            }

            if(!checkForValidConnection(true)){
                return;
            }

            // Only the spinner is turned on here; isBusyGettingDataFromServer is not set by this
            // request.
            busyIndicatorProgressBar.setVisibility(View.VISIBLE);

            Intent mServiceIntent = new Intent(this, GetDataFromServerServices.FollowUnFollowUserIntentService.class);
            mServiceIntent.putExtra("CALLING_ENTITY", "CATCH_DETAILS_V2");
            mServiceIntent.putExtra("TARGET_USERIDX", String.valueOf(mCatchData.getUserInfo().getUseridx()));

            // The action is chosen from the owner's current follow state; the state itself changes
            // only when DID_FINISH_FOLLOW_UNFOLLOW arrives.
            if(userInfo.isUserImFollowing()){
                mServiceIntent.putExtra("FOLLOW_TYPE","UnfollowUser");
                savedFollowTypeRequest ="UNFOLLOW";
            }else{
                mServiceIntent.putExtra("FOLLOW_TYPE","FollowUser");
                savedFollowTypeRequest ="FOLLOW";
            }

            catcherIdx=mCatchData.getUserInfo().getUseridx();
            startService(mServiceIntent);
        }
	}
	
	public void didPressLikeButton() {
		if(isObjectdeleted && mCatchData !=null){ // can not like if catch has been removed
			dismissAlertFloatingFragment();
			alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.this_catch_has_been_deleted_from_server), this,TAG);
			return;
		}
		if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
			// if not logged in
			alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), this,TAG);
			return;
		}

		if(mCatchData != null){
			// A like is saved locally with submission status 0 and queued for upload; the screen
			// updates right away without waiting for the server.
			if(!mCatchData.isDidLike()){

				LikeData likeData = new LikeData ();
				likeData.userIDX  = AppInstanceData.myUserInfo.getUseridx();
				likeData.likeIDX  = mCatchData.getFkCatch();
				likeData.likeDate = CommonFunctions.getUnixTimestamp();
				// Same object type 10 used for comment uploads on catches.
				likeData.likedObjectType  = 10;
				likeData.submissionStatus = 0;

				boolean didSaveToPendingLikesTableForUser  = AppInstanceData.myFhDbHelper.addToLikeTableForUser(likeData);
				if(didSaveToPendingLikesTableForUser ){
					mCatchData.setDidLike(true);
					MasterUploaderServices.requestLikeUpload(this.getApplicationContext());
					// The count is bumped locally by one; a later server update replaces it with
					// the server's number.
					mCatchData.setNumberOfLikes(mCatchData.getNumberOfLikes() + 1);
					updateScreenValues();
					NewCommonFunctions.showCenterToast(this.getApplicationContext(), getResources().getString(R.string.you_have_successfully_liked_this_catch), Toast.LENGTH_SHORT);
				}else{
					Log.e(TAG,"ErrorDialog while liking catch");
				}
			}else{
				// A second press only shows a toast, since the catch is already marked as liked.
				NewCommonFunctions.showCenterToast(this.getApplicationContext(), getResources().getString(R.string.you_already_liked_this_catch), Toast.LENGTH_SHORT);
			}

		}
	}
	
	public boolean checkIfMe(){
		// With no catch loaded this compares -1, so the result is false unless the signed-in
		// user's idx is also -1.
		int myUserIDX = -1;
		if(mCatchData != null){
			myUserIDX = mCatchData.getUserInfo().getUseridx();
		}

		if(myUserIDX == AppInstanceData.myUserInfo.getUseridx()){
			return true;
		}
		return false;
	}
	
	private void loadCatchFromPk(int pk){
        // Keys of 0 or less only show an error toast and leave mCatchData as it was.
        if (pk > 0) {
            // load the catch and its data from the db defined by the pkMyCatch
            mCatchData = AppInstanceData.myFhDbHelper.getCatchForPkMyCatches(pk);

            // this is needed so that pins which have no location still get correctly mapped
            if (currentPosition != null) {
                // A position passed in by the caller wins over the stored one; otherwise the
                // stored location, if any, becomes currentPosition so the map can use it.
                mCatchData.setCatchLocation(currentPosition);
            } else {
                if (mCatchData.getCatchLocation() != null) {
                    currentPosition = mCatchData.getCatchLocation();
                }
            }
        } else {

            NewCommonFunctions.showCenterToast(this.getApplicationContext(),
                    getResources().getString(R.string.an_error_occurred_while_trying_to_display_your_catch),
                    Toast.LENGTH_LONG);
        }
	}
	
	/**
	 * Request codes: REQUEST_CODE_KEYBOARD keyboard, REQUEST_CODE_PIN_DETAILS_MAPVIEW full map,
	 * TWITTER_REQUEST_CODE tweet, EDIT_CATCH_REQUEST_CODE editor. Android delivers this
	 * before onResume, so flags set here are seen by that onResume.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == Constants.REQUEST_CODE_KEYBOARD){
			if(resultCode == Activity.RESULT_OK){ // otherwise nothing was changed
				// An OK result carries either a finished comment or an unfinished draft, never
				// both; the finished comment takes precedence.
				if(data.hasExtra("KEYBOARD_RESULT")){
					commentString = data.getStringExtra("KEYBOARD_RESULT");
					commentString = commentString.trim();

					// A comment that is empty after trimming is not sent; a toast says there is
					// nothing to send.
					if(commentString !=null && !commentString.isEmpty()){
						uploadComment();
					}else{
						NewCommonFunctions.showCenterToast(this.getApplicationContext(), getResources().getString(R.string.empty_comment_nothing_to_send), Toast.LENGTH_SHORT); 
					}
					// Any earlier draft is dropped once a finished comment comes back.
					savedUnfinishedComment=null;
				}else if(data.hasExtra("SAVED_UNFINISHED_NOTE")){
					savedUnfinishedComment = data.getExtras().getString("SAVED_UNFINISHED_NOTE");
				}
			}
		} else if (requestCode == Constants.REQUEST_CODE_PIN_DETAILS_MAPVIEW) {
			if (resultCode == Activity.RESULT_OK) {

				// The full map screen asks for a copy of the location through this extra; the
				// request follows the same checks as pressing the copy button.
				if (data.hasExtra("ADD_CATCH_LOCATION_TO_MY_MAP")) {
					didPressCopyButton();
				}

			}
		}
		else if (requestCode == Constants.TWITTER_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {

				if (data.hasExtra("TWEET_SUCCESSFUL")) {
					// A failed tweet shows the returned error text when there is one, or a generic
					// message otherwise.
					if (data.getBooleanExtra("TWEET_SUCCESSFUL",false)) {
						NewCommonFunctions.showCenterToast(CatchDetailsV2Activity.this, getResources().getString(R.string.your_tweet_was_successfully_posted), Toast.LENGTH_SHORT);
					}else{
						if(data.hasExtra("TWEET_ERROR_STRING")){

							NewCommonFunctions.showCenterToast(CatchDetailsV2Activity.this, "TWEET ERROR - "+data.getStringExtra("TWEET_ERROR_STRING"), Toast.LENGTH_SHORT);
						}else{
							NewCommonFunctions.showCenterToast(CatchDetailsV2Activity.this, getResources().getString(R.string.an_error_occurred_while_trying_post_your_tweet), Toast.LENGTH_SHORT);
						}
					}
				}
			}
		}else if (requestCode ==Constants.EDIT_CATCH_REQUEST_CODE){
			if (resultCode == Activity.RESULT_OK) {
				// The delete and update results only set flags, and only when PK_MY_CATCHES comes
				// with them; the onResume that follows returns the result to the caller and
				// finishes this screen.
				if(data.getExtras().containsKey("DELETE_CATCH")){
					if(data.getExtras().containsKey("PK_MY_CATCHES")){
						// the catch is to be deleted
						mustDeleteThisCatch = true;
					}
				}else if(data.getExtras().containsKey("UPDATED_CATCH")){
					if(data.getExtras().containsKey("PK_MY_CATCHES")){
						catchWasUpdated = true;
					}
				}else if(data.getExtras().containsKey("BACK_PRESSED")){
					if(data.getExtras().containsKey("PK_MY_CATCHES")){ // if user hits the back button on the edit catch screen
						// Reloads from the database only when nothing is loaded yet, using the key
						// returned by the editor.
						if(mCatchData == null){
							loadCatchFromPk(data.getExtras().getInt("PK_MY_CATCHES",0)); 
						}
					}

				}
			}
			
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Reported on each start, including returns from child screens.
		NewCommonFunctions.sendGoogleAnalyticsData(this,"Catch Pin Details Screen");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered before any request below is started, so the services' broadcasts can reach
		// this screen.
		registerReceiver();
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		AppInstanceData.isAppInForeground = true;
		NewCommonFunctions.loadAnonymousFishhunterImage(this); 
		// Undoes the early exit set in onPause, so pending image loads can run again.
		mImageFetcher.setExitTasksEarly(false);

		// Also set by launchAccountScreen. The skip covers the whole refresh, including redraw and
		// map, but the receiver above stays registered.
		if (doNotUpdateOnResume) { // this is needed so that after I exit the map view activity, the map does not get updated again 
			doNotUpdateOnResume = false;
			return;
		}
		
		// Delete is checked before update; both finish the screen, so nothing after them runs.
		if(mustDeleteThisCatch){
			mustDeleteThisCatch=false;
			deleteThisCatch();
			return;
		}
		
		if(catchWasUpdated){
			catchWasUpdated=false;
			updatedThisCatch();
			return;
		}
		
		// Owner mode loads from the database only when no serialized catch came with the intent.
		if(isMine){
			if(pkMyCatchesPin>0) {
				// load the catch from the db when only its pk was passed
				if(mCatchData == null){
					loadCatchFromPk(pkMyCatchesPin); 
				}
			}
		}

		// Fetches at most until one server reply has been applied, and never while a comment
		// upload is running.
		if(!isBusyGettingDataFromCommentUpload && !didGetDataFromServer) {
			checkAndGetNewDataFromServer();
		}
		
		// Draws the current local data at once; the server reply, if any, redraws again when it
		// arrives.
		updateScreenValues();
		// Comes after the database load so that currentPosition can come from the stored catch.
		initializeMap();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Broadcasts sent while paused are lost; clearing the busy flags below lets the next
		// resume start a new request.
		unregisterReceiver();    	
		NewCommonFunctions.saveAppInstanceData(this);
		AppInstanceData.isAppInForeground = false;
		isBusyGettingDataFromServer = false;
		isBusyGettingDataFromCommentUpload = false;
		busyIndicatorProgressBar.setVisibility(View.GONE);
		// Work is unpaused but set to exit early, and the cache is flushed so images fetched so
		// far are kept.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}
	
	private void deleteThisCatch(){
		// Reuses the intent that started this screen as the result and adds the delete flag and
		// the catch's local key; this screen deletes nothing itself.
		final Intent intent = getIntent();
		intent.putExtra("DELETE_CATCH","TRUE");
		intent.putExtra("PK_MY_CATCHES", mCatchData.getPkMyCatches());
		setResult(Activity.RESULT_OK,intent);
		finish();
	}
	
	private void updatedThisCatch(){
		// Reports the edit to the caller the same way as a delete, with UPDATED_CATCH and the
		// local key.
		final Intent intent = getIntent();
		intent.putExtra("UPDATED_CATCH","TRUE");
		intent.putExtra("PK_MY_CATCHES", mCatchData.getPkMyCatches());
		setResult(Activity.RESULT_OK,intent);
		finish();
	}

	private boolean checkForValidConnection(boolean showErrorAlert){
		// With showErrorAlert true, a missing connection also shows a toast; every call here
		// passes true.
		if(!IOUtils.checkConnectivity(this)){
			if(showErrorAlert){
				displayNoConnectionAlert();
			}
			return false;
		}
		return true;
	}

	private void displayNoConnectionAlert() {
		NewCommonFunctions.showCenterToast(this.getApplicationContext(), getResources().getString(R.string.you_need_a_valid_internet_connection), Toast.LENGTH_SHORT);
	}

	//dynamically sets how many comments can show on the comments list
	private void setCommentsListViewLayout() {
		// With comments, the gallery is half the shorter side, and the list is half the shorter
		// side in landscape or half the longer side in portrait. For 1080 by 1920 that gives a 540
		// gallery and a 960 list in portrait, or 540 in landscape. Without comments the gallery is
		// 1080 square and the list is 0.
		if(mCatchData !=null && mCatchData.getCommentDataList() != null && mCatchData.getCommentDataList().size() >0){
			imageViewThumbGalleryLayout.getLayoutParams().height=viewWidth/2;
			
			if(NewCommonFunctions.getScreenOrientation(this) == Configuration.ORIENTATION_LANDSCAPE ){
				catchDetailsFragmentCommentsListRelativeLayout.getLayoutParams().height=viewWidth/2;	
			}else{
				catchDetailsFragmentCommentsListRelativeLayout.getLayoutParams().height=viewHeight/2;
			}
		}else{
			imageViewThumbGalleryLayout.getLayoutParams().height=viewWidth;	
			catchDetailsFragmentCommentsListRelativeLayout.getLayoutParams().height=0;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Runs only when the activity handles configuration changes itself; the redraw re-picks
		// the list height for the new orientation.
		updateScreenValues();
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onBackPressed() {
		// The system back key uses the same path as the on-screen back button, so it also closes
		// the options panel first and returns the same result.
		didPressBackButton();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the image cache set up in setupImageManager.
		mImageFetcher.closeCache();
	}

	private void registerReceiver(){    	
		IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");
		// A new receiver is built on each resume and replaces the field, so onPause always
		// unregisters the one most recently registered.
		mReceiver = new BroadcastReceiver (){

			@Override
			public void onReceive(Context context, Intent intent) {
				String broadcastAction;
				broadcastAction=intent.getStringExtra("broadcastAction");
				// Broadcasts without a broadcastAction extra are ignored.
				if(broadcastAction != null){
					performBroadcastAction(context,intent,broadcastAction);
				}
			}

		};
		// Registered as not exported, so apps other than this one cannot send to it.
		ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void unregisterReceiver(){
		unregisterReceiver(mReceiver);
	}

	private boolean dismissAlertFloatingFragment(){
		// Returns whether an alert was showing; the callers here ignore the result.
		if(alertFloatingFragment !=null){

			alertFloatingFragment.removeFragment();
			alertFloatingFragment =null;
			return true;
		}else{
			return false;
		}
	}


	private void updateCatchWithNewCatchDataFromServer() {

		// Copies the server's values from the shared AppInstanceData.catchData into the current
		// object. The server id, local key, creation timestamp and location name are not copied,
		// and the local location is kept unless it is null.
		if(AppInstanceData.catchData != null){
			mCatchData.setUserInfo(AppInstanceData.catchData.getUserInfo());
			mCatchData.setFirstImageName(AppInstanceData.catchData.getFirstImageName());
			mCatchData.setSecondImageName(AppInstanceData.catchData.getSecondImageName());
			mCatchData.setThirdImageName(AppInstanceData.catchData.getThirdImageName());
			mCatchData.setFourthImageName(AppInstanceData.catchData.getFourthImageName());
			mCatchData.setSpeciesName(AppInstanceData.catchData.getSpeciesName());
			mCatchData.setBaitName(AppInstanceData.catchData.getBaitName());
			mCatchData.setCatchNotes(AppInstanceData.catchData.getCatchNotes());
			mCatchData.setIsPrivateLocation(AppInstanceData.catchData.getIsPrivateLocation());
			mCatchData.setNumberOfComments(AppInstanceData.catchData.getNumberOfComments());
			mCatchData.setSpeciesIdx(AppInstanceData.catchData.getSpeciesIdx());
			mCatchData.setBaitIdx(AppInstanceData.catchData.getBaitIdx());
			mCatchData.setCatchWeight(AppInstanceData.catchData.getCatchWeight());
			mCatchData.setCatchLength(AppInstanceData.catchData.getCatchLength());
			mCatchData.setIsPrivateCatch(AppInstanceData.catchData.getIsPrivateCatch());
			mCatchData.setFkContest(AppInstanceData.catchData.getFkContest());
			mCatchData.setIsShared(AppInstanceData.catchData.getIsShared());
			mCatchData.setRated(AppInstanceData.catchData.isRated());
			mCatchData.setAverageRate(AppInstanceData.catchData.getAverageRate());
			mCatchData.setDidLike(AppInstanceData.catchData.isDidLike());
			mCatchData.setNumberOfLikes(AppInstanceData.catchData.getNumberOfLikes());
			// Comments are replaced by the server's list, and it is this list that
			// updateScreenValues shows.
			mCatchData.setCommentDataList(AppInstanceData.catchData.getCommentDataList());
			if(mCatchData.getCatchLocation() == null){
				mCatchData.setCatchLocation(AppInstanceData.catchData.getCatchLocation());
			}
		}
	}
	
	//This interacts with data received from the server, or error status from loading data.
	private void performBroadcastAction(Context context, Intent intent, String broadcastAction){
		String errorMessage;
		String followType;
		// Both session errors show the same session warning and hide the spinner; the busy flags
		// are left as they are.
		if(broadcastAction.equals("Undefined SessionID") || broadcastAction.equals("Invalid SessionID")){
			dismissAlertFloatingFragment();
			alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this,R.id.catchDetailsFragmentMainRelativeLayout, TAG);
			intent.getStringExtra("ERROR_ENTITY");

			busyIndicatorProgressBar.setVisibility(View.GONE);
		}else if(broadcastAction.equals("ERROR_WITH_STRING")){ // get the error string and show it in an alert

			// Error broadcasts name the service that failed; an unknown name shows no alert and
			// only hides the spinner.
			String errorEntity = intent.getStringExtra("ERROR_ENTITY"); 

			if(errorEntity.equals("GetCatchDataForFkIntentService")){
				dismissAlertFloatingFragment();
				alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), intent.getStringExtra("error"), this,TAG);

			}else if(errorEntity.equals("GetPinInfoModelForFkIntentService")){
				dismissAlertFloatingFragment();
				alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), intent.getStringExtra("error"), this,TAG);

			}else if(errorEntity.equals("FollowUnFollowUserIntentService")){
                dismissAlertFloatingFragment();
                // The request type saved when the follow was sent chooses between the follow and
                // unfollow error text.
                if(savedFollowTypeRequest.equals("FOLLOW")){
                    alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_follow_this_user), this,TAG);
                }else{
                    alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_unfollow_this_user), this,TAG);
                }
            }
			busyIndicatorProgressBar.setVisibility(View.GONE);

		}else if(broadcastAction.equals("ERROR_NO_STRING")){ // a default message is used with an alertView

			String errorEntity = intent.getStringExtra("ERROR_ENTITY");

			if(errorEntity.equals("GetCatchDataForFkIntentService")){
				dismissAlertFloatingFragment();
				alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_data_for_this_catch), this,TAG);

			}else if(errorEntity.equals("GetPinInfoModelForFkIntentService")){
				dismissAlertFloatingFragment();
				alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_data_for_this_pin), this,TAG);

			}else if(errorEntity.equals("UploadCommentIntentService")){
				dismissAlertFloatingFragment();
				alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_upload_your_comment), this,TAG);

            }else if(errorEntity.equals("FollowUnFollowUserIntentService")){

                dismissAlertFloatingFragment();
                if(savedFollowTypeRequest.equals("FOLLOW")){
                    alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_follow_this_user), this,TAG);
                }else{
                    alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_unfollow_this_user), this,TAG);
                }
            }

			busyIndicatorProgressBar.setVisibility(View.GONE);

		}else if ( broadcastAction.equals("ALERT_FRAGMENT_RESULT")) { // do this only for this activity's alertFragment

			String callingEntity = intent.getStringExtra("CALLING_ENTITY");
			// Alert results from other screens carry a different calling entity and are ignored
			// here.
			if(callingEntity.equals(TAG)){
				errorMessage = intent.getStringExtra("RESULT");
				if(errorMessage.equals("OK") || errorMessage.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
					dismissAlertFloatingFragment();
				}
			}

		}else if ( broadcastAction.equals("DID_FINISH_GETTING_CATCH_BY_IDX")) { // new catch data was received from server.

			// Once set, the deleted flag stays set for the life of this screen.
			if(intent.getBooleanExtra("IS_OBJECT_DELETED",false)){
				isObjectdeleted = true;
			}
			// Set before merging, so even a reply for a deleted catch stops later automatic
			// fetches.
			didGetDataFromServer=true;
			updateCatchWithNewCatchDataFromServer();
			updateScreenValues();

			// The busy flag is cleared only after the merged data has been drawn.
			isBusyGettingDataFromServer = false;
			busyIndicatorProgressBar.setVisibility(View.GONE);

		} else if ( broadcastAction.equals("DID_FINISH_FOLLOW_UNFOLLOW")    ) {

            UserInfo userInfo = null;

            if(mCatchData != null){
                userInfo  = mCatchData.getUserInfo();
            }

            // The follow state is taken from the FOLLOW_TYPE returned by the service, not from the
            // request sent.
            if(userInfo != null && intent.hasExtra("FOLLOW_TYPE")){

                followType = intent.getStringExtra("FOLLOW_TYPE");

                if(followType.equals("FollowUser")){
                    userInfo.setUserImFollowing(true);
                    NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.you_are_now_following_this_user), Toast.LENGTH_SHORT);
                }else{
                    userInfo.setUserImFollowing(false);
                    NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.you_are_no_longer_following_this_user), Toast.LENGTH_SHORT);
                }
            }
            // Hidden as INVISIBLE here rather than GONE, so it keeps its space in the layout.
            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
            updateScreenValues();
        } else if ( broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {

			dismissAlertFloatingFragment();
			alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this,TAG);
				

		} else if ( broadcastAction.equals("DID_FINISH_UPLOADING_COMMENT") ) {

			// Despite the variable's name, the extra read here is OBJECT_TYPE; only "10" updates
			// the catch, and other types are only logged.
			String uploadedObjectIDxString= intent.getStringExtra("OBJECT_TYPE");
			if(uploadedObjectIDxString !=null){

				if(uploadedObjectIDxString.equals("10")){
					// object type 10 is a catch

					if(AppInstanceData.catchData !=null){

						// Takes the server's comment list and sets the comment count to its size,
						// so the count stays in step with the list shown.
						mCatchData.setCommentDataList(AppInstanceData.catchData.getCommentDataList());                      
						
						if(mCatchData != null && mCatchData.getCommentDataList() != null){
							mCatchData.setNumberOfComments(mCatchData.getCommentDataList().size()); 
							updateScreenValues();
						}
					}

				}else{
					Log.e(TAG,"unknown object type, objectType="+uploadedObjectIDxString);
				}
			}
			
			busyIndicatorProgressBar.setVisibility(View.GONE);

			// Both busy flags are cleared even when the object type was not recognised.
			isBusyGettingDataFromServer = false;
			isBusyGettingDataFromCommentUpload = false;
		}

	}

	/**
	 * Tweets the image shown on the current gallery page. Index 0, or any index outside 1 to 3,
	 * uses the first image, and an empty slot sends "". The result comes back under request code
	 * TWITTER_REQUEST_CODE.
	 */
	public void shareWithTwitter(){
		if(!checkForValidConnection(true)){
			return;
		}

		// The gallery's current page chooses the image to share.
		int currentIndex = imageViewThumbGalleryLayout.getCurrentIndex();  
		String selectedImagename = "";
		if(mCatchData !=null && mCatchData.getUserInfo() !=null){

			switch(currentIndex){
			default:
				if(checkForNonEmptyAndNonNullString(mCatchData.getFirstImageName())){
					selectedImagename=mCatchData.getFirstImageName();
				}
				break;
			case 1:
				if(checkForNonEmptyAndNonNullString(mCatchData.getSecondImageName())){
					selectedImagename=mCatchData.getSecondImageName();
				}
				break;
			case 2:
				if(checkForNonEmptyAndNonNullString(mCatchData.getThirdImageName())){
					selectedImagename=mCatchData.getThirdImageName();
				}
				break;
			case 3:
				if(checkForNonEmptyAndNonNullString(mCatchData.getFourthImageName())){
					selectedImagename=mCatchData.getFourthImageName();
				}
				break;
			}
			Intent intent = new Intent(this,TweetActivity.class);
			intent.putExtra("TWEET_MODE", 1);
			intent.putExtra("IMAGE_NAME", selectedImagename);
			intent.putExtra("USER_SCREEN_NAME", mCatchData.getUserInfo().getUserScreenName());
			intent.putExtra("USER_IDX", String.valueOf(mCatchData.getUserInfo().getUseridx()) );
			// Cleared before the tweet screen starts.
			AppInstanceData.didShareWithTwitter = false;

			startActivityForResult(intent,Constants.TWITTER_REQUEST_CODE);

		}else{
			dismissAlertFloatingFragment();
			alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_data_for_this_catch), this,TAG);

		}
	}
	
	public void shareWithFaceBook(){
		// Chooses the image the same way as shareWithTwitter, but also requires the last login
		// type to be 1 and starts the share screen without waiting for a result.
		if(!checkForValidConnection(true)){
			return;
		}

		int currentIndex = imageViewThumbGalleryLayout.getCurrentIndex();  
		String selectedImagename = "";
		Log.d(TAG,"didPressShareWithFaceBookButton");

		if(AppInstanceData.myAppData.getLastLoginType() != 1){
			dismissAlertFloatingFragment();
			alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_be_logged_in_with_your_facebook_account_to_post_to_facebook), this,TAG);
			return;
		}
		if(mCatchData !=null && mCatchData.getUserInfo() !=null){

			switch(currentIndex){
			default:
				if(checkForNonEmptyAndNonNullString(mCatchData.getFirstImageName())){
					selectedImagename=mCatchData.getFirstImageName();
				}
				break;
			case 1:
				if(checkForNonEmptyAndNonNullString(mCatchData.getSecondImageName())){
					selectedImagename=mCatchData.getSecondImageName();
				}
				break;
			case 2:
				if(checkForNonEmptyAndNonNullString(mCatchData.getThirdImageName())){
					selectedImagename=mCatchData.getThirdImageName();
				}
				break;
			case 3:
				if(checkForNonEmptyAndNonNullString(mCatchData.getFourthImageName())){
					selectedImagename=mCatchData.getFourthImageName();
				}
				break;
			}
			Intent intent = new Intent(this,FacebookShareActivity.class);
			intent.putExtra("FACEBOOK_POST_MODE", 1);
			intent.putExtra("IMAGE_NAME", selectedImagename);
			intent.putExtra("USER_SCREEN_NAME", mCatchData.getUserInfo().getUserScreenName());
			intent.putExtra("USER_IDX", String.valueOf(mCatchData.getUserInfo().getUseridx()) );
			// Cleared before the share screen starts.
			AppInstanceData.didShareWithFacebook = false;

			startActivity(intent);

		}else{
			dismissAlertFloatingFragment();
			alertFloatingFragment = okFloatingFragment(R.id.catchDetailsFragmentMainRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_data_for_this_catch), this,TAG);

		}

	}	

	public int getScrollableHeight() {
		// Always reports 0.
		return 0;
	}
	
	/**
	 * Row views cached in each row's tag so recycled rows skip the lookups.
	 */
	private class ViewHolder {
		public RelativeLayout commentsUserImageViewRelativeLayout;
		public TextView commentsUserNameTextView;
		public TextView commentsDetailTextView;
		public TextView commentsTimePassedTextView;
	}

	/**
	 * Holds the very list it was given, not a copy, so it shows the list object held by the catch
	 * when it was built.
	 */
	private class CommentsAdapter extends BaseAdapter {
		private ArrayList<CommentData> mCommentsItems;
		private Context mContext;

		public CommentsAdapter(Context context, ArrayList<CommentData> commentItems){

			mContext= context;
			mCommentsItems = commentItems;


		}

		@Override
		public int getCount() {
			return mCommentsItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mCommentsItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from each comment's hashCode, so they are not promised to be unique.
			return mCommentsItems.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Writes the activity's shared holder field; it is only valid until the next row is
			// bound.
			holder = null;
			final CommentData commentData = mCommentsItems.get(position);

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.list_item_commentlist, parent, false);

				holder = new ViewHolder();

				holder.commentsUserImageViewRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.commentsUserImageViewRelativeLayout);
				holder.commentsUserNameTextView= (TextView)convertView.findViewById(R.id.commentsUserNameTextView);
				holder.commentsDetailTextView = (TextView)convertView.findViewById(R.id.commentsDetailTextView);
				holder.commentsTimePassedTextView = (TextView)convertView.findViewById(R.id.commentsTimePassedTextView); 

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if(commentData !=null  ){

				// Name and text are set only when non-empty, so a recycled row keeps the previous
				// comment's name or text when these are empty.
				if(checkForNonEmptyAndNonNullString(commentData.userInfo.getUserScreenName())){
					holder.commentsUserNameTextView.setText(commentData.userInfo.getUserScreenName());
				}
				if(checkForNonEmptyAndNonNullString(commentData.commentString)){
					holder.commentsDetailTextView.setText(commentData.commentString);
				}

				// A new avatar view is made on every bind; the container's tag holds the one added
				// last time, which is removed first so a recycled row never shows two avatars.
				userCommentsImageView = new ImageView(mContext);
				userCommentsImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				userCommentsImageView.setLayoutParams(mImageViewLayoutParams);
				holder.commentsUserImageViewRelativeLayout.removeView((View)holder.commentsUserImageViewRelativeLayout.getTag());
				holder.commentsUserImageViewRelativeLayout.addView(userCommentsImageView);
				holder.commentsUserImageViewRelativeLayout.setTag(userCommentsImageView);
				userCommentsImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.fishhunter_round_blue));
				if(checkForNonEmptyAndNonNullString(commentData.userInfo.getUserProfileImage())){
					// Loads the full profile image name, not the huge thumbnail used for the
					// owner's icon above.
					mImageFetcher.loadImage(directoryUrl+commentData.userInfo.getUserProfileImage(),userCommentsImageView);
				}
				// Shows how long ago the comment was posted, not its date.
				String timePassedString = NewCommonFunctions.getTimePassedForDate(getApplicationContext(),commentData.commentDate);
				holder.commentsTimePassedTextView.setText(timePassedString);

				// A tap on the avatar opens the commenter's profile picture full screen, but only
				// when they have one.
				userCommentsImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(checkForNonEmptyAndNonNullString(commentData.userInfo.getUserProfileImage())){
							showPictureActivityForImageName(commentData.userInfo.getUserProfileImage(),commentData.userInfo.getUserScreenName(),commentData.userInfo.getUseridx());
						}
					}
				});
			}
			return convertView;
		}

	}

}
