/*
 * Shows a scrolling list of sonar thumbnails, loaded through a SonarImageFetcher with a cache,
 * from URL arrays copied out of AppInstanceData. onCreate reads the intent extras, wires the
 * views, adapter and fetcher, then sets the title. onResume registers a broadcast receiver and,
 * while no thumbnail URLs are held, runs the login and connectivity checks that show the progress
 * bar. Broadcasts are routed by their "broadcastAction" extra to performBroadcastAction, which
 * either swaps the single alert fragment or, on the finished-catches message, takes in the URL
 * arrays and rebuilds the adapter.
 */
package com.velnevel.fishhunter;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageCache;
import com.velnevel.fishhunter.SonarImageGrid.SonarImageFetcher;
import com.velnevel.fishhunter.SonarImageGrid.SonarRecyclingImageView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

public class SonarImageListViewActivity extends FragmentActivity {
	private static final String TAG = "SonarImageListViewActivity";
	private TextView titleTextView;

	private static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * Set from the SKIP_LOGIN_CHECK extra; when true, getDataFromServer goes straight to the
	 * connectivity check.
	 */
	public boolean skipLoginCheck = false;
	public String screenTitle = "SonarImageListView";
	private AlertFloatingFragment alertFloatingFragment;

	/**
	 * Pixel size read from the image_bigthumbnail_size dimension and handed to the
	 * SonarImageFetcher constructor.
	 */
	private int mImageThumbSize;

	private SonarImageAdapter sonarImageAdapter;
	private SonarImageFetcher mImageFetcher;
	/**
	 * Static, so these arrays outlive any one activity instance; createControlReferences resets
	 * both to empty on every onCreate, and loadAllImages points them at the AppInstanceData
	 * arrays. The adapter reads sonarImageThumbUrls directly, so its length is the row count.
	 */
	public static String[] sonarImageUrls;
	public static String[] sonarImageThumbUrls;
	
	private ListView sonarListView;
	private ProgressBar sonarImageListViewProgressBar;
    private BroadcastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_sonar_image_listview);
		decodeExtras();
		createControlReferences();
		setupTitle();
	}

	private void setupTitle(){
		titleTextView.setText(screenTitle);
	}
	
	/**
	 * Missing extras leave the defaults, false and "SonarImageListView", in place.
	 */
	private void decodeExtras(){
		if (getIntent().hasExtra("SKIP_LOGIN_CHECK")) {
			skipLoginCheck = getIntent().getBooleanExtra("SKIP_LOGIN_CHECK",false);
        }   
		if (getIntent().hasExtra("SCREEN_TITLE")) {
        	screenTitle = getIntent().getStringExtra("SCREEN_TITLE");
        }
	}
	
	/**
	 * Must run before setupTitle, which needs titleTextView, and before onResume, which uses
	 * mImageFetcher and sonarImageAdapter created here.
	 */
	private void createControlReferences(){	
        // Empty arrays make the first adapter report zero rows and make onResume's length check
        // request data.
        sonarImageUrls = new String[]{};
        sonarImageThumbUrls = new String[]{};		
		sonarListView = (ListView)findViewById(R.id.listView);
		titleTextView = (TextView)findViewById(R.id.titleTextView);
		sonarImageListViewProgressBar = (ProgressBar)findViewById(R.id.sonarImageListViewProgressBar);
		
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_bigthumbnail_size);

		sonarImageAdapter = new SonarImageAdapter(this);
		sonarListView.setAdapter(sonarImageAdapter);
        // Pause image loading while the list is flinging
		sonarListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Work is paused only while flinging; idle or touch scrolling resumes it so
				// visible rows fill in.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						mImageFetcher.setPauseWork(true);
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,  int visibleItemCount, int totalItemCount) {
			}
		});
        // Set up our image fetcher
        SonarImageCache.SonarImageCacheParams cacheParams = new SonarImageCache.SonarImageCacheParams(this, IMAGE_CACHE_DIR);
        // Set memory cache to 25% of app memory
        cacheParams.setMemCacheSizePercent(0.25f);

        mImageFetcher = new SonarImageFetcher(this, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.anonymous_fishhunter_170x170);
        // The cache is attached through the support fragment manager with the memory share set
        // above.
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}
	
	/**
	 * Returns false when there is no connectivity, showing the no-connection alert only if
	 * alertIfNotValid is true.
	 */
	private boolean checkForValidConnection(boolean alertIfNotValid){
		if(!IOUtils.checkConnectivity(this)){		
			if(alertIfNotValid){
				displayNoConnectionAlert();
			}
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Any current alert is removed first, so at most one alert fragment sits on
	 * rootRelativeLayout; the same pattern is used for every alert in this class.
	 */
	private void displayNoConnectionAlert(){
		dismissAlertFloatingFragment();
		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.rootRelativeLayout,50, getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), this, "SonarImageListViewActivity");
	}

	private void dismissAlertFloatingFragment(){
		if(alertFloatingFragment!=null){
			alertFloatingFragment.removeFragment();
			alertFloatingFragment = null;
		}
	}
	
    /**
     * The session-ID and both error branches act only when ERROR_ENTITY is "something": they hide
     * the progress bar and replace the alert.
     */
    public void performBroadcastAction(Context context, Intent intent, String bMessage){
        if(bMessage.equals("Undefined SessionID") ||  bMessage.equals("Invalid SessionID")){
        	if(intent.getStringExtra("ERROR_ENTITY").equals("something")){
				sonarImageListViewProgressBar.setVisibility(View.INVISIBLE);
        		dismissAlertFloatingFragment();
        		alertFloatingFragment = NewCommonFunctions.warnForInvalidSessionID(this, R.id.rootRelativeLayout, "SonarImageListViewActivity");

            }    
        }else if(bMessage.equals("ALERT_FRAGMENT_RESULT")){
            // Alert results carry the tag passed when the alert was created; only those tagged
            // with this activity's name are handled, and both OK and
            // DISMISS_ALERT_FLOATING_FRAGMENT just close the alert.
            if(intent.getStringExtra("CALLING_ENTITY").equals("SonarImageListViewActivity")){
            	String result = intent.getStringExtra("RESULT");
          		if(result.equals("OK")){
            		dismissAlertFloatingFragment();
            	}else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
            		dismissAlertFloatingFragment();
            	}
            }
        }else if(bMessage.equals("DID_RECEIVE_NEW_NOTIFICATION")){
    		dismissAlertFloatingFragment();
    		// The alert body is the notification text from the "message" extra.
    		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.rootRelativeLayout,50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, "SonarImageListViewActivity");
        }else if(bMessage.equals("ERROR_WITH_STRING")){
        	if(intent.getStringExtra("ERROR_ENTITY").equals("something")){
				sonarImageListViewProgressBar.setVisibility(View.INVISIBLE);
        		dismissAlertFloatingFragment();
        		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.rootRelativeLayout,50, getString(R.string.sorry), getResources().getString(R.string.generic_get_data_from_server_error), this, "SonarImageListViewActivity");
            }
        }else if(bMessage.equals("ERROR_NO_STRING")){
        	if(intent.getStringExtra("ERROR_ENTITY").equals("something")){
				sonarImageListViewProgressBar.setVisibility(View.INVISIBLE);
        		dismissAlertFloatingFragment();
        		alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.rootRelativeLayout,50, getString(R.string.sorry), getResources().getString(R.string.generic_get_data_from_server_error), this, "SonarImageListViewActivity");
            }
        }else if(bMessage.equals("DID_FINISH_GETTING_CATCHES_FOR_SONAR_IMAGES")){
        	Log.d(TAG, "DID_FINISH_GETTING_CATCHES_FOR_SONAR_IMAGES");
			sonarImageListViewProgressBar.setVisibility(View.INVISIBLE);
			loadAllImages();
        }
    }
	
	/**
	 * Assigns the shared array references, then installs a fresh adapter so the list re-reads the
	 * row count from the new thumbnail array.
	 */
	private void loadAllImages(){
		sonarImageUrls = AppInstanceData.allImagesList;
		sonarImageThumbUrls = AppInstanceData.allImagesThumbList;
		sonarImageAdapter = new SonarImageAdapter(this);
		sonarListView.setAdapter(sonarImageAdapter);
		sonarListView.invalidate();
	}

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        // Undoes the setExitTasksEarly(true) made in onPause so loading runs again.
        mImageFetcher.setExitTasksEarly(false);
        sonarImageAdapter.notifyDataSetChanged();      
        // Only when no thumbnails are held, as after onCreate's reset; resuming after the images
        // have loaded skips the request.
        if(sonarImageThumbUrls.length==0){
        	getDataFromServer();	 	
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Paired with registerReceiver in onResume, so broadcasts are handled only between
        // onResume and onPause; each onResume registers a new receiver object.
        unregisterReceiver();
    	mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        // Pending cache data is flushed on every pause; the cache is closed only in onDestroy.
        mImageFetcher.flushCache();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    private void registerReceiver(){
      	IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
    	mReceiver = new BroadcastReceiver() { 
    	    @Override
    	    public void onReceive(Context context, Intent intent) { 	   
    	    	// The action name is carried in the "broadcastAction" extra
    	    	String action=intent.getStringExtra("broadcastAction");
    	    	if(action!=null){
    	    		performBroadcastAction(context,intent,action);
    	    	}
    	    } 
    	};
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    
    private void unregisterReceiver(){
        this.unregisterReceiver(mReceiver);
    }   

	private boolean checkIfLoggedIn(){
		if(!AppInstanceData.myAppData.getIsUserLoggedIn()){
			dismissAlertFloatingFragment();
			alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.rootRelativeLayout,50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_must_login_to_use_this_function), this, "SonarImageListViewActivity");			
			return false;
		}else{
			return true;
		}
	}

	private void getDataFromServer(){
		// True when skipLoginCheck is set or the user is logged in; with skipLoginCheck true, &&
		// short-circuits and checkIfLoggedIn is never called, so no login alert appears. With it
		// false and the user logged out, the login alert shows and nothing more happens.
		if((!skipLoginCheck && !checkIfLoggedIn())?false:true){
			if(checkForValidConnection(true)){ 
				// The bar stays visible until the finished-catches or an error broadcast hides it.
				sonarImageListViewProgressBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Reads the outer static thumbnail array at each call, so it reflects whatever array is
	 * current when the list asks.
	 */
	private class SonarImageAdapter extends BaseAdapter {
	    private final Context mContext;
	    private AbsListView.LayoutParams mImageViewLayoutParams;


	    public SonarImageAdapter(Context context) {
	        super();
	        mContext = context;
	        // MATCH_PARENT in both directions makes each image fill its row's LinearLayout.
	        mImageViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
	    }

	    @Override
	    public int getCount() {
	    	return sonarImageThumbUrls.length;
	    }

	    @Override
	    public Object getItem(int position) {
	        return sonarImageThumbUrls[position];
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder holder;
	        // A new row inflates the layout, creates the image view in code, adds it to the
	        // container and keeps the holder in the view's tag.
	        if (convertView == null) { 
	            LayoutInflater inflater =((Activity)mContext).getLayoutInflater();
	            convertView = inflater.inflate(R.layout.list_item_for_sonar_listview, parent, false);
	        	holder = new ViewHolder();
		        holder.sonarRecyclingImageViewLinearLayout = (LinearLayout) convertView.findViewById(R.id.sonarRecyclingImageViewLinearLayout);        
		        holder.sonarRecyclingImageView = new SonarRecyclingImageView(mContext);
		        holder.sonarRecyclingImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		        holder.sonarRecyclingImageView.setLayoutParams(mImageViewLayoutParams);
		        holder.sonarRecyclingImageViewLinearLayout.addView(holder.sonarRecyclingImageView);
		        convertView.setTag(holder);
	        }else {
	        	// A recycled row reuses its holder, so no second image view is added and the
	        	// fetcher simply loads the new URL into the existing one.
	        	holder = (ViewHolder) convertView.getTag();
	        }
	        // Load the image asynchronously into the ImageView
	        mImageFetcher.loadImage(sonarImageThumbUrls[position], holder.sonarRecyclingImageView);
	        return convertView;
	    }



	}
	
	/**
	 * Caches a row's container and image view so getView skips repeated lookups on recycled rows.
	 */
	private class ViewHolder{
		public LinearLayout sonarRecyclingImageViewLinearLayout;
		public ImageView sonarRecyclingImageView;
	}
}
