/*
 * Wraps each subclass's layout in a shared template holding a header bar, a five-item bottom
 * navigation menu and a pull tab, and slides those menus open and closed. setContentView inflates
 * the subclass layout and looks for an optional top menu and main content view. It places the
 * layout below the header and gives the pull tab one of three slide handlers. The handlers share
 * isMenuOpen, which is saved across instance state, and mIsMenuAnimating, which blocks taps while
 * the bottom menu moves. onResume registers a receiver for the app's own broadcasts that refreshes
 * the unread badge and forwards to the subclass; onPause unregisters it and saves app instance
 * data.
 */
package com.velnevel.fishhunter.interfaces;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.velnevel.fishhunter.CatchActivity;
import com.velnevel.fishhunter.CatchesActivity;
import com.velnevel.fishhunter.MapsActivity;
import com.velnevel.fishhunter.MoreActivity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.SonarActivity;
import com.velnevel.fishhunter.WeatherActivity;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

// Layouts may contain a main content view "main_content_view" and a top menu "top_menu_view",
// both inside the same RelativeLayout parent.
public abstract class NewDynamicMenuBarActivity	extends FragmentActivity {

	/**
	 * getClass() returns the concrete subclass, so log lines carry the subclass name rather than
	 * this base class.
	 */
	public final String TAG = getClass().getName();
	/**
	 * The subclass layout, inflated without a parent in setContentView and then added to the
	 * template root below the header.
	 */
	private View mainView;
	
	/**
	 * Optional view from the subclass layout; when present it slides together with the top menu.
	 */
	private View mainContentView;
	
	/**
	 * Pull tab whose bitmap comes from drawPullMenuButton; setContentView picks which slide
	 * handler it gets.
	 */
	private ImageView pullMenuButtonImageView;
	
	/**
	 * Bottom menu layout; it moves by the button container's height when the menus close or open.
	 */
	private ViewGroup dynamicMenuLayout;
	private View topMenuView;
	/**
	 * Its height is the distance the bottom menu slides.
	 */
	private ViewGroup dynamicMenuButtonContainer;
	
	private View mapMenuItemView;
	private ImageView mapMenuItemImageView;
	
	private View sonarMenuItemView;
	private ImageView sonarMenuItemImageView;

	private View cameraMenuItemView;
	private ImageView cameraMenuItemImageView;

	private View catchesMenuItemView;
	private ImageView catchesMenuItemImageView;

	private View moreMenuItemView;
	private ImageView moreMenuItemImageView;
	
	/**
	 * Kept per instance, so each activity built on this class tracks the open/closed state of its
	 * own menus.
	 */
	private boolean isMenuOpen = true;

	/**
	 * Only startSlideAnimatorBottomMenu sets and clears this, and every pull tab handler returns
	 * early while it is true. The top menu and content animators run for the same duration, so
	 * this one flag covers all three.
	 */
	private boolean mIsMenuAnimating = false;
	
	private ImageView headerWeatherButton;
	private ImageView notificationBoxImageView;
	private TextView notificationBoxTextView;
	
	/**
	 * Duration used for tap-driven slides; forceMenuCloseOnStart passes 0 instead, so its moves
	 * take effect at once.
	 */
	private int ANIMATE_DURATION_MILISEC = 200;
	
	/**
	 * Set only when the top menu's parent checks in setContentView pass; it selects a top-menu
	 * slide handler over the bottom-only one.
	 */
	private boolean addTopMenu = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// The key is written by onSaveInstanceState; without it the field keeps its default of
			// open.
			if (savedInstanceState.containsKey("IS_MENU_OPEN")) isMenuOpen = savedInstanceState.getBoolean("IS_MENU_OPEN");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Subclasses call this with their layout id instead of the framework version, and the template
	 * root becomes the real content view. The order matters: views are looked up in the template
	 * first, the subclass layout is added, the pull tab handler is chosen, and only then is
	 * super.setContentView called.
	 */
	public void setContentView(int layoutResID) {

		// Every call resets the flag to open. If this runs after onCreate restored the flag
		// from the saved state, the restored value is lost.
		isMenuOpen = true;
		final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mainView = inflater.inflate(layoutResID, null, false);

		topMenuView = (View) mainView.findViewById(R.id.top_menu_view);
		mainContentView =  (View) mainView.findViewById(R.id.main_content_view);
		
		// With no top menu, or when a parent check fails (which only logs an error), addTopMenu
		// stays false and only the bottom menu slides.
		if (topMenuView != null) {

			// With a top menu but no main content, the top menu's parent only has to be a
			// RelativeLayout.
			if (mainContentView == null) {
			
				if (!(topMenuView.getParent() instanceof RelativeLayout)) {
					
					Log.e(TAG, "Please set your parent view of main content and top view inside of a same RelativeLayout");
				} else {
					addTopMenu = true;
				}
				
			} else {
				
				ViewParent mainContentParent = mainContentView.getParent();
				ViewParent topMenuParent = topMenuView.getParent();
				
				// Both views must share the same parent, and that parent must be a RelativeLayout,
				// because the RelativeLayout params and the CENTER_HORIZONTAL rule below rely on
				// it.
				if (mainContentParent == topMenuParent) {
					
					if (!(mainContentParent instanceof RelativeLayout)) {
						
						Log.e(TAG, "Please set your parent view of main content and top view inside of a same RelativeLayout");
					} else {
						RelativeLayout.LayoutParams mainContentParams = (RelativeLayout.LayoutParams) mainContentView.getLayoutParams();
						
						// Change the main content to fill parent so that I can's see the top menu from underneath when user drag the top menu
						RelativeLayout.LayoutParams mainContentNewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						mainContentView.setLayoutParams(mainContentNewParams);

						// Set center horizontal
						setLayoutToCenter(topMenuView);
						addTopMenu = true;
					}
				} else {
					
					Log.e(TAG, "Please set put mainContent and topMenu in a same parent");
				}
			}
		}
		
		
				
		// Template inflated the same way; its root, header, bottom menu and button container are
		// looked up next.
		View baseView = inflater.inflate(R.layout.activity_basic_main_template, null, false);

		final ViewGroup header = (ViewGroup)baseView.findViewById(R.id.header_view);
		dynamicMenuLayout = (ViewGroup) baseView.findViewById(R.id.dynamic_menu_relativelayout);
		RelativeLayout baseViewRooRelativeLayout = (RelativeLayout)baseView.findViewById(R.id.basic_main_root_layout);
		dynamicMenuButtonContainer = (ViewGroup)baseView.findViewById(R.id.menu_container_linearlayout);
		
		// Must run before the handler setup below, which uses the pull tab, the menu images and
		// the item views that init looks up.
		init(baseView);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// In order to reduce the space between HeaderBar and the top menu
		params.setMargins(0, -CommonFunctions.convertDpsToPixel(this, 3), 0, 0);
		
		params.addRule(RelativeLayout.BELOW, R.id.header_view);
		// mainView has no parent, so getRootView returns mainView itself; params place it below
		// the header at full size.
		baseViewRooRelativeLayout.addView(mainView.getRootView(), params);
		
		if (addTopMenu) {
			
			// Without a main content view only the top menu slides, otherwise the content slides with it
			if (mainContentView == null) {
				
				setHandleForBottomTopSlide();
			} else {
				
				setHandleForBottomTopContentSlide();
			}
			
			// Raised within its own parent so the sliding content view does not draw over it.
			topMenuView.bringToFront();
		} else {
			
			setHandleForBottomMenuSlide();
		}
		
		// Raised after the subclass layout, and the bottom menu after the header, so the bottom
		// menu ends up drawn on top of both.
		header.bringToFront();
		dynamicMenuLayout.bringToFront();
		
		// From here findViewById on the activity searches the template, which is why the badge and
		// weather views are looked up only after this call.
		super.setContentView(baseViewRooRelativeLayout);

		// When app data is not loaded, the menus are closed at once before the first frame.
		if (AppInstanceData.myAppData == null) {
						
			forceMenuCloseOnStart();
		}
		
		// Uses the concrete subclass's simple name, so each activity highlights its own item.
		this.setImageOnHighlight(this.getClass().getSimpleName());
		
		//////////////////////////////////////////////// BADGE NOTIFICATION BUTTON //////////////////////////////////////////////////////////////
		notificationBoxImageView = (ImageView) findViewById(R.id.notificationBoxImageView);
		notificationBoxImageView.setOnTouchListener(new TintImageViewOnTouchListener(){
			@Override
 		   	public boolean onSuccessfulClick() {
				
				didPressNotificationBox();
				return false;
			}
		});
		
		notificationBoxTextView = (TextView) findViewById(R.id.notificationBoxTextView);
		
		this.setWeatherButton();

		////////////////// PULL TAB /////////
		pullMenuButtonImageView.setImageBitmap(this.drawPullMenuButton());
		
		this.setBottomMenuImagesForLanguage();
	}

	public abstract void didPressNotificationBox();
	
	/**
	 * French is checked before Russian, and any other language gets the default images. French and
	 * default share the same sonar image.
	 */
	private void setBottomMenuImagesForLanguage() {
		
		if (NewCommonFunctions.checkIfFrench()) {
			
			mapMenuItemImageView.setImageResource(R.drawable.nav_map_fr);
			cameraMenuItemImageView.setImageResource(R.drawable.nav_add_catch_fr);
			sonarMenuItemImageView.setImageResource(R.drawable.nav_sonar_new);
			catchesMenuItemImageView.setImageResource(R.drawable.nav_catches_fr);
			moreMenuItemImageView.setImageResource(R.drawable.nav_more_fr);
		} else if (NewCommonFunctions.checkIfRussian()) {
			
			mapMenuItemImageView.setImageResource(R.drawable.nav_map_ru);
			cameraMenuItemImageView.setImageResource(R.drawable.nav_add_catch_ru);
			sonarMenuItemImageView.setImageResource(R.drawable.nav_sonar_ru);
			catchesMenuItemImageView.setImageResource(R.drawable.nav_catches_ru);
			moreMenuItemImageView.setImageResource(R.drawable.nav_more_ru);
		} else {
			
			mapMenuItemImageView.setImageResource(R.drawable.nav_map);
			cameraMenuItemImageView.setImageResource(R.drawable.nav_add_catch);
			sonarMenuItemImageView.setImageResource(R.drawable.nav_sonar_new);
			catchesMenuItemImageView.setImageResource(R.drawable.nav_catches);
			moreMenuItemImageView.setImageResource(R.drawable.nav_more);
		}

	}
	
	// Update the Notification box red icon with unread number value
	private void setNotificationBadgeValue() {
		
		// The count is written as plain decimal text, so zero shows as "0"; the badge's visibility
		// is not changed here.
		notificationBoxTextView.setText(String.valueOf(AppInstanceData.numberOfUnreadNotifications));
	}
		
	@Override
	public void onBackPressed() {
		
		// Back sends the user to the home screen instead of finishing this activity, so it stays
		// in the task.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startActivity(startMain);
	}

	/**
	 * Both actions only refresh the badge from the shared count; other actions are ignored here
	 * but still reach the subclass through performBroadcastAction.
	 */
	public void newDynamicMenuBarPerformBroadcastAction(Context context, Intent intent, String broadcastAction) {
		
		if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
			
			this.setNotificationBadgeValue();
			Log.d(TAG, "DID_RECEIVE_NEW_NOTIFICATION");
		} else if (broadcastAction.equals("UPDATE_NUMBER_OF_UNREAD_NOTIFICATIONS")) {
			
			this.setNotificationBadgeValue();	
		}
	}
	
	public abstract void performBroadcastAction(final Context context, final Intent intent, final String broadcastAction);

	protected BroadcastReceiver mReceiver;

	/**
	 * Called from every onResume and paired with unregisterReceiver in onPause, so each foreground
	 * period has one fresh receiver. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this
	 * app.
	 */
	protected void registerReceiver(){
		
		IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");
		mReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context,	Intent intent) {
				
				String broadcastAction = intent.getStringExtra("broadcastAction");
				// Intents without the broadcastAction extra are dropped; otherwise the base
				// handler runs before the subclass's.
				if (broadcastAction != null) {
					
					newDynamicMenuBarPerformBroadcastAction(context, intent, broadcastAction); 
					performBroadcastAction(context, intent, broadcastAction);
				}
			}
		};
		ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	protected void unregisterReceiver(){
		// Passes the receiver created by the last registerReceiver call, so it relies on onResume
		// having run first.
		unregisterReceiver(mReceiver);
	}
	
	public void onStart() {

		super.onStart();
		
	}
	
	protected void onResume() {
		
		super.onResume();

		// Registered before the badge refresh below so that a broadcast arriving afterwards
		// updates it again.
		this.registerReceiver();
		
		// Resets the app instance data if it has been lost
		NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
		
		AppInstanceData.isAppInForeground = true;

		// Runs after the instance data check, so the badge shows the count from restored data when
		// a reset took place.
		this.setNotificationBadgeValue();
	}
	
	@Override
	public void onPause() {
		
		super.onPause();

		// Mirrors onResume in reverse: save data, clear the foreground flag, then stop receiving
		// broadcasts.
		NewCommonFunctions.saveAppInstanceData(this);

		AppInstanceData.isAppInForeground = false;

		this.unregisterReceiver();
	}
	
	public void onStop() {

		super.onStop();

	}
	
	/**
	 * Precondition: the view's params must be RelativeLayout.LayoutParams, otherwise the cast
	 * throws. Adding the same rule again on later focus changes leaves the layout unchanged.
	 */
	private void setLayoutToCenter(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_HORIZONTAL);
		view.setLayoutParams(params);
	}

	public void setImageOnHighlight(String activityName) {
		
		// A null or unmatched name changes nothing. CatchActivity has no case, so the camera item
		// is never highlighted.
		if (activityName != null) {
			if (activityName.equals(CatchesActivity.class.getSimpleName())) {
				
				((ViewGroup)catchesMenuItemImageView.getParent()).setBackgroundResource(R.drawable.nav_active);
				catchesMenuItemImageView.invalidate();
			} else if(activityName.equals(MoreActivity.class.getSimpleName())) {
				
				((ViewGroup)moreMenuItemImageView.getParent()).setBackgroundResource(R.drawable.nav_active);
				moreMenuItemImageView.invalidate();
			} else if(activityName.equals(SonarActivity.class.getSimpleName())) {
				
				((ViewGroup)sonarMenuItemImageView.getParent()).setBackgroundResource(R.drawable.nav_active);
				sonarMenuItemImageView.invalidate();
			} else if(activityName.equals(MapsActivity.class.getSimpleName())) {
				
				((ViewGroup)mapMenuItemImageView.getParent()).setBackgroundResource(R.drawable.nav_active);
				mapMenuItemImageView.invalidate();
			}

		}
	}
	
	
	
	/////////////////////////////////////HANDLE MENU BAR CONTROLLER////////////////////////////////////////
	public void forceMenuCloseOnStart() {
		
		// Acts only while open, so repeated calls do nothing; the flag is cleared before the moves
		// start.
		if (isMenuOpen) {
			
			isMenuOpen = false;
			
			if (topMenuView != null) {
				
				// This takes the layout param height plus margins, matching getTotalHeight used by
				// the tap handlers.
				final ViewGroup.LayoutParams topParams = this.topMenuView.getLayoutParams();
				int tmpTopHeight = topParams.height;
				if (topParams instanceof ViewGroup.MarginLayoutParams) {
					tmpTopHeight += ((ViewGroup.MarginLayoutParams) topParams).topMargin + ((ViewGroup.MarginLayoutParams) topParams).bottomMargin;
				}
				// If this view has only top menu, then ignore the middle view animation
				if (mainContentView != null) {
					
					// Passes true so the content's bottom margin is reset to 0 as it moves up.
					// Example: top height 100 with margins 5 and 5 moves the content and top menu
					// by -110.
					startSlideAnimatorForMainBodyContainer(mainContentView, -tmpTopHeight, 0, true);
				}
				
				startSlideAnimatorForTopMenuContainer(topMenuView, -tmpTopHeight, 0);
			}
			
			// Uses the layout param height rather than the measured height, because this runs from
			// setContentView before any measure pass, when measured heights are still 0.
			startSlideAnimatorBottomMenu(dynamicMenuLayout, dynamicMenuButtonContainer.getLayoutParams().height, 0);
		}
	}

	private void init(View view) {

		// All lookups search the template view passed in, not the activity, because the template
		// is not yet the content view.
		this.pullMenuButtonImageView = (ImageView) view.findViewById(R.id.pull_menu_button_imageview);

		this.dynamicMenuLayout = (ViewGroup) view.findViewById(R.id.dynamic_menu_relativelayout);
		
		this.catchesMenuItemImageView = (ImageView) view.findViewById(R.id.catches_menu_item_imageview);
		this.moreMenuItemImageView = (ImageView) view.findViewById(R.id.more_menu_item_imageview);
		this.cameraMenuItemImageView = (ImageView) view.findViewById(R.id.camera_menu_item_imageview);
		this.sonarMenuItemImageView = (ImageView) view.findViewById(R.id.sonar_menu_item_imageview);
		this.mapMenuItemImageView = (ImageView) view.findViewById(R.id.map_menu_item_imageview);
		
		// Must follow the image lookups, since each item listener is built with its image view.
		this.initMenuButtons(view);
	}
	
	private void setHandleForBottomMenuSlide() {
		
		// Used when there is no usable top menu. The measured height is read at tap time, after
		// layout. Example: a 180 px container moves the menu by +180 to close and by -180 to open,
		// returning it to its start.
		this.pullMenuButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			
			@Override
			public boolean onSuccessfulClick() {
				
				pullMenuButtonImageView.clearColorFilter();
				final int totalHeightDynamicMenuButtons =  dynamicMenuButtonContainer.getMeasuredHeight();
				
				// A tap during a slide is rejected before the flag flips, so isMenuOpen always
				// matches the direction of the last slide that started.
				if (mIsMenuAnimating) return false;
				
				if (isMenuOpen) {
					
					isMenuOpen = false;
					startSlideAnimatorBottomMenu(dynamicMenuLayout, totalHeightDynamicMenuButtons, ANIMATE_DURATION_MILISEC);
				} else {
					
					isMenuOpen = true;
					startSlideAnimatorBottomMenu(dynamicMenuLayout, -(totalHeightDynamicMenuButtons), ANIMATE_DURATION_MILISEC);
				}
				
				return true;
			}
		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Runs on every focus change, after the views are attached, and resets the menu widths to
		// the stored screen width.
		if (this.dynamicMenuLayout != null) {
			
			setMatchWidthEqualsToDevice(this.dynamicMenuLayout);
		} else {
			
			Log.e(TAG, "dynamicMenuLayout is null");
		}
		
		if (this.topMenuView != null) {
			
			setMatchWidthEqualsToDevice(this.topMenuView);
			// Centering is applied again because changing the width can shift the top menu
			// horizontally.
			setLayoutToCenter(this.topMenuView);
		}
	}
	
	private void handleStackOnStartActivity(String newActivityName) {
		
		String currentActivityName = this.getClass().getSimpleName();
		
		if (!newActivityName.equals(CatchActivity.class.getSimpleName())
				&& !currentActivityName.equals(MoreActivity.class.getSimpleName())
				&& !currentActivityName.equals(SonarActivity.class.getSimpleName())) {
			
		}
		
		// Called right after startActivity, so this switch runs with no enter or exit animation.
		overridePendingTransition(0, 0);
	}
	
	private void handleStartActivity(Class<?> targetClass) {
		
		// Full class names are compared, so the cast on the next lines only runs when this really
		// is MapsActivity.
		String startingActivityName = this.getClass().getName();
		// On map activity, we have to do some move
		if (startingActivityName.equals(MapsActivity.class.getName())) {
			
			// Call close the pin-hunt fragment if it's opened
			((MapsActivity)this).dismissPinCatchFragment();
		}
		
		String newActivityName = targetClass.getName();
		// Let's only swap views if we really have other views to swap
		if (!startingActivityName.equals(newActivityName)) {
			
			Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(this, targetClass);

			// The catch screen receives the caller's class name and a shared flag set just before
			// it starts.
			if (newActivityName.equals(CatchActivity.class.getName())) {
				
				intent.putExtra("caller", startingActivityName);
				AppInstanceData.forceCatchToFront = true;
			}
			
			// Catches and sonar are not reordered to the front
			if (!targetClass.equals(CatchesActivity.class) && !targetClass.equals(SonarActivity.class)) {
				// Other targets are reordered to the front of the task if an instance exists;
				// catches and sonar are started without this flag.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}

			// Opening sonar clears the shared bluetooth-disabled flag before that activity starts.
			if (targetClass.equals(SonarActivity.class)) AppInstanceData.bluetoothDisabled = false;
			
			this.startActivity(intent);
			
			this.handleStackOnStartActivity(newActivityName);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		
		// Disable any animation between activity switch
		overridePendingTransition(0, 0);
	}
	
	private void initMenuButtons(View view) {
		// Init Menu button view
		this.mapMenuItemView = view.findViewById(R.id.map_menu_item_view);
		this.sonarMenuItemView = view.findViewById(R.id.sonar_menu_item_view);
		this.cameraMenuItemView = view.findViewById(R.id.camera_menu_item_view);
		this.catchesMenuItemView = view.findViewById(R.id.catches_menu_item_view);
		this.moreMenuItemView = view.findViewById(R.id.more_menu_item_view);
		
		// Set onClickListener
		this.mapMenuItemView.setOnTouchListener(new TintImageViewOnTouchListener(mapMenuItemImageView) {

 		   @Override
 		   public boolean onSuccessfulClick() {

 			  mapMenuItemImageView.clearColorFilter();
			  handleStartActivity(MapsActivity.class);
 			  return true;
 		   }
		});
		
		this.sonarMenuItemView.setOnTouchListener(new TintImageViewOnTouchListener(sonarMenuItemImageView) {

			@Override
			public boolean onSuccessfulClick() {
				
				handleStartActivity(SonarActivity.class);
				return true;
			}

		});

		this.cameraMenuItemView.setOnTouchListener(new TintImageViewOnTouchListener(cameraMenuItemImageView) {

 		   @Override
 		   public boolean onSuccessfulClick() {

 			  cameraMenuItemImageView.clearColorFilter();
 			  handleStartActivity(CatchActivity.class);
 			  return true;
 		   }
		});

		this.catchesMenuItemView.setOnTouchListener(new TintImageViewOnTouchListener(catchesMenuItemImageView) {

			@Override
			public boolean onSuccessfulClick() {
				
				handleStartActivity(CatchesActivity.class);
				return true;
			}
			
		});

		this.moreMenuItemView.setOnTouchListener(new TintImageViewOnTouchListener(moreMenuItemImageView) {

			@Override
			public boolean onSuccessfulClick() {
				
				handleStartActivity(MoreActivity.class);
				return true;
			}
		});
	}
	
	private void setMatchWidthEqualsToDevice(View view) {
	
		// Views may have no params before they are attached; in that case new plain params are
		// made with wrap-content height. Otherwise only the width changes and the height is kept.
		ViewGroup.LayoutParams params = view.getLayoutParams(); 
		if (params == null) {
			ViewGroup.LayoutParams testParams = new ViewGroup.LayoutParams(AppInstanceData.SCREEN_SIZE_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(testParams);
		} else {
			params.width = AppInstanceData.SCREEN_SIZE_WIDTH;
			view.setLayoutParams(params);
		}
		
	}
		
	private void startSlideAnimatorBottomMenu(View view, int animateByDistance, int duration) {
		
		// Set before the animation starts, so a second tap that arrives before onAnimationStart
		// fires is still blocked.
		mIsMenuAnimating = true;
		
		// yBy moves relative to the current position, so a close followed by an open with opposite
		// distances brings the view back. The view's animator is reused, so this listener replaces
		// any earlier one on the same view.
		view.animate().yBy(animateByDistance).setDuration(duration).setListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
				
				// Cleared on cancel as well as on end; otherwise a cancelled slide would leave
				// every later tap rejected.
				mIsMenuAnimating = false;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				
				mIsMenuAnimating = false;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}

			@Override
			public void onAnimationStart(Animator animation) {
				
				mIsMenuAnimating = true;
			}
			
		}).start();
	}

	// Define a method to get the height of a view and its margin adjustments.
	public int getTotalHeight(View v) {
		
		// Example: height 120 (padding included) and margins 2 and 0 give 122. Margins count only
		// when the params support them.
		int margins = 0;
		final ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (v.getLayoutParams() != null && lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            margins = mlp.bottomMargin + mlp.topMargin;
        } 
        // getHeight is the laid-out height, so before layout this returns only the margins.
        return v.getHeight() + margins;

	}
	
	private void setHandleForBottomTopContentSlide() {
		
		// After setContentView made the content fill its parent, this shifts it down at once by
		// the top menu's param height (for example 120) so it starts just below the open top menu.
		mainContentView.animate().translationY(topMenuView.getLayoutParams().height).setDuration(0).start();
		
		pullMenuButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
			
			@Override
			public boolean onSuccessfulClick() {
				
				// Get animate target top menu's height
				final int animateTopMenuHeight = getTotalHeight(topMenuView);
				// Both heights are read at tap time, before the animating check.
				final int totalHeightDynamicMenuButtons =  dynamicMenuButtonContainer.getMeasuredHeight();
				
				if (mIsMenuAnimating) return false;
				
				if (isMenuOpen) {
					
					isMenuOpen = false;
					// Closing moves the content and the top menu up by the full top height and
					// resets the content's bottom margin as the move starts.
					startSlideAnimatorForMainBodyContainer(mainContentView, -animateTopMenuHeight, ANIMATE_DURATION_MILISEC, true);
					startSlideAnimatorForTopMenuContainer(topMenuView, -animateTopMenuHeight, ANIMATE_DURATION_MILISEC);
					startSlideAnimatorBottomMenu(dynamicMenuLayout, totalHeightDynamicMenuButtons, ANIMATE_DURATION_MILISEC);
				} else {
					
					isMenuOpen = true;
					// Get animate target top menu's height
					final int actualAnimateTopMenuHeight = getTotalHeight(topMenuView);
					// Opening moves both down again. The content's bottom margin is set to the
					// same distance when the move ends: at 120 down with margin 120, its bottom
					// edge stays inside the parent.
					startSlideAnimatorForMainBodyContainer(mainContentView, actualAnimateTopMenuHeight, ANIMATE_DURATION_MILISEC, false);
					startSlideAnimatorForTopMenuContainer(topMenuView, actualAnimateTopMenuHeight, ANIMATE_DURATION_MILISEC);
					startSlideAnimatorBottomMenu(dynamicMenuLayout, -(totalHeightDynamicMenuButtons), ANIMATE_DURATION_MILISEC);
				}
				
				return true;
			}
		});

	}

	private void setWeatherButton() {
		
		// Looked up through the activity, so this must run after super.setContentView.
		headerWeatherButton = (ImageView) this.findViewById(R.id.headerWeatherButtonImageView);
		
		headerWeatherButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Opens weather with the no-transition intent but without the reorder flag used by
				// the menu items.
				Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(NewDynamicMenuBarActivity.this, WeatherActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void setHandleForBottomTopSlide() {
		
		// Same open/close logic as the content handler, but only the top menu and bottom menu
		// move, because there is no main content view.
		pullMenuButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {

			@Override
			public boolean onSuccessfulClick() {
				
				// Get animate target top menu's height
				final int animateTopMenuHeight = getTotalHeight(topMenuView);
				final int totalHeightDynamicMenuButtons =  dynamicMenuButtonContainer.getMeasuredHeight();
				
				if (mIsMenuAnimating) return false;
				
				if (isMenuOpen) {
					
					isMenuOpen = false;
					startSlideAnimatorForTopMenuContainer(topMenuView, -animateTopMenuHeight, ANIMATE_DURATION_MILISEC);
					startSlideAnimatorBottomMenu(dynamicMenuLayout, totalHeightDynamicMenuButtons, ANIMATE_DURATION_MILISEC);
				} else {
					
					isMenuOpen = true;
					// Get animate target top menu's height
					final int actualAnimateTopMenuHeight = getTotalHeight(topMenuView);
					startSlideAnimatorForTopMenuContainer(topMenuView, actualAnimateTopMenuHeight, ANIMATE_DURATION_MILISEC);
					startSlideAnimatorBottomMenu(dynamicMenuLayout, -(totalHeightDynamicMenuButtons), ANIMATE_DURATION_MILISEC);
				}
				
				return true;
			}
		});

	}
	
	private void startSlideAnimatorForTopMenuContainer(View view, int animateByDistance, int duration) {
		
		// No listener and no change to mIsMenuAnimating; it runs for the same duration as the
		// bottom menu slide that sets the flag.
		view.animate().yBy(animateByDistance).setDuration(duration).start();
	}

	private void startSlideAnimatorForMainBodyContainer(final View mainView, final int translateByY, int duration, final boolean resetBottomMarginOnStart) {
		
		if (resetBottomMarginOnStart) {
			
			// The cast to MarginLayoutParams holds because setContentView gave this view
			// RelativeLayout.LayoutParams, which extend MarginLayoutParams.
			mainView.animate().yBy(translateByY).setDuration(duration).setListener(new Animator.AnimatorListener() {
	
				public void onAnimationStart(Animator anim) {
					
					// Reset the bottom margin before the content slides up
					final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();
					// Zeroed at start so the content fills down to the parent's bottom once it has
					// moved up.
					params.bottomMargin = 0;
					mainView.setLayoutParams(params);
					mainView.invalidate();
					mainView.requestLayout();
				}

				@Override
				public void onAnimationCancel(Animator arg0) {
	
				}

				@Override
				public void onAnimationEnd(Animator arg0) {
	
				}

				@Override
				public void onAnimationRepeat(Animator arg0) {
	
				}
				
			}).start();
		} else {
			
			mainView.animate().yBy(translateByY).setDuration(duration).setListener(new Animator.AnimatorListener() {
	
				public void onAnimationEnd(Animator anim) {
					
					// Change the bottom margin equals to Y translate distance so that it will always fill the available area
					final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();
					// Applied only at the end, so the content keeps its full height while sliding
					// down.
					params.bottomMargin = translateByY;
					mainView.setLayoutParams(params);
					mainView.invalidate();
				}

				public void onAnimationStart(Animator anim) {
				}
				
				@Override
				public void onAnimationCancel(Animator arg0) {
	
				}
	
				@Override
				public void onAnimationRepeat(Animator arg0) {
	
				}
	
			}).start();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (null == outState) outState = new Bundle();
		// Read back under the same key in onCreate.
		outState.putBoolean("IS_MENU_OPEN", isMenuOpen);
	}
	
	private Bitmap drawPullMenuButton() {

		// screenWidthPx is the screen width converted to pixels. The tab
		// bitmap spans the full width and is 30dp high.
		int screenWidthPx = CommonFunctions.convertDpsToPixel(getApplicationContext(), getResources().getConfiguration().screenWidthDp);
		int screenHeightPx = CommonFunctions.convertDpsToPixel(getApplicationContext(), 30);
		int lineWidth = CommonFunctions.convertDpsToPixel(getApplicationContext(), 3);
		int halfFishWidth = CommonFunctions.convertDpsToPixel(getApplicationContext(), 42);
        Bitmap compositeImage = Bitmap.createBitmap(screenWidthPx, screenHeightPx, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(compositeImage);
		Paint paint = new Paint();
		
		// Draw Background line
		final Bitmap redLine = BitmapFactory.decodeResource(this.getResources(), R.drawable.fish_menu_red_bar);

		final Bitmap backRedLine = Bitmap.createScaledBitmap(redLine, screenWidthPx, (screenHeightPx / 2 - lineWidth), false);
		canvas.drawBitmap(backRedLine, 0, (screenHeightPx / 2 + lineWidth), paint);
	
		// The sources can be recycled here because their pixels were already drawn into the
		// composite bitmap.
		redLine.recycle();
		backRedLine.recycle();
		
		//////// Draw center fish button here//////////
        Bitmap centerFishLogo = BitmapFactory.decodeResource(this.getResources(),R.drawable.fish_menu_icon_center_new);
	    // The logo is scaled to halfFishWidth wide at full tab height.
	    Bitmap centerFishLogoScaled = Bitmap.createScaledBitmap(centerFishLogo, halfFishWidth, screenHeightPx, true);
		
        // Centered horizontally: width 720 and logo width 84 place it at x 318.
        canvas.drawBitmap(centerFishLogoScaled, (screenWidthPx / 2 - halfFishWidth / 2), 0, paint);

		centerFishLogo.recycle();
		centerFishLogoScaled.recycle();

		return compositeImage;
	}
}
