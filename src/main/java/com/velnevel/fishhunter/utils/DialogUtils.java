/*
 * Builds floating alert and login fragments, plus an image-source picker, for the calling
 * activity. Each fragment factory packs its text, margin, type and caller tag into an argument
 * Bundle, adds the fragment to the given container view, and returns it. selectPictureDialog
 * instead shows a list dialog whose choices start the gallery, the camera or the in-app sonar
 * gallery for a result. The calling activity must handle onActivityResult for the three request
 * codes it passes in, and onRequestPermissionsResult for the two permission codes defined here.
 */
package com.velnevel.fishhunter.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.SonarImageGalleryActivity;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoginFloatingFragment;
import com.facebook.FacebookSdk;

import java.io.File;

import timber.log.Timber;

public class DialogUtils {
    protected final static String  TAG="DialogUtils";

    /**
     * Single-button alert with TYPE "OK", added under the tag "OK_FLOATING_FRAGMENT" so the
     * fragment manager can find it later. callingEntity goes into the arguments unchanged under
     * CALLING_ENTITY.
     */
    public static AlertFloatingFragment okFloatingFragment(int container, int margin, String title, String body, FragmentActivity fragmentActivity,String callingEntity)
    {
        AlertFloatingFragment fragment = new AlertFloatingFragment();
        Bundle args = new Bundle();
        args.putString("CALLING_ENTITY", callingEntity);
        args.putString("TITLE",title);
        args.putString("BODY",body);
        args.putInt("MARGIN_DP",margin);
        args.putString("TYPE","OK");

        args.putString("TYPE","OK");
        fragment.setArguments(args);

        FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(container, fragment, "OK_FLOATING_FRAGMENT");
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state, but the fragment may then be missing when that state is restored. The commit is
        // also asynchronous, so the returned fragment is not yet attached when this method
        // returns.
        transaction.commitAllowingStateLoss();

        return fragment;
    }


    public static AlertFloatingFragment yesNoFloatingFragment(int container, int margin, String title, String body,final FragmentActivity fragmentActivity,String callingEntity)
    {
        AlertFloatingFragment fragment = new AlertFloatingFragment();
        Bundle args = new Bundle();
        args.putString("CALLING_ENTITY",callingEntity);
        args.putString("TITLE",title);
        args.putString("BODY",body);
        args.putInt("MARGIN_DP",margin);
        args.putString("TYPE","YES_NO");
        fragment.setArguments(args);

        FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(container, fragment, "YES_NO_FLOATING_FRAGMENT");
        transaction.commitAllowingStateLoss();
        return fragment;
    }

    /**
     * Two-button alert whose button texts are customLeft and customRight, stored with TYPE
     * "CUSOTM" under CUSOTM_LEFT and CUSOTM_RIGHT; anything reading these arguments must use
     * exactly those strings.
     */
    public static AlertFloatingFragment customFloatingFragment(int container, int margin, String title, String body, String customLeft, String customRight, final FragmentActivity fragmentActivity,String callingEntity)
    {
        AlertFloatingFragment fragment = new AlertFloatingFragment();
        Bundle args = new Bundle();
        args.putString("CALLING_ENTITY", callingEntity);
        args.putString("TITLE",title);
        args.putString("BODY",body);
        args.putString("CUSOTM_LEFT",customLeft);
        args.putString("CUSOTM_RIGHT",customRight);
        args.putInt("MARGIN_DP",margin);
        args.putString("TYPE","CUSOTM");
        fragment.setArguments(args);

        FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(container, fragment, "CUSTOM_FLOATING_FRAGMENT");
        transaction.commitAllowingStateLoss();

        return fragment;
    }

    /**
     * Carries only the caller tag and margin, is tagged "LOGIN_FLOATING_FRAGMENT", and is
     * committed with state loss allowed, like the alert factories.
     */
    public static LoginFloatingFragment LoginFragment(int container, int margin, FragmentActivity fragmentActivity,String callingEntity)
    {
        LoginFloatingFragment fragment = new LoginFloatingFragment();
        Bundle args = new Bundle();
        args.putString("CALLING_ENTITY", callingEntity);
        args.putInt("MARGIN_DP",margin);
        fragment.setArguments(args);
        fragmentActivity.getSupportFragmentManager().beginTransaction().add(container, fragment, "LOGIN_FLOATING_FRAGMENT").commitAllowingStateLoss();
        Timber.d("loginfloating fragment called");
        return fragment;
    }

    /**
     * Yes/no alert titled with R.string.must_login that always uses the fixed caller tag
     * "DISPLAY_LOGIN_FRAGMENT" instead of one supplied by the caller.
     */
    public static AlertFloatingFragment dialogIsNotLoggedIn(int container, int margin, String bodyText, FragmentActivity fragmentActivity){
        AlertFloatingFragment fragment = DialogUtils.yesNoFloatingFragment(container,
                margin,
                fragmentActivity.getResources().getString(R.string.must_login),
                bodyText,
                fragmentActivity,
                "DISPLAY_LOGIN_FRAGMENT");
        return fragment;
    }

    //Permission code that will be checked in the method onRequestPermissionsResult
    private static final int WRITE_PERMISSION_REQUEST = 1000;
    /**
     * onRequestPermissionsResult receives 1000 after the camera path asks for storage write, and
     * 1001 after the gallery path asks for storage read.
     */
    private static final int READ_PERMISSION_REQUEST = 1001;
    /**
     * When the needed permission is missing, only the permission request is made and nothing is
     * launched, so the user must pick the option again after granting it. outputFileUri is used
     * only by the camera choice.
     */
    public static void selectPictureDialog(Activity activity,int pickSelectionRequestCode,int captureRequestCode,int galleryRequestCode,Uri outputFileUri){

        // Code for pop up dialog item select code=====
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Select Image From...");
        // item is the index of the tapped entry in R.array.select_picture_array, so that array's
        // order must match branches 0, 1 and 2 below; any other index does nothing.
        builder.setItems(R.array.select_picture_array, (dialog, item) -> {
            if(item==0) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        !=PackageManager.PERMISSION_GRANTED) {
                    {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_PERMISSION_REQUEST);
                    }
                } else {
                    //opening gallery
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), pickSelectionRequestCode);
                }
            }
            else if (item==1) {
                //启动相机程序
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_PERMISSION_REQUEST);
                }
                else {

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                /*
                Check the current API level and if API level is less than 24 then pass the file URI object
                directly to the camera app via the intent.
                 */
                    if (Build.VERSION.SDK_INT < 24) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    } else {
                        // From API 24 a file Uri handed to another app is rejected, so the file is
                        // wrapped in a FileProvider content Uri instead. This needs outputFileUri
                        // to be a file Uri whose path is a real file. It also needs a FileProvider
                        // declared whose authority equals the package name and whose paths cover
                        // that file, or getUriForFile throws.
                        File imageFile = new File(outputFileUri.getPath());
                        Uri contentUri = FileProvider.getUriForFile(FacebookSdk.getApplicationContext(),
                                FacebookSdk.getApplicationContext().getPackageName(), imageFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                    }
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // If no app can handle ACTION_IMAGE_CAPTURE, this choice silently does
                    // nothing.
                    if (takePictureIntent.resolveActivity(FacebookSdk.getApplicationContext().getPackageManager()) != null) {
                        //Launch the camera app
                        activity.startActivityForResult(takePictureIntent, captureRequestCode);

                    }
                }


            }
            else if(item==2)
            {
                // Sets IS_IMAGE_CHOOSER to true for the sonar gallery activity to read; its result
                // comes back with galleryRequestCode.
                Intent intent = new Intent(activity, SonarImageGalleryActivity.class);
                intent.putExtra("IS_IMAGE_CHOOSER", true);
                activity.startActivityForResult(intent, galleryRequestCode);
            }
        });
        builder.create();
        builder.show();
    }
}
