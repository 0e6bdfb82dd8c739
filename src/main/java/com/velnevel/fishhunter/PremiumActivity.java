/*
 * Premium screen that offers a store upgrade to non-pro users, links every user to a sonar shop
 * page, and shows the logged-in user's profile picture. onCreate binds the views and listeners and
 * starts loading the profile image, either from the local cache or through a background download
 * whose result is posted back to the UI thread. While the screen is resumed, a broadcast receiver
 * listens for in-app notices and alert results. It is registered in onResume and unregistered in
 * onPause, and those two methods also update the shared AppInstanceData foreground flag and the
 * saved state. The alert on screen is held in alertFloatingFragment and is replaced, not stacked.
 */
package com.velnevel.fishhunter;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.File;
import java.io.IOException;

public class PremiumActivity extends FragmentActivity {

    /**
     * Full class name. Besides logging, it is passed to the alert fragments and compared with the
     * CALLING_ENTITY of result broadcasts, which tells this screen's alerts apart from those of
     * other screens.
     */
    public final String TAG = this.getClass().getName();

    /**
     * A new receiver is created on every resume, so this field refers to the one registered most
     * recently.
     */
    private BroadcastReceiver mReceiver;

    /**
     * The alert currently shown, or null. dismissAlertFloatingFragment removes it before another
     * alert is shown.
     */
    private AlertFloatingFragment alertFloatingFragment;

    private TextView bottomLearnMoreTextView;
    private TextView subHeaderTextView;

    private ImageView profileImageView;
    private ProgressBar profileImageViewProgressBar;

    private ImageView buySonarButtonImageView;
    private ImageView sonarImageView;

    private ImageView upgradeButtonImageView;
    private RelativeLayout learnMoreAndUpgradeRelativeLayout;
    private TextView topLearnMoreTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        createControlReferences();
    }

    @Override
    public void onPause() {
        super.onPause(); // Always call the superclass method first

        // unregister receiver
        unregisterReceiver();

        // make call to save instance data
        NewCommonFunctions.saveAppInstanceData(this);

        // Cleared after the data is saved, so code that reads this shared flag sees the app as in
        // the background.
        AppInstanceData.isAppInForeground = false;
    }


    @Override
    public void onStart() {
        super.onStart();

        NewCommonFunctions.sendGoogleAnalyticsData(this, "Premium Services Screen");
    }

    @Override
    public void onResume() {
        //Call to reset the app instance if necessary.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);

        //register receiver
        registerReceiver();

        //Load the anonymousFishhunterImage
        NewCommonFunctions.loadAnonymousFishhunterImage(this);

        // Set here and cleared in onPause, so the shared flag is true only between resume and
        // pause.
        AppInstanceData.isAppInForeground = true;

        super.onResume();
    }


    /**
     * Used only on tablets. It moves the spinner and caps the profile image to a square as high as
     * the details layout. The left margin centers the spinner within a square of that height: a
     * height of 200 with a spinner 40 wide gives 100 - 20 = 80.
     */
    private void resetProfileImageViewSize(int textViewHeight) {
        RelativeLayout.LayoutParams profileImageViewProgressBarLP = (RelativeLayout.LayoutParams) profileImageViewProgressBar.getLayoutParams();
        // Passing 0 as the subject removes the CENTER_IN_PARENT rule, so vertical centering and
        // the left margin set the position.
        profileImageViewProgressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        profileImageViewProgressBarLP.addRule(RelativeLayout.CENTER_VERTICAL);
        int profileImageViewProgressBarLeftMargin = ((textViewHeight / 2) - (profileImageViewProgressBar.getWidth() / 2));
        profileImageViewProgressBarLP.setMargins(profileImageViewProgressBarLeftMargin, 0, 0, 0);
        profileImageViewProgressBar.setLayoutParams(profileImageViewProgressBarLP);

        Log.d(TAG, "profile image size:" + profileImageView.getWidth() + " details:" + textViewHeight);

        //check if the defined image size is not bigger than the actual image size
        if (profileImageView.getWidth() >= textViewHeight) {
            profileImageView.getLayoutParams().width = textViewHeight;
            profileImageView.getLayoutParams().height = textViewHeight;
        }

    }

    private void createControlReferences() {
        // Instantiate the view
        final TextView headerTextView = findViewById(R.id.headerTextView);
        // The title is set on a later pass of the UI message queue rather than immediately.
        headerTextView.post(new Runnable() {
            @Override
            public void run() {
                headerTextView.setText(R.string.buy_sonar);
            }
        });

        topLearnMoreTextView = findViewById(R.id.topLearnMoreTextView);
        bottomLearnMoreTextView = findViewById(R.id.bottomLearnMoreTextView);

        sonarImageView = findViewById(R.id.sonarImageView);

        buySonarButtonImageView = findViewById(R.id.buySonarButtonImageView);

        profileImageView = findViewById(R.id.profileImageView);
        profileImageViewProgressBar = findViewById(R.id.profileImageViewProgressBar);

        upgradeButtonImageView = findViewById(R.id.upgradeButtonImageView);

        learnMoreAndUpgradeRelativeLayout = findViewById(R.id.learnMoreAndUpgradeRelativeLayout);

        subHeaderTextView = findViewById(R.id.subHeaderTextView);

        //is pro user
        if (AppInstanceData.isProVersion) {
            learnMoreAndUpgradeRelativeLayout.setVisibility(View.INVISIBLE);

            subHeaderTextView.setText(R.string.this_version_has);
        } else {
            learnMoreAndUpgradeRelativeLayout.setVisibility(View.VISIBLE);
        }

        // The top learn-more text leads to the store upgrade. The bottom text and both sonar
        // images open the shop page.
        topLearnMoreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressUpgradeButton();
            }
        });

        upgradeButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressUpgradeButton();
                return false;
            }
        });

        buySonarButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressBottomLearnMore();
                return false;
            }
        });

        sonarImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressBottomLearnMore();
                return false;
            }
        });

        bottomLearnMoreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressBottomLearnMore();
            }
        });

        loadProfileImage();

        // On tablets the image is sized after a layout pass, once the details layout has a real
        // height. The listener passes itself to removeGlobalLayoutListener on its first call,
        // before resizing.
        if (NewCommonFunctions.checkIfDeviceIsTablet(getApplicationContext())) {
            final View activityRootView = findViewById(R.id.premiumActivityRootLinearLayout);
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // get linear layout height here
                    View myLinearLayout = findViewById(R.id.premiumDetailLinearLayout);
                    int height = myLinearLayout.getHeight();

                    NewCommonFunctions.removeGlobalLayoutListener(activityRootView, this);

                    resetProfileImageViewSize(height);

                }
            });
        }
    }


    /**
     * Handles the touch of the upgrade button.
     */
    private void didPressUpgradeButton() {
        Intent goToDetailIntent = new Intent(Intent.ACTION_VIEW);
        // Opens the app's own listing through the market scheme. If no installed app handles it,
        // the exception is printed and nothing else happens.
        goToDetailIntent.setData(Uri.parse("market://details?id=com.velnevel.fishhunter"));
        try {
            startActivity(goToDetailIntent);
        } catch (ActivityNotFoundException e) {
            // No app on the device can open the store listing.
            e.printStackTrace();
        }
    }

    /**
     * Handles the touch of the bottom learn more text and image.
     */
    private void didPressBottomLearnMore() {
        // When offline, this shows the no-connection alert and opens nothing.
        if (checkForValidConnection(true)) {
            Intent webLearnMoreAboutSonarActivity = new Intent(this, WebActivity.class);

            webLearnMoreAboutSonarActivity.putExtra("TITLE", getResources().getString(R.string.buy_sonar));
            webLearnMoreAboutSonarActivity.putExtra("CONTENT_URL", "http://www.sonar-store.example/shop");
            webLearnMoreAboutSonarActivity.putExtra("SCREEN_NAME", "BUY SONAR SCREEN");

            startActivity(webLearnMoreAboutSonarActivity);
        }

    }

    private void didPressProfileImageView(final String imageName) {
        // With an empty or null image name, nothing opens.
        if (CommonFunctions.checkForNonEmptyAndNonNullString(imageName)) {
            Intent pictureActivity = new Intent(this, PictureActivity.class);
            pictureActivity.putExtra("IMAGE_NAME", imageName);
            pictureActivity.putExtra("IMAGE_MODE", 0);
            // The user index is sent as a String. The screen name is sent as both the image notes
            // and the screen name, and only when it is non-empty.
            String userNameString = String.valueOf(AppInstanceData.myUserInfo.getUseridx());
            pictureActivity.putExtra("USER_IDX", userNameString);
            userNameString = AppInstanceData.myUserInfo.getUserScreenName();
            if (CommonFunctions.checkForNonEmptyAndNonNullString(userNameString)) {
                pictureActivity.putExtra("IMAGE_NOTES", userNameString);
                pictureActivity.putExtra("USER_SCREEN_NAME", userNameString);
            }

            startActivity(pictureActivity);
        }
    }

    /**
     * Picks the profile picture and decides whether tapping it opens PictureActivity. Being logged
     * out, having no image name, being offline, or a null or failed download each show the
     * anonymous image with no tap action. A cached image is shown at once; otherwise it is
     * downloaded on a new thread while the spinner shows.
     */
    private void loadProfileImage() {
        //set profile image click null
        profileImageView.setOnClickListener(null);

        //check if user is logged in
        if (AppInstanceData.myAppData.getIsUserLoggedIn()) {

            //get the image name of the user
            final String imageName = AppInstanceData.myUserInfo.getUserProfileImage();

            // Captures imageName so a tap opens the image this load chose.
            final View.OnClickListener startPictureActivityOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    didPressProfileImageView(imageName);
                }
            };

            //check if name is not null of empty
            if (CommonFunctions.checkForNonEmptyAndNonNullString(imageName)) {
                //check if file exist in cache
                if (CommonFunctions.checkForFileInCache(imageName, CommonFunctions.getCacheDir(this))) {
                    Log.d(TAG, "image was loaded from image store");

                    Bitmap userImageBitmap = NewCommonFunctions.getBitmapFromFishHunterImageStore(imageName, this);

                    profileImageView.setImageBitmap(userImageBitmap);
                    profileImageView.setOnClickListener(startPictureActivityOnClick);
                } else {
                    // The download runs off the UI thread, and each view change it causes is
                    // posted back through runOnUiThread.
                    final Thread downloadImageThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final Bitmap bitmap = NewCommonFunctions.downloadBitmapSecurely(AppInstanceData.myUserInfo.getUserProfileImage(), "images", getApplicationContext());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "downloading image");

                                        // The spinner is hidden on both branches, and the tap
                                        // action is attached only when a bitmap arrived.
                                        if (bitmap != null) {
                                            File file = new File(CommonFunctions.getCacheDir(PremiumActivity.this), imageName);
                                            // The bitmap is saved in the cache directory under its
                                            // image name so the next load finds it there. The
                                            // database insert happens only if writeFile returns
                                            // true.
                                            if (NewCommonFunctions.writeFile(bitmap, file)) {
                                                CommonFunctions.InsertImageToDBThread insertImageToDBThread = new CommonFunctions.InsertImageToDBThread(imageName, bitmap);
                                                // Calling run rather than start does the insert on
                                                // the UI thread before the image is set.
                                                insertImageToDBThread.run();
                                            }

                                            //set the image
                                            profileImageView.setImageBitmap(bitmap);
                                            profileImageViewProgressBar.setVisibility(View.INVISIBLE);

                                            profileImageView.setOnClickListener(startPictureActivityOnClick);
                                        } else {
                                            profileImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                                            profileImageViewProgressBar.setVisibility(View.INVISIBLE);

                                            profileImageView.setOnClickListener(null);
                                        }

                                    }
                                });

                            } catch (IOException e) {
                                // An IOException falls back to the anonymous image on the UI
                                // thread, just as a null bitmap does.
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        profileImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                                        profileImageViewProgressBar.setVisibility(View.INVISIBLE);

                                        profileImageView.setOnClickListener(null);
                                    }
                                });
                            }
                        }
                    });

                    // The connection is checked without an alert. The thread object is built first
                    // but is started only when online; offline, the spinner is never shown.
                    if (checkForValidConnection(false)) {
                        profileImageViewProgressBar.setVisibility(View.VISIBLE);
                        downloadImageThread.start();
                    } else {
                        profileImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                        profileImageView.setOnClickListener(null);
                    }
                }
            } else {
                profileImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
                profileImageView.setOnClickListener(null);
            }


        } else {
            profileImageView.setImageBitmap(AppInstanceData.anonymousFishhunterImage);
            profileImageView.setOnClickListener(null);
        }
    }

    /**
     * Registers a receiver to get broadcasts from other parts of the app.
     */
    private void registerReceiver() {
        // Only this app broadcast action is received. The kind of event travels in the
        // broadcastAction extra, and broadcasts without that extra are ignored.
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
        // RECEIVER_NOT_EXPORTED stops other apps from delivering to this receiver.
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Unregisters the receiver.
     */
    private void unregisterReceiver() {
        // Relies on onResume having registered mReceiver. Android throws IllegalArgumentException
        // when asked to unregister a receiver that is not registered.
        unregisterReceiver(mReceiver);
    }

    /**
     * A new notification replaces any open alert with one showing the message extra. Alert results
     * are handled only when CALLING_ENTITY equals this screen's TAG, and both OK and
     * DISMISS_ALERT_FLOATING_FRAGMENT just close the alert.
     */
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
        if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            dismissAlertFloatingFragment();

            String message = intent.getExtras().getString("message");

            // TAG is passed along so that the alert's result broadcast can be matched back to this
            // screen.
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.permiumActivityMainRelativeLayout, 50, getResources().getString(R.string.new_notification), message, this, TAG);
        } else if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            if (callingEntity.equals(TAG)) {
                String result = intent.getStringExtra("RESULT");

                if (result.equals("OK")) {
                    dismissAlertFloatingFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }
        }
    }

    /**
     * Nulling the field makes repeated calls do nothing.
     */
    private void dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    /**
     * Checks for a valid internet connection
     *
     * @param showAlert true if you want to show an alert if no connection is found.
     * @return True if a valid connection.
     */
    private boolean checkForValidConnection(boolean showAlert) {
        if (!IOUtils.checkConnectivity(PremiumActivity.this)) {
            if (showAlert) {
                displayNoConnectionAlert();
            }
            return false;
        }
        return true;
    }

    private void displayNoConnectionAlert() {
        // Any open alert is removed first so that two alerts never stack.
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.permiumActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);
    }

}
