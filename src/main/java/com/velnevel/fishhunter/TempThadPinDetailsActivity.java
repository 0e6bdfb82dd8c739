/*
 * Shows a pin details screen with a fixed title and a visible back button that closes it with no
 * transition animation. The navigate-to-pin button only logs a message, and decodeExtras and the
 * lifecycle overrides add no behavior of their own.
 */
package com.velnevel.fishhunter;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;

public class TempThadPinDetailsActivity extends FragmentActivity {

    /**
     * Taken from the runtime class, so a subclass would log under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    private TextView titleTextView;
    private RelativeLayout backButtonRelativeLayout;
    private ImageView backButtonImageView;
    private RelativeLayout otherPinDetailsNavigateToPinButtonRelativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tempthad_otherpindetails);
        decodeExtras();
        createControlReferences();
    }

    private void createControlReferences() {
        titleTextView = (TextView) findViewById(R.id.screenTitleTextView);
        titleTextView.setText(getResources().getString(R.string.pin_details));
        backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backButtonRelativeLayout);
        backButtonRelativeLayout.setVisibility(View.VISIBLE);
        backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
        // The tinting touch listener calls onSuccessfulClick on a completed tap, and that starts
        // the back action.
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();
                return false;
            }
        });
        otherPinDetailsNavigateToPinButtonRelativeLayout = (RelativeLayout) findViewById(R.id.otherPinDetailsNavigateToPinButtonRelativeLayout);
        // The whole layout acts as the navigate button, not just an image inside it.
        otherPinDetailsNavigateToPinButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressNavigateToPin();
            }
        });
    }

    private void decodeExtras() {

    }

    private void didPressBackButton() {
        // Passing 0 for both animations after finish closes the screen without a transition.
        finish();
        overridePendingTransition(0,0);
    }

    private void didPressNavigateToPin() {
        Log.d(TAG, "Navigate To Pin");
    }

    @Override
    public void onBackPressed() {
        // The system back key goes through the same path as the on-screen button, so both exit
        // without animation.
        didPressBackButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
