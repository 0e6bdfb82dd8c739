/*
 * Shows a depth and a temperature reading in one of two alternative layouts, the general one and
 * the bathymetric one, both inflated from a single layout resource. Every constructor inflates the
 * layout and caches the child views, so the public methods can be called straight after
 * construction. The update methods write the same string into both pairs of text views, so
 * switching layouts with changeContentView shows the current values without setting them again.
 * The getters read back from the first pair only and strip unit text, returning just the number.
 */
package com.velnevel.fishhunter.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velnevel.fishhunter.R;

public class DepthTemperatureComboView extends RelativeLayout {
    private RelativeLayout depthTemperatureComboViewGeneralRelativeLayout;
    private LinearLayout depthTemperatureComboViewBathymetricLinearLayout;

    private TextViewWithAsapBold depthTemperatureComboViewDepthValueTextView;
    private TextViewWithAsapBold depthTemperatureComboViewTemperatureValueTextView;

    private TextViewWithAsapBold depthTemperatureComboView2DepthValueTextView;
    private TextViewWithAsapBold depthTemperatureComboView2TemperatureValueTextView;

    private boolean isBathymetric = false;

    public DepthTemperatureComboView(Context context) {
        super(context);
        init();
    }

    public DepthTemperatureComboView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DepthTemperatureComboView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Inflating with this view as the root attaches the children here, so it must run before
        // createControlReferences or every findViewById below would return null.
        inflate(getContext(), R.layout.view_depth_temperature_combo_view, this);
        createControlReferences();
    }

    /**
     * Caches two text view pairs: the first pair and the "2" pair, which receive identical text
     * from the update methods.
     */
    private void createControlReferences(){
        depthTemperatureComboViewGeneralRelativeLayout = (RelativeLayout)findViewById(R.id.depthTemperatureComboViewGeneralRelativeLayout);
        depthTemperatureComboViewBathymetricLinearLayout = (LinearLayout)findViewById(R.id.depthTemperatureComboViewBathymetricLinearLayout);

        depthTemperatureComboViewDepthValueTextView = (TextViewWithAsapBold)findViewById(R.id.depthTemperatureComboViewDepthValueTextView);
        depthTemperatureComboViewTemperatureValueTextView = (TextViewWithAsapBold)findViewById(R.id.depthTemperatureComboViewTemperatureValueTextView);

        depthTemperatureComboView2DepthValueTextView = (TextViewWithAsapBold)findViewById(R.id.depthTemperatureComboView2DepthValueTextView);
        depthTemperatureComboView2TemperatureValueTextView = (TextViewWithAsapBold)findViewById(R.id.depthTemperatureComboView2TemperatureValueTextView);
    }

    /**
     * Only mode 0 shows the first pair's depth text, and any other value, negatives included,
     * hides it with GONE so it takes no space. The temperature view and the second pair are left
     * as they are.
     */
    public void setMode(int mode){
        if (mode == 0){
            depthTemperatureComboViewDepthValueTextView.setVisibility(VISIBLE);
        } else {
            depthTemperatureComboViewDepthValueTextView.setVisibility(GONE);
        }
    }

    /**
     * After each call exactly one of the two containers is visible and the other is GONE, so the
     * pair is never both shown or both hidden by this method.
     */
    public void changeContentView(boolean bathymetric){
        this.isBathymetric = bathymetric;
        if (bathymetric){
            depthTemperatureComboViewGeneralRelativeLayout.setVisibility(GONE);
            depthTemperatureComboViewBathymetricLinearLayout.setVisibility(VISIBLE);
        } else {
            depthTemperatureComboViewGeneralRelativeLayout.setVisibility(VISIBLE);
            depthTemperatureComboViewBathymetricLinearLayout.setVisibility(GONE);
        }
    }

    /**
     * Writing both pairs keeps the hidden layout current, so it is already correct when
     * changeContentView swaps it in.
     */
    public void updateDepthValue(String value){
        depthTemperatureComboViewDepthValueTextView.setText(value);
        depthTemperatureComboView2DepthValueTextView.setText(value);
    }

    public void updateTemperatureValue(String value){
        depthTemperatureComboViewTemperatureValueTextView.setText(value);
        depthTemperatureComboView2TemperatureValueTextView.setText(value);
    }

    public String getDepthValue(){
        // Drops every character except digits, '.', '?' and '!'. For example "12.5 m" becomes
        // "12.5", a minus sign is dropped so "-3.0" becomes "3.0", and empty text gives "".
        return depthTemperatureComboViewDepthValueTextView.getText().toString().replaceAll("[^0-9?!\\.]","");
    }

    public String getTemperatureValue(){
        return depthTemperatureComboViewTemperatureValueTextView.getText().toString().replaceAll("[^0-9?!\\.]","");
    }

}
