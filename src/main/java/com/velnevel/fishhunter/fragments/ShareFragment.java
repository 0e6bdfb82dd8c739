/*
 * Shows a share sheet with Facebook, Twitter and email buttons for content chosen by SHARE_MODE
 * and related fragment arguments. Each button launches a share activity or an email chooser, after
 * first clearing a global share flag in AppInstanceData. When the fragment resumes, any of those
 * flags that is now true is consumed. For modes 0–2 with a positive SHARE_IDX, it writes a
 * ShareData row to the local database and requests an upload. Tapping the background removes the
 * fragment and broadcasts SHARE_FRAGMENT. A broadcast receiver, registered in onResume and
 * unregistered in onPause, closes the alert dialogs this fragment opens.
 */
package com.velnevel.fishhunter.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.velnevel.fishhunter.EmailInviteActivity;
import com.velnevel.fishhunter.FacebookShareActivity;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.TweetActivity;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.ShareData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.Constants;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.MasterUploaderServices;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.File;

import timber.log.Timber;

public class ShareFragment extends Fragment {
    /**
     * A fixed tag, sent as CALLING_ENTITY with alerts so that ALERT_FRAGMENT_RESULT replies can be
     * matched to this fragment.
     */
    private static final String TAG = "ShareFragment";

    private ImageView shareFragmentFacebookButtonImageView;
    private ImageView shareFragmentTwitterButtonImageView;
    private ImageView shareFragmentEmailButtonImageView;
    private TextView shareFragmentTitleTextView;
    private RelativeLayout fragmentShareMainRelativeLayout;

    private AlertFloatingFragment alertFloatingFragment;

    //Mode for sharing
    // 0 = User
    // 1 = Catch
    // 2 = Clutch
    // 3 = Contest Entry
    // 4 = Sonar Image
    // 5 = Invite
    private int shareMode = 0;
    /**
     * Gates the database insert in onResume, which requires a value above 0. For mode 0 the stored
     * id comes from userIDX instead, but this value must still be positive.
     */
    private int shareIDX = 0;
    private String imageNameString = "";
    private String userIDX = "";
    private String userScreenName = "";
    /**
     * Set only by the presence of the IS_CONTEST_ENTRY argument; its boolean value is never read.
     */
    private boolean isContestEntry;

    //Broadcast receiver and intent filters
    private BroadcastReceiver mReceiver;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share,container,false);
        getExtras();
        createControlReferences(view);
        return view;
    }


    public void getExtras(){

        // Each argument is read only if present, so absent keys leave the defaults: mode 0, index
        // 0 and empty strings.
        Bundle getBundle = getArguments();
        if(getBundle != null) {
            if (getBundle.containsKey("SHARE_MODE"))
                shareMode = getBundle.getInt("SHARE_MODE");
            if (getBundle.containsKey("SHARE_IDX"))
                shareIDX = getBundle.getInt("SHARE_IDX");
            if (getBundle.containsKey("IMAGE_NAME"))
                imageNameString = getBundle.getString("IMAGE_NAME");
            if (getBundle.containsKey("USER_IDX"))
                userIDX = getBundle.getString("USER_IDX");
            if (getBundle.containsKey("USER_SCREEN_NAME"))
                userScreenName = getBundle.getString("USER_SCREEN_NAME");
            // Any IS_CONTEST_ENTRY argument turns this on, even one holding false.
            if (getBundle.containsKey("IS_CONTEST_ENTRY"))
                isContestEntry = true;
        }
    }

    public void createControlReferences(View view) {
        shareFragmentTitleTextView = (TextView) view.findViewById(R.id.shareFragmentTitleTextView);
        shareFragmentFacebookButtonImageView = (ImageView) view.findViewById(R.id.shareFragmentFacebookButtonImageView);
        shareFragmentTwitterButtonImageView = (ImageView) view.findViewById(R.id.shareFragmentTwitterButtonImageView);
        shareFragmentEmailButtonImageView = (ImageView) view.findViewById(R.id.shareFragmentEmailButtonImageView);
        fragmentShareMainRelativeLayout = (RelativeLayout) view.findViewById(R.id.fragmentShareMainRelativeLayout);

        // Mode 5 gets the invite title; every other mode shares the share-with-friends title.
        if(shareMode != 5){
            shareFragmentTitleTextView.setText(getResources().getString(R.string.share_with_friends));
        }else{
            shareFragmentTitleTextView.setText(getResources().getString(R.string.invite_friends));
        }

        //Set onTouchListener for background to
        //Dismiss fragment on click
        fragmentShareMainRelativeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fragment is removed first, then SHARE_FRAGMENT is broadcast with both flags
                // true. commit() only schedules the removal, so getActivity() still returns the
                // host when sendBroadcastOnDismiss builds its intent.
                removeFragment();
                sendBroadcastOnDismiss(true,true);
            }
        });

        //Facebook button click
        shareFragmentFacebookButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                // Returning true marks the touch as handled once the listener reports a completed
                // click.
                didPressShareWithFaceBookButton();
                return true;
            }
        });

        //Twitter button click
        shareFragmentTwitterButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressShareWithTwitterButton();
                return true;
            }
        });

        //Email Button click
        shareFragmentEmailButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressShareWithEmailAddressButton();
                return true;
            }
        });

    }

    //--------------------------------------------------------------------
    //Fragment lifecycle callbacks
    //--------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver only listens while the
        // fragment is in the foreground.
        unregisterReceiver();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The receiver is registered before the share flags are checked. Each flag is cleared as
        // soon as it is read, so returning to this fragment again cannot record the same share
        // twice.
        registerReceiver();

        //Add to t_my_shares in FHDB if its a successful social media share
        if(AppInstanceData.didShareWithFacebook){
            AppInstanceData.didShareWithFacebook=false;

            //Bulletproof for valid shareIDX under certain shareModes
            if((shareIDX > 0) && (shareMode <= 2)){
                ShareData newShareData = new ShareData();

                //User
                if(shareMode==0){
                    // Mode 0 records the object type as 30 and takes the id from userIDX. For
                    // example, userIDX "42" gives shareIDX 42. An empty userIDX skips the parse
                    // and leaves the ShareData default for the check below. A non-numeric value
                    // makes Integer.parseInt throw NumberFormatException.
                    newShareData.sharedObjectType = 30;
                    if(CommonFunctions.checkForNonEmptyAndNonNullString(userIDX))
                        newShareData.shareIDX = Integer.parseInt(userIDX);

                //Catch
                }else if(shareMode == 1){
                    // For example, mode 1 with SHARE_IDX 57 stores object type 10 with shareIDX
                    // 57. Mode 2 does the same with type 20.
                    newShareData.sharedObjectType = 10;
                    newShareData.shareIDX = shareIDX;

                //Clutch
                }else if(shareMode == 2){
                    newShareData.sharedObjectType = 20;
                    newShareData.shareIDX = shareIDX;
                }

                // The sharing user is always the logged-in user from AppInstanceData, whatever
                // object is being shared.
                newShareData.userIDX = AppInstanceData.myUserInfo.getUseridx();
                newShareData.shareType = 2; // 2 = facebook

                // A row is stored only when it has a non-zero id. If the insert succeeds, an
                // upload is requested with the application context. Otherwise, and when the id is
                // 0, the only result is a log entry.
                if(newShareData.shareIDX!=0){
                    if(AppInstanceData.myFhDbHelper.addToShareTableForUser(newShareData))
                        MasterUploaderServices.requestShareUpload(getActivity().getApplicationContext());
                    else
                        Timber.e("ErrorDialog with add Email addNewShare");
                }else
                    Timber.e("ErrorDialog with add email to t_my_shares shareIDX = 0");
            }
        }

        //Add to t_my_shares in FHDB if its a successful social media share
        if(AppInstanceData.didShareWithTwitter){
            Timber.d("didShareWithTwitter");
            // Same recording steps as the Facebook block, but with shareType 1. A change to the
            // mode-to-object-type mapping must be made in all three blocks.
            AppInstanceData.didShareWithTwitter=false;
            //Bulletproof for valid shareIDX under certain shareModes
            if((shareIDX > 0) && (shareMode <= 2)){
                ShareData newShareData = new ShareData();

                //User
                if(shareMode == 0){
                    newShareData.sharedObjectType = 30;
                    if(CommonFunctions.checkForNonEmptyAndNonNullString(userIDX))
                        newShareData.shareIDX = Integer.parseInt(userIDX);

                    //Catch
                }else if(shareMode == 1){
                    newShareData.sharedObjectType = 10;
                    newShareData.shareIDX = shareIDX;

                    //Clutch
                }else if(shareMode == 2){
                    newShareData.sharedObjectType = 20;
                    newShareData.shareIDX = shareIDX;
                }

                newShareData.userIDX = AppInstanceData.myUserInfo.getUseridx();
                newShareData.shareType = 1; // 1 = twitter

                if(newShareData.shareIDX!=0){
                    if(AppInstanceData.myFhDbHelper.addToShareTableForUser(newShareData)){
                        MasterUploaderServices.requestShareUpload(getActivity().getApplicationContext());
                    }else{
                        Timber.e("ErrorDialog with add Email addNewShare");
                    }
                }else{
                    Timber.e("ErrorDialog with add email to t_my_shares shareIDX = 0");
                }
            }
        }

        //Add to t_my_shares in FHDB if its a successful email share
        if(AppInstanceData.didShareWithEmail){
            // Same recording steps as the other two blocks, but with shareType 3. A share sent
            // through the email chooser is counted once this flag is found true on resume.
            AppInstanceData.didShareWithEmail=false;
            //Bulletproof for valid shareIDX under certain shareModes
            if((shareIDX > 0) && (shareMode <= 2)){
                ShareData newShareData = new ShareData();

                //User
                if(shareMode == 0){
                    newShareData.sharedObjectType = 30;
                    if(CommonFunctions.checkForNonEmptyAndNonNullString(userIDX))
                        newShareData.shareIDX = Integer.parseInt(userIDX);

                    //Catch
                }else if(shareMode == 1){
                    newShareData.sharedObjectType = 10;
                    newShareData.shareIDX = shareIDX;

                    //Clutch
                }else if(shareMode == 2){
                    newShareData.sharedObjectType = 20;
                    newShareData.shareIDX = shareIDX;
                }

                newShareData.userIDX = AppInstanceData.myUserInfo.getUseridx();
                newShareData.shareType = 3; // 3 = email

                if(newShareData.shareIDX!=0){
                    if(AppInstanceData.myFhDbHelper.addToShareTableForUser(newShareData)){
                        MasterUploaderServices.requestShareUpload(getActivity().getApplicationContext());
                    }else{
                        Timber.e("ErrorDialog with add Email addNewShare");
                    }
                }else{
                    Timber.e("ErrorDialog with add email to t_my_shares shareIDX = 0");
                }
            }
        }
    }

    private void didPressShareWithFaceBookButton() {
        Timber.d("didPressShareWithFaceBookButton");
        //Facebook Mode for Sonar Images is not supported!
        if (shareMode == 4) {
            // Sonar images (mode 4) are refused for Facebook with an alert, before the login type
            // is even checked.
            dismissAlertFloatingFragment();
            alertFloatingFragment =  DialogUtils.okFloatingFragment(
                    R.id.fragmentShareMainRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.unfortunately_images_from_the_sonar_gallery_cannot_be_posted_to_facebook),
                    getActivity(),
                    TAG);
        } else if (AppInstanceData.myAppData.getLastLoginType() != 1) {
            // Any last login type other than 1 gets the must-be-logged-in-with-Facebook alert
            // instead of opening the share screen.
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.fragmentShareMainRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.you_must_be_logged_in_with_your_facebook_account_to_post_to_facebook),
                    getActivity(),
                    TAG);
        } else {
            // The activity receives the share mode together with the image, screen name and user
            // id, whichever of them apply.
            Intent intent = new Intent(getActivity(), FacebookShareActivity.class);
            intent.putExtra("FACEBOOK_POST_MODE", shareMode);
            intent.putExtra("IMAGE_NAME", imageNameString);
            intent.putExtra("USER_SCREEN_NAME", userScreenName);
            intent.putExtra("USER_IDX", userIDX);

            //Also tell FacebookShareActivity that its a Contest Entry Share, if so
            if ((shareMode == 3) && (isContestEntry)) {
                // The contest flag is forwarded only for mode 3. isContestEntry alone is not
                // enough.
                intent.putExtra("IS_CONTEST_ENTRY", true);
            }

            //Clear the sharing flag before launching the share activity
            AppInstanceData.didShareWithFacebook = false;
            // The flag is cleared just before launch, so a true value seen in the next onResume
            // was set while the share activity ran.
            startActivity(intent);
        }
    }

    /*
     * Twitter
     */


    private void didPressShareWithTwitterButton() {
        Timber.d("didPressShareWithTwitterButton");
        // Twitter has no mode restrictions here. Every mode, sonar images included, opens
        // TweetActivity with the same extras as the Facebook path.
        Intent tweetActivityIntent = new Intent(getActivity(), TweetActivity.class);
        tweetActivityIntent.putExtra("TWEET_MODE", shareMode);
        tweetActivityIntent.putExtra("IMAGE_NAME", imageNameString);
        tweetActivityIntent.putExtra("USER_SCREEN_NAME", userScreenName);
        tweetActivityIntent.putExtra("USER_IDX", userIDX);

        //Also tell TweetActivity that its a Contest Entry Share, if so
        if ((shareMode == 3) && (isContestEntry)) {
            tweetActivityIntent.putExtra("IS_CONTEST_ENTRY", true);
        }

        //Clear the sharing flag before launching the share activity
        AppInstanceData.didShareWithTwitter = false;

        // Started for a result so that onActivityResult can report the tweet outcome with a toast.
        startActivityForResult(tweetActivityIntent, Constants.TWITTER_REQUEST_CODE);
    }

    //Shows the outcome returned by TweetActivity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.TWITTER_REQUEST_CODE) {
            // RESULT_OK is the static Activity constant, reached here through the instance. Any
            // other result code shows nothing.
            if (resultCode == getActivity().RESULT_OK) {
                // Only a result carrying TWEET_SUCCESSFUL produces a toast. On failure,
                // TWEET_ERROR_STRING replaces the generic error text when it is present.
                if(data.hasExtra("TWEET_SUCCESSFUL")){
                    if(data.getBooleanExtra("TWEET_SUCCESSFUL",false)){
                        NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.your_tweet_was_successfully_posted), Toast.LENGTH_SHORT);
                    }else{
                        if (data.hasExtra("TWEET_ERROR_STRING"))
                            NewCommonFunctions.showCenterToast(getActivity(), "TWEET ERROR - " + data.getStringExtra("TWEET_ERROR_STRING"), Toast.LENGTH_SHORT);
                        else
                            NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.an_error_occurred_while_trying_post_your_tweet), Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    }

    /*
     * Email
     */

    private void didPressShareWithEmailAddressButton() {
        //Check for Invite
        if (shareMode == 5) {
            // Invite mode opens the dedicated invite screen and skips the email composition below.
            Intent intent = new Intent(getActivity(), EmailInviteActivity.class);
            getActivity().startActivity(intent);
        } else {
            //User
            if (shareMode == 0) {
                if(!userIDX.equals(String.valueOf(AppInstanceData.myUserInfo.getUseridx()))){
                }
            //Catch
            } else if (shareMode == 1) {
                Timber.d("userIDX %s",userIDX);
                Timber.d("AppInstanceData.myUserInfo.getUseridx() %s",AppInstanceData.myUserInfo.getUseridx());
                if(!userIDX.equals(String.valueOf(AppInstanceData.myUserInfo.getUseridx()))){
                }
            //Clutch
            } else if (shareMode == 2) {
                if(!userIDX.equals(String.valueOf(AppInstanceData.myUserInfo.getUseridx()))){
                }
            //Contest entry
            } else if (shareMode == 3) {
                if (isContestEntry) {
                }
            }

            // Set up your email content
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email messages.
            intent.setType("message/rfc822");
            intent.putExtra("android.intent.extra.SUBJECT", getString(R.string.shared_from_fishhunter));

            // Stays null when no image name was given or the file is not found. The email then
            // opens without an attachment.
            File fileToParse = null;

            //Handle No Image Check (string or file)
            if (shareMode == 4) {

                // Sonar images are looked up in the sonar cache directory. All other modes use the
                // app's image store directory.
                File dir = NewCommonFunctions.getSonarImageCacheDir(getActivity());
                if (CommonFunctions.checkForNonEmptyAndNonNullString(imageNameString)) {
                    if (CommonFunctions.checkForFileInCache(imageNameString, dir)) {
                        fileToParse = new File(dir, imageNameString);
                    }
                }
                //Image Modes 0,1,2,3
            } else {
                //Handle No Image Check (string or file)
                File dir = NewCommonFunctions.getFishHunterImageStoreDir(getActivity());
                if (CommonFunctions.checkForNonEmptyAndNonNullString(imageNameString)) {
                    if (CommonFunctions.checkForFileInCache(imageNameString, dir)) {
                        fileToParse = new File(dir, imageNameString);
                    }
                }
            }

            if(fileToParse != null){
                // Built only for the log line. The attachment itself uses a content URI from
                // FileProvider.
                String filePath = "file://" + fileToParse.toString();
                Timber.d("fileToParse %s",filePath);
                try {
                    // The authority passed is the package name, so a provider must be declared
                    // with that authority. If getUriForFile fails, the error toast is shown and
                    // the email still launches without the image.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName(), fileToParse));
                    // Lets the receiving mail app read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    e.printStackTrace();
                    NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.an_error_occurred_while_trying_to_attach_your_chosen_image), Toast.LENGTH_LONG);
                }
            }

            //Launch your email share intent
            try {
                // Cleared before launch, so only a share made through this chooser can set it
                // again for onResume to record.
                AppInstanceData.didShareWithEmail = false;  //Clear the sharing flag before launching the email client
                startActivity(Intent.createChooser(intent, getString(R.string.send_mail)));
            } catch (Exception e) {
                e.printStackTrace();
                NewCommonFunctions.showCenterToast(getActivity(), getResources().getString(R.string.an_error_occurred_while_trying_to_launch_your_email_client), Toast.LENGTH_SHORT);
            }
        }
    }


    //--------------------------------------------------------------------
    //Dismiss Share Fragment
    //--------------------------------------------------------------------
    public void removeFragment() {
        // Skipped when the fragment is already detached, where there is no fragment manager to
        // commit through.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    private void sendBroadcastOnDismiss(boolean didFinishSharingThisObject, boolean dismissShareFragment){
        // SHARE_FRAGMENT carries two booleans. Both are true from the background tap, the only
        // caller shown.
        Intent dismissIntent = new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "SHARE_FRAGMENT");
        dismissIntent.putExtra("DID_FINISH_SHARING_THIS_OBJECT",didFinishSharingThisObject);
        dismissIntent.putExtra("DISMISS_SHARE_FRAGMENT",dismissShareFragment);
        // Restricting the intent to this app's package keeps the broadcast internal to the app.
        dismissIntent.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(dismissIntent);
    }

    //--------------------------------------------------------------------
    //Broadcast Receiver
    //--------------------------------------------------------------------
    private void registerReceiver(){
        //Register broadcast receiver
        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        // A new receiver is created on each resume, and only broadcasts carrying a broadcastAction
        // extra are passed on.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastAction = intent.getStringExtra("broadcastAction");
                if (broadcastAction != null)
                    performBroadcastAction(context, intent, broadcastAction);
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver(){
        //Unregister broadcast receiver
        getActivity().unregisterReceiver(mReceiver);
    }

    //--------------------------------------------------------------------
    //Utility Methods
    //--------------------------------------------------------------------

    private void dismissAlertFloatingFragment(){
        // Nulling the field after removal makes repeated calls harmless and lets a new alert take
        // its place.
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {

        // The only action handled is an alert result addressed to this fragment's TAG. Both the OK
        // result and an explicit dismiss request close the current alert.
        if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
            if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                String alertResult = intent.getStringExtra("RESULT");
                if (alertResult.equals("OK")) {
                    dismissAlertFloatingFragment();
                }else if(alertResult.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
                    dismissAlertFloatingFragment();
                }
            }
        }
    }

}
