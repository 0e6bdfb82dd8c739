/*
 * Shows one item named by the launching intent: a URL loaded into an in-app WebView, or, for the
 * value FISHHUNTER_USER_MANUAL, a PDF bundled in assets that is copied into a cache folder and
 * handed to an outside viewer. onCreate reads the extras and wires up the views. Each onResume
 * then checks connectivity and calls invokeContentUrl, so content loads only once the views exist.
 * The WebViewClient keeps navigation inside the view, sends mailto links to a mail app and sets
 * the back and forward arrows from the page history. One alert fragment field serves both the
 * no-connection alert and broadcast-driven alerts.
 */
package com.velnevel.fishhunter;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import timber.log.Timber;

public class WebActivity extends BroadcastFragmentActivity {

    /**
     * Passed as the calling entity when alerts are created, and compared in performBroadcastAction
     * so that only results from this activity's own alerts are acted on.
     */
    public final String TAG = getClass().getSimpleName();

    /**
     * Request code that onRequestPermissionsResult matches to tell the storage request apart from
     * any other.
     */
    private static final int PERMISSION_REQUEST = 1000;


    private String title;
    private String contentUrl;

    private WebView webView;
    /**
     * Holds at most one alert; dismissAlertFloatingFragment clears it before a new one is
     * assigned, so an older alert is never left orphaned on screen.
     */
    private AlertFloatingFragment alertFloatingFragment;

    //Title
    private TextView titleTextView;
    private TextView subTitleTextView;
    private ProgressBar busyIndicatorProgressBar;

    //Bottom Arrows
    private RelativeLayout rightArrowRelativeLayout;
    private RelativeLayout leftArrowRelativeLayout;
    private ImageView rightArrowImageView;
    private ImageView leftArrowImageView;

    /**
     * Set only from the IS_CALLED_FROM_HELP_ACTIVITY extra; when true the header shows a fixed
     * help title and the passed title moves to the subtitle.
     */
    private boolean isCalledFromHelpActivity = false;

    private String screenNameForAnalytics = "";

    private int menuVersion = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // decodeExtras must run before createControlReferences, because the title setup there
        // reads title and isCalledFromHelpActivity.
        setContentView(R.layout.activity_web);
        decodeExtras();
        createControlReferences();
    }

    private void invokeContentUrl() {
        // A null or empty contentUrl (no CONTENT_URL extra) only logs an error, leaving the
        // WebView blank.
        if (CommonFunctions.checkForNonEmptyAndNonNullString(contentUrl)) {
            // The connectivity check comes before the manual branch too, so offline the PDF is not
            // opened either; the alert is shown and only a debug line is logged.
            if (checkForValidConnection(true)) {
                // Below Android 13 the manual path needs storage permission. Without it, the request is made and
                // nothing opens now; onRequestPermissionsResult calls back in when the user
                // answers.
                if (contentUrl.equals("FISHHUNTER_USER_MANUAL")) {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                            && ContextCompat.checkSelfPermission(this,
                            WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(this,
                                new String[]{WRITE_EXTERNAL_STORAGE},
                                PERMISSION_REQUEST);
                    } else {

                        try {
                            // From Android 13 on, without the storage permission, the manual is copied into the app's own cache.
                            File assetsCacheDir = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? CommonFunctions.getAssetsCacheDir(getApplicationContext()) : getCacheDir();
                            // With no cache folder, nothing opens and the activity stays on
                            // screen.
                            if (assetsCacheDir != null) {

                                File file = new File(assetsCacheDir, "FishHunter-3D-PRO_OM_EN_988-12048-001_w.pdf");
                                // The copy is made once and reused on later visits. On a failed
                                // copy the partial file is deleted so the next try copies again
                                // rather than opening a truncated PDF. The error is then rethrown
                                // to the outer catch, which only prints it, without finishing.
                                if (!file.exists()) {
                                    try {
                                        NewCommonFunctions.copyFileToSdcard(getAssets().open("FishHunter-3D-PRO_OM_EN_988-12048-001_w.pdf"), new FileOutputStream(file));
                                    } catch (IOException e) {
                                        file.delete();
                                        throw e;
                                    }
                                    file = new File(assetsCacheDir, "FishHunter-3D-PRO_OM_EN_988-12048-001_w.pdf");
                                }


                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                // Below N a plain file Uri is passed. From N on, a FileProvider
                                // content Uri with a read grant is used, and the authority string
                                // must match a provider declared for this app.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                                    startActivity(intent);
                                } else {
                                    Uri uriForFile = FileProvider.getUriForFile(WebActivity.this, "com.velnevel.fishhunter", file);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    intent.setDataAndType(uriForFile, "application/pdf");
                                    // From N on, if no app can show PDFs, nothing is started and
                                    // a toast is shown, and the activity still finishes.
                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(intent);
                                    } else {
                                        NewCommonFunctions.showCenterToast(WebActivity.this,
                                                getResources().getString(R.string.you_have_no_app_to_open_pdf_file), Toast.LENGTH_SHORT);
                                    }
                                }
                                // Once the viewer is started, or the toast is shown, the activity
                                // closes, so returning lands on the previous screen rather than a
                                // blank WebView.
                                finish();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            NewCommonFunctions.showCenterToast(WebActivity.this,
                                    getResources().getString(R.string.you_have_no_app_to_open_pdf_file), Toast.LENGTH_SHORT);
                            finish();
                        }
                    }
                } else {
                    webView.loadUrl(contentUrl);
                    Timber.d("contentUrl = %s", contentUrl);
                }
            } else {
                Timber.d("contentUrl = %s", contentUrl);
            }
        } else {
            Timber.e("contentUrl is empty");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST:
                // An empty grantResults array, as when the request is cancelled, counts as a
                // denial. When granted, invokeContentUrl runs again and now takes the
                // open-the-manual branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted
                    invokeContentUrl();
                } else {
                    Toast.makeText(this, getString(R.string.request_permission_for_user_manual), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        if(CommonFunctions.checkForNonEmptyAndNonNullString(screenNameForAnalytics)) {
            NewCommonFunctions.sendGoogleAnalyticsData(this, screenNameForAnalytics);
        }
    }


    @Override
    public void onResume() {
        // The foreground flag is shared static state; it is set here and cleared in onPause, so
        // other code reading it sees whether this screen is showing.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        super.onResume();
        // Runs on every resume, not only the first, so the content URL is loaded again each time
        // the activity comes back to the front.
        invokeContentUrl();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppInstanceData.isAppInForeground = false;
    }


    private void createControlReferences() {
        webView = findViewById(R.id.web_view);
        // JavaScript is enabled before any loadUrl, which only happens later from onResume.
        webView.getSettings().setJavaScriptEnabled(true);

        subTitleTextView = findViewById(R.id.subTitleTextView);
        busyIndicatorProgressBar = findViewById(R.id.busyIndicatorProgressBar);

        //Bottom Arrows
        rightArrowRelativeLayout = findViewById(R.id.rightArrowRelativeLayout);
        leftArrowRelativeLayout = findViewById(R.id.leftArrowRelativeLayout);

        //Title
        titleTextView = findViewById(R.id.title);
        // With no title extra, neither header text is set and the layout's own values stay.
        if (CommonFunctions.checkForNonEmptyAndNonNullString(title)) {
            if (isCalledFromHelpActivity) {
                titleTextView.setText(R.string.help);
                subTitleTextView.setText(title.toUpperCase(Locale.getDefault()));
                subTitleTextView.setVisibility(View.VISIBLE);
            } else {
                titleTextView.setText(title.toUpperCase(Locale.getDefault()));
                subTitleTextView.setVisibility(View.GONE);
            }
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    String emailAddress = url.replace("mailto:", "");
                    Intent intent = newEmailIntent(emailAddress);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Timber.e(e, "No app to handle mailto link");
                    }
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // While a page loads both arrows are disabled, so back or forward cannot be tapped
                // mid-load.
                super.onPageStarted(view, url, favicon);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
                        turnOffLeftArrow();
                        turnOffRightArrow();
                    }
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The arrows are set from the WebView's own history, e.g. after following one link
                // canGoBack is true and canGoForward false, so only the left arrow is enabled.
                super.onPageFinished(view, url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
                        if (webView.canGoBack()) {
                            turnOnLeftArrow();
                        } else {
                            turnOffLeftArrow();
                        }
                        if (webView.canGoForward()) {
                            turnOnRightArrow();
                        } else {
                            turnOffRightArrow();
                        }
                    }
                });
            }
        });

        // These image views are looked up after the client is set. The client's callbacks first
        // fire on a load started from onResume, by then they are set.
        leftArrowImageView = findViewById(R.id.leftArrowImageView);
        rightArrowImageView = findViewById(R.id.rightArrowImageView);
    }

    private Intent newEmailIntent(String webUrl) {
        String emailAddress;
        String emailSubject;
        if (Patterns.EMAIL_ADDRESS.matcher(webUrl).matches()) {
            emailAddress = webUrl;
            emailSubject = getString(R.string.fishhunter_app_support);
        } else {
            emailAddress = "";
            if (webUrl.contains("?")) {
                int atIndex = webUrl.indexOf("?");
                emailAddress = webUrl.substring(0, atIndex);
            }
            String remainderString = "";
            if (webUrl.contains("=")) {
                int beforeIndex = webUrl.indexOf("=");
                remainderString = webUrl.substring(beforeIndex + 1);
            }
            emailSubject = remainderString.replace("%20", " ");
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (CommonFunctions.checkForNonEmptyAndNonNullString(emailAddress)) {
            intent.setData(Uri.parse("mailto:" + emailAddress));
        }
        if (CommonFunctions.checkForNonEmptyAndNonNullString(emailSubject))
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        return intent;
    }


    private void turnOnLeftArrow() {
        leftArrowImageView.setImageDrawable(getResources().getDrawable(R.drawable.left_arrow_active_120x120));
        // The arrow works through its touch listener: a new listener is set on each enable, and
        // turnOffLeftArrow removes it, so a disabled arrow ignores taps.
        leftArrowRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(leftArrowImageView) {
            @Override
            public boolean onSuccessfulClick() {
                goBack();
                return false;
            }
        });
    }

    private void turnOffLeftArrow() {
        leftArrowImageView.setImageDrawable(getResources().getDrawable(R.drawable.left_arrow_inactive_120x120));
        leftArrowRelativeLayout.setOnTouchListener(null);
    }

    private void turnOnRightArrow() {
        rightArrowImageView.setImageDrawable(getResources().getDrawable(R.drawable.right_arrow_active_120x120));
        rightArrowRelativeLayout.setOnTouchListener(new TintImageViewOnTouchListener(rightArrowImageView) {
            @Override
            public boolean onSuccessfulClick() {
                goForward();
                return false;
            }
        });
    }

    private void goBack() {
        Log.d(TAG, "goBack");
        webView.goBack();
    }

    private void goForward() {
        Log.d(TAG, "goForward");
        webView.goForward();
    }

    private void turnOffRightArrow() {
        rightArrowImageView.setImageDrawable(getResources().getDrawable(R.drawable.right_arrow_inactive_120x120));
        rightArrowRelativeLayout.setOnTouchListener(null);
    }

    private void decodeExtras() {
        // Each extra is read only if present, so missing ones keep the field defaults: null for
        // title and contentUrl, "" for the screen name, false for the help flag.
        if (getIntent().hasExtra("TITLE")) {
            title = getIntent().getStringExtra("TITLE");
        }
        if (getIntent().hasExtra("CONTENT_URL")) {
            contentUrl = getIntent().getStringExtra("CONTENT_URL");
        }
        if (getIntent().hasExtra("SCREEN_NAME")) {
            screenNameForAnalytics = getIntent().getStringExtra("SCREEN_NAME");
        }

        if (getIntent().hasExtra("IS_CALLED_FROM_HELP_ACTIVITY")) {
            isCalledFromHelpActivity = getIntent().getBooleanExtra("IS_CALLED_FROM_HELP_ACTIVITY", false);
        }
    }

    private boolean checkForValidConnection(boolean shouldDisplayAlertMessage) {
        boolean hasValidConnection = true;
        // Returns true unless IOUtils reports no connectivity; the alert appears only when the
        // caller asks for it.
        if (!IOUtils.checkConnectivity(this)) {
            hasValidConnection = false;
            if (shouldDisplayAlertMessage) {
                displayNoConnectionAlert();
            }
        }
        return hasValidConnection;
    }

    private void displayNoConnectionAlert() {
        dismissAlertFloatingFragment();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.webActivityMainRelativeLayout, 50,
                getResources().getString(R.string.sorry),
                getResources().getString(R.string.you_need_a_valid_internet_connection),
                WebActivity.this, TAG);
    }

    private void dismissAlertFloatingFragment() {

        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    @Override
    public void performBroadcastAction(Context context, Intent intent, String action) {
        // A new notification replaces any current alert with one showing the intent's "message"
        // extra.
        if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.webActivityMainRelativeLayout, 50,
                    getResources().getString(R.string.new_notification),
                    intent.getExtras().getString("message"),
                    WebActivity.this, TAG);
        } else if (action.equals("ALERT_FRAGMENT_RESULT")) {
            // Results tagged with another entity's name are ignored here. Both OK and the explicit
            // dismiss result close the current alert; any other result leaves it showing.
            if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("OK")) {
                    dismissAlertFloatingFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }
        }
    }

}
