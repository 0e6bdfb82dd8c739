/*
 * Shows a scrolling list of catches, each row a swipeable gallery of up to four thumbnails loaded
 * asynchronously through a disk- and memory-cached image fetcher. onCreate reads the intent
 * extras, wires the list, adapter and fetcher, and onResume registers a broadcast receiver and
 * asks for data when the list is empty. Results arrive as app broadcasts routed through
 * performBroadcastAction, which hides the progress bar and rebuilds the adapter. Tapping a
 * thumbnail opens PictureActivity, but only when the image is cached or a connection is available.
 * Alerts share the single alertFloatingFragment slot, so any new alert first dismisses the one
 * already shown.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.customViews.ThumbGalleryLayout;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CatchData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;

import java.util.ArrayList;

/**
 * The adapter and holder are inner classes so getView can reach mImageFetcher and
 * didPressImageView on the enclosing activity.
 */
public class SonarThumbGalleryListViewActivity extends FragmentActivity {

	//region Local Constants
	private static final String TAG = "SonarThumbGalleryListViewActivity";
	//endregion

	public boolean skipLoginCheck = false;
	/**
	 * Default title, kept unless the launching intent supplies SCREEN_TITLE.
	 */
	public String screenTitle = "SonarImageListView";

	private static final String IMAGE_CACHE_DIR = "thumbs";
	/**
	 * Pixel size from image_bigthumbnail_size, passed to the fetcher as the size it loads
	 * thumbnails at.
	 */
	private int mImageThumbSize;
	private SonarImageFetcher mImageFetcher;

	private ListView sonarListView;
	private TextView titleTextView;
	private ProgressBar sonarImageListViewProgressBar;

	private SonarImageAdapter sonarImageAdapter;
	private String directoryUrl;
	/**
	 * Shared list backing every adapter instance; the adapter's getCount, getItem and getItemId
	 * read this field directly rather than the adapter's own copy of the reference.
	 */
	private ArrayList<CatchData> catchDataArrayList;
	private BroadcastReceiver mReceiver;
	/**
	 * Holds at most one visible alert; it is nulled on dismiss so a second dismiss does nothing.
	 */
	private AlertFloatingFragment alertFloatingFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_sonar_image_listview);
		// Extras must be decoded before setupTitle so an incoming SCREEN_TITLE replaces the
		// default.
		decodeExtras();
		createControlReferences();
		setupTitle();
		// Assigned after createControlReferences, so the adapter built there captured directoryUrl
		// before this assignment; loadDataAndRefreshScreen later builds an adapter that reads the
		// assigned value.
		directoryUrl = Constants.IMAGES_URL;
	}

	private void setupTitle() {
		titleTextView.setText(screenTitle);
	}

	private void decodeExtras() {
		// Each extra is read only when present, so absent extras leave the field defaults (false
		// and the default title) in place.
		if (getIntent().hasExtra("SKIP_LOGIN_CHECK")) {
			skipLoginCheck = getIntent().getBooleanExtra("SKIP_LOGIN_CHECK", false);
		}
		if (getIntent().hasExtra("SCREEN_TITLE")) {
			screenTitle = getIntent().getStringExtra("SCREEN_TITLE");
		}
	}

	private void createControlReferences() {
		catchDataArrayList = new ArrayList<CatchData>();
		sonarListView = (ListView) findViewById(R.id.listView);
		titleTextView = (TextView) findViewById(R.id.screenTitleTextView);
		sonarImageListViewProgressBar = (ProgressBar) findViewById(R.id.sonarImageListViewProgressBar);
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_bigthumbnail_size);
		sonarImageAdapter = new SonarImageAdapter(this, catchDataArrayList, directoryUrl);
		sonarListView.setAdapter(sonarImageAdapter);
		// The listener is attached before mImageFetcher exists below; this works because scroll
		// callbacks only fire after onCreate has finished.
		sonarListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Pause fetcher to ensure smoother scrolling when flinging
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mImageFetcher.setPauseWork(true);
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// The cache params go to the fetcher through addImageCache together with the support
		// fragment manager.
		final SonarImageCache.SonarImageCacheParams cacheParams =
				new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

		// The ImageFetcher takes care of loading images into our ImageView children asynchronously
		mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.anonymous_fishhunter_170x170);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}

	/**
	 * Returns false when there is no connectivity and, if showAlert is true, also shows the
	 * no-connection alert; callers use the result to decide whether to continue.
	 */
	private boolean checkForValidConnection(boolean showAlert) {
		if (!IOUtils.checkConnectivity(this)) {
			if (showAlert) {
				displayNoConnectionAlert();
			}
			return false;
		}
		return true;
	}

	private void displayNoConnectionAlert() {
		// Clears any current alert first so alertFloatingFragment only ever references the alert
		// on screen.
		dismissAlertFloatingFragment();
		alertFloatingFragment = DialogUtils.okFloatingFragment(
				R.id.rootRelativeLayout,
				50,
				getString(R.string.sorry),
				getResources().getString(R.string.you_need_a_valid_internet_connection),
				this,
				TAG);
	}

	private void dismissAlertFloatingFragment() {
		if (alertFloatingFragment != null) {
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}

	/**
	 * Dispatches on the broadcastAction string pulled out by the receiver; actions not listed here
	 * are ignored, as are the empty error and session branches.
	 */
	public void performBroadcastAction(Context context, Intent intent, String action) {
		if ((action.equals("Undefined SessionID")) || (action.equals("Invalid SessionID"))) {
			// Session errors are not handled on this screen
		} else if (action.equals("ALERT_FRAGMENT_RESULT")) {
			// Only alert results tagged with this activity's TAG are handled, so results from
			// alerts opened by other screens leave this screen's alert alone.
			if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
				final String result = intent.getStringExtra("RESULT");
				// Both the OK result and the explicit dismiss result close the alert the same way.
				if (result.equals("OK")) {
					dismissAlertFloatingFragment();
				} else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
					dismissAlertFloatingFragment();
				}
			}
		} else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
			dismissAlertFloatingFragment();
			// A new notification replaces any open alert with one showing the notification's
			// message extra.
			alertFloatingFragment = DialogUtils.okFloatingFragment(
					R.id.rootRelativeLayout, 50,
					getResources().getString(R.string.new_notification),
					intent.getExtras().getString("message"),
					SonarThumbGalleryListViewActivity.this, TAG);
		} else if (action.equals("ERROR_WITH_STRING")) {
		} else if (action.equals("ERROR_NO_STRING")) {
		} else if (action.equals("DID_FINISH_GETTING_CATCHES_FOR_SONAR_IMAGES")) {
			Log.d(TAG, "DID_FINISH_GETTING_CATCHES_FOR_SONAR_IMAGES");
			// Hides the spinner that getDataFromServer made visible before the list is rebuilt.
			sonarImageListViewProgressBar.setVisibility(View.INVISIBLE);
			loadDataAndRefreshScreen();
		}
	}

	private void loadDataAndRefreshScreen() {
		// Builds a fresh adapter over the same shared list and sets it on the list, so rows are
		// recreated with the current directoryUrl.
		sonarImageAdapter = new SonarImageAdapter(this, catchDataArrayList, directoryUrl);
		sonarListView.setAdapter(sonarImageAdapter);
		sonarListView.invalidate();
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
		// Undoes the exit-early flag that onPause sets, so the fetcher loads images again after
		// the screen returns.
		mImageFetcher.setExitTasksEarly(false);
		// Refreshes rows in case the shared list changed while paused.
		sonarImageAdapter.notifyDataSetChanged();
		// Data is requested only when the list is empty, so returning to a populated screen does
		// not request again.
		if (catchDataArrayList.size() == 0) {
			getDataFromServer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Receiver registration is paired with onResume, so broadcasts are only handled while the
		// screen is in the foreground.
		unregisterReceiver();
		// Clears any pause left by a fling before the fetcher is told to exit tasks early and
		// flush its cache.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cache is closed only on destroy, after the flush done in every onPause.
		mImageFetcher.closeCache();
	}

	private void registerReceiver() {
		// Create filter for the broadcast intent
		IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
		// A new receiver object is created on every onResume and replaces the previous one in
		// mReceiver, which onPause then unregisters.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getStringExtra("broadcastAction");
				// Intents without a broadcastAction extra are dropped before dispatch.
				if (action != null) {
					performBroadcastAction(context, intent, action);
				}
			}

		};
		// RECEIVER_NOT_EXPORTED keeps the receiver from getting broadcasts sent by other apps.
		ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void unregisterReceiver() {
		unregisterReceiver(mReceiver);
	}

	private boolean checkIfLoggedIn() {
		boolean toReturn = true;
		// When the user is not logged in this shows the login alert and returns false; otherwise
		// it returns true and shows nothing.
		if (!AppInstanceData.myAppData.getIsUserLoggedIn()) {
			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(
					R.id.rootRelativeLayout, 50, getResources().getString(R.string.sorry),
					getResources().getString(R.string.you_must_login_to_use_this_function),
					SonarThumbGalleryListViewActivity.this, TAG);
			toReturn = false;
		}
		return toReturn;
	}
	private void getDataFromServer() {
		// skipLoginCheck short-circuits the login check, so a caller passing SKIP_LOGIN_CHECK true
		// skips the login alert and goes straight to the connection check.
		if (skipLoginCheck || checkIfLoggedIn()) {
			if (checkForValidConnection(true)) {
				sonarImageListViewProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Opens the full image for the tapped thumbnail; imageIndex is the gallery slot, e.g. 2
	 * selects the third image name, and any value outside 1 to 3 falls back to the first.
	 */
	private void didPressImageView(CatchData catchData, int imageIndex) {
		if (catchData != null) {
			String imageName;
			switch (imageIndex) {
				case 1:
					imageName = catchData.getSecondImageName();
					break;
				case 2:
					imageName = catchData.getThirdImageName();
					break;
				case 3:
					imageName = catchData.getFourthImageName();
					break;
				case 0:
				default:
					imageName = catchData.getFirstImageName();
					break;
			}

			// An empty or null name for the chosen slot does nothing.
			if (CommonFunctions.checkForNonEmptyAndNonNullString(imageName)) {
				Log.d(TAG, "didPressImageView " + imageName);
				Intent i = CommonFunctions.getIntentWithNoTransitionAnimation(this, PictureActivity.class);
				i.putExtra("IMAGE_NAME", imageName);
				i.putExtra("USER_IDX", String.valueOf(catchData.getUserInfo().getUseridx()));
				i.putExtra("IMAGE_MODE", 1);
				if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getCatchNotes())) {
					i.putExtra("IMAGE_NOTES", catchData.getCatchNotes());
				}
				// A cached file opens without a network check; otherwise the activity starts only
				// when connected, and the no-connection alert is shown if not.
				if (CommonFunctions.checkForFileInCache(imageName, CommonFunctions.getCacheDir(getApplicationContext()))) {
					startActivity(i);
				} else {
					if (checkForValidConnection(true)) {
						startActivity(i);
					}
				}

			}
		}
	}

	/**
	 * Caches each row's views in the row's tag so recycled rows skip findViewById and reuse the
	 * four image views created for them.
	 */
	private class ViewHolder {
		public ImageView anonymousImageView;
		public RelativeLayout imagesThumbGalleryRelativeLayout;
		public RelativeLayout imageRelativeLayout1;
		public RelativeLayout imageRelativeLayout2;
		public RelativeLayout imageRelativeLayout3;
		public RelativeLayout imageRelativeLayout4;
		public ThumbGalleryLayout imagesThumbGalleryLayout;
		public ImageView sonarRecyclingImageView1;
		public ImageView sonarRecyclingImageView2;
		public ImageView sonarRecyclingImageView3;
		public ImageView sonarRecyclingImageView4;
	}

	private class SonarImageAdapter extends BaseAdapter {

		private final Context mContext;
		private ArrayList<CatchData> mCatchDataArrayList = null;
		/**
		 * One LayoutParams instance set on every image view the adapter creates, making each fill
		 * its container.
		 */
		private AbsListView.LayoutParams mImageViewLayoutParams;
		private String mDirectoryUrl = "";

		public SonarImageAdapter(Context context, ArrayList<CatchData> catchDataArrayList, String directoryUrl) {
			super();
			mContext = context;
			mCatchDataArrayList = catchDataArrayList;
			mImageViewLayoutParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mDirectoryUrl = directoryUrl;
		}

		@Override
		public int getCount() {
			return catchDataArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return catchDataArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return catchDataArrayList.get(position).hashCode();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup container) {
			ViewHolder holder;
			// New rows are inflated and get four image views added to their containers exactly
			// once; recycled rows take their holder from the tag, so views are not added twice.
			if (convertView == null) {
				final LayoutInflater layoutInflater =
						((Activity) mContext).getLayoutInflater();
				convertView = layoutInflater.inflate(
						R.layout.list_item_for_sonar_thumb_gallery_listview, container, false);

				holder = new ViewHolder();
				holder.anonymousImageView = (ImageView) convertView.findViewById(R.id.anonymousImageView);
				holder.imagesThumbGalleryRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.imagesThumbGalleryRelativeLayout);
				holder.imagesThumbGalleryLayout = (ThumbGalleryLayout) convertView.findViewById(R.id.imagesThumbGalleryLayout);
				holder.imageRelativeLayout1 = (RelativeLayout) convertView.findViewById(R.id.imageRelativeLayout1);
				holder.imageRelativeLayout2 = (RelativeLayout) convertView.findViewById(R.id.imageRelativeLayout2);
				holder.imageRelativeLayout3 = (RelativeLayout) convertView.findViewById(R.id.imageRelativeLayout3);
				holder.imageRelativeLayout4 = (RelativeLayout) convertView.findViewById(R.id.imageRelativeLayout4);
				holder.sonarRecyclingImageView1 = new SonarRecyclingImageView(mContext);
				holder.sonarRecyclingImageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.sonarRecyclingImageView1.setLayoutParams(mImageViewLayoutParams);
				holder.imageRelativeLayout1.addView(holder.sonarRecyclingImageView1);
				holder.sonarRecyclingImageView2 = new SonarRecyclingImageView(mContext);
				holder.sonarRecyclingImageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.sonarRecyclingImageView2.setLayoutParams(mImageViewLayoutParams);
				holder.imageRelativeLayout2.addView(holder.sonarRecyclingImageView2);
				holder.sonarRecyclingImageView3 = new SonarRecyclingImageView(mContext);
				holder.sonarRecyclingImageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.sonarRecyclingImageView3.setLayoutParams(mImageViewLayoutParams);
				holder.imageRelativeLayout3.addView(holder.sonarRecyclingImageView3);
				holder.sonarRecyclingImageView4 = new SonarRecyclingImageView(mContext);
				holder.sonarRecyclingImageView4.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.sonarRecyclingImageView4.setLayoutParams(mImageViewLayoutParams);
				holder.imageRelativeLayout4.addView(holder.sonarRecyclingImageView4);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Every branch below either sets or clears a listener and visibility, so a recycled
			// row never keeps the previous catch's images or click targets.
			final CatchData catchData = mCatchDataArrayList.get(position);
			if (catchData != null) {

				int swipeViewsCounter = 0;

				// Without a first image the row shows the anonymous placeholder and hides the
				// gallery; with one, the first thumbnail loads and slot 0 is shown.
				if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFirstImageName())) {
					String imageUrl = CommonFunctions.getBigThumbImageName(catchData.getFirstImageName());
					// Thumbnail URLs are the directory URL followed by the big-thumb form of the
					// stored image name.
					mImageFetcher.loadImage(mDirectoryUrl + imageUrl, holder.sonarRecyclingImageView1);
					holder.imagesThumbGalleryLayout.setCustomScrollBarVisibility(View.VISIBLE);
					holder.imagesThumbGalleryLayout.setGalleryVisibilityAt(0, true);
					holder.anonymousImageView.setVisibility(View.GONE);
					holder.imagesThumbGalleryRelativeLayout.setVisibility(View.VISIBLE);
					holder.sonarRecyclingImageView1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							didPressImageView(catchData, 0);
						}
					});
					swipeViewsCounter++;
				} else {
					holder.imagesThumbGalleryLayout.setCustomScrollBarVisibility(View.INVISIBLE);
					holder.anonymousImageView.setVisibility(View.VISIBLE);
					holder.imagesThumbGalleryRelativeLayout.setVisibility(View.GONE);
					holder.sonarRecyclingImageView1.setOnClickListener(null);
				}

				// This tests the ThumbGalleryLayout's own visibility, not
				// imagesThumbGalleryRelativeLayout, which the else branch above sets to GONE.
				if (holder.imagesThumbGalleryLayout.getVisibility() != View.GONE) {
					if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getSecondImageName())) {
						String imageUrl = CommonFunctions.getBigThumbImageName(catchData.getSecondImageName());
						mImageFetcher.loadImage(mDirectoryUrl + imageUrl, holder.sonarRecyclingImageView2);
						holder.imagesThumbGalleryLayout.setGalleryVisibilityAt(1, true);
						holder.sonarRecyclingImageView2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								didPressImageView(catchData, 1);
							}
						});
						swipeViewsCounter++;
					} else {
						holder.imagesThumbGalleryLayout.setGalleryVisibilityAt(1, false);
						holder.sonarRecyclingImageView2.setOnClickListener(null);
					}
					if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getThirdImageName())) {
						String imageUrl = CommonFunctions.getBigThumbImageName(catchData.getThirdImageName());
						mImageFetcher.loadImage(mDirectoryUrl + imageUrl, holder.sonarRecyclingImageView3);
						holder.imagesThumbGalleryLayout.setGalleryVisibilityAt(2, true);
						holder.sonarRecyclingImageView3.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								didPressImageView(catchData, 2);
							}
						});
						swipeViewsCounter++;
					} else {
						holder.imagesThumbGalleryLayout.setGalleryVisibilityAt(2, false);
						holder.sonarRecyclingImageView3.setOnClickListener(null);
					}
					if (CommonFunctions.checkForNonEmptyAndNonNullString(catchData.getFourthImageName())) {
						String imageUrl = CommonFunctions.getBigThumbImageName(catchData.getFourthImageName());
						mImageFetcher.loadImage(mDirectoryUrl + imageUrl, holder.sonarRecyclingImageView4);
						holder.imagesThumbGalleryLayout.setGalleryVisibilityAt(3, true);
						holder.sonarRecyclingImageView4.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								didPressImageView(catchData, 3);
							}
						});
						swipeViewsCounter++;
					} else {
						holder.imagesThumbGalleryLayout.setGalleryVisibilityAt(3, false);
						holder.sonarRecyclingImageView4.setOnClickListener(null);
					}
				}

				// The saved index is read before the listener below is replaced, so the row
				// reopens on the image last swiped to.
				int currentImageIndex = catchData.getCurrentImageIndex();
				// Visibility is rewritten by count, not by slot: with first and third images only,
				// the counter is 2, so slot 1 ends visible and slots 2 and 3 hidden, overriding
				// the per-slot calls above; with no first image the counter is 0 and all four
				// slots are hidden.
				for (int i = 1; i < swipeViewsCounter; i++) {
					holder.imagesThumbGalleryLayout.setGalleryVisibilityAt(i, true);
				}
				for (int i = swipeViewsCounter; i < 4; i++) {
					holder.imagesThumbGalleryLayout.setGalleryVisibilityAt(i, false);
				}
				holder.imagesThumbGalleryLayout.setCurrentGallery(currentImageIndex);
				holder.imagesThumbGalleryLayout.setImageIndexChangeListener(new ThumbGalleryLayout.ThumbGalleryImageIndexChangeListener() {
					@Override
					public void onImageIndexChange(int oldIndex, int newIndex) {
						// Stores the swiped-to index on the catch itself so it survives row
						// recycling and adapter rebuilds.
						catchData.setCurrentImageIndex(newIndex);
					}
				});
			}

			return convertView;
		}
	}

}
