/*
 * Shows a rate-the-app prompt and reports the user's choice both to the shared database helper and
 * to the launching activity. The rate button records that the user chose to rate, then returns
 * RESULT_OK with LAUNCH_AMAZON_RATE_PAGE set on the result intent. The continue button and the
 * exit icon only record that the page was shown, then close. onResume and onPause keep the shared
 * foreground flag and instance data in step, as AboutActivity does.
 */
package com.velnevel.fishhunter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

public class AmazonRatePageActivity extends FragmentActivity {

    private RelativeLayout amazonRatePageActivityRateButtonRelativeLayout;
    private RelativeLayout amazonRatePageActivityContinueButtonRelativeLayout;
    private ImageView amazonRatePageActivityExitButtonImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amazon_rate_page);

        createControlReference();

    }

    private void createControlReference() {
        amazonRatePageActivityRateButtonRelativeLayout = findViewById(R.id.amazonRatePageActivityRateButtonRelativeLayout);
        amazonRatePageActivityRateButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressRateFishhunter();
            }
        });

        amazonRatePageActivityContinueButtonRelativeLayout = findViewById(R.id.amazonRatePageActivityContinueButtonRelativeLayout);
        amazonRatePageActivityContinueButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressContinueWithUpdateDB();
            }
        });

        amazonRatePageActivityExitButtonImageView = findViewById(R.id.amazonRatePageActivityExitButtonImageView);
        amazonRatePageActivityExitButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressContinueWithUpdateDB();

                return false;
            }
        });
    }

    private void didPressRateFishhunter(){
        AppInstanceData.myFhDbHelper.setInstanceDidRateAmazonRatePage();

        // The extra goes on the intent that started this activity and is handed back as the result
        // data. The caller receives it only because setResult runs before finish.
        Intent intent = getIntent();
        intent.putExtra("LAUNCH_AMAZON_RATE_PAGE", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * No result is set here, so the caller sees the default cancelled result and can tell this
     * path from the rate path.
     */
    private void didPressContinueWithUpdateDB(){
        AppInstanceData.myFhDbHelper.setInstanceDidShowAmazonRatePage();

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        NewCommonFunctions.saveAppInstanceData(this);

        AppInstanceData.isAppInForeground = false;
    }

    @Override
    protected void onResume() {
        // Instance data is checked before super.onResume, so the shared state is restored before
        // the activity finishes resuming.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);

        AppInstanceData.isAppInForeground = true;

        super.onResume();
    }
}
