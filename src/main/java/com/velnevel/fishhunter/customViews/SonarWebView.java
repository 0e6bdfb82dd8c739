package com.velnevel.fishhunter.customViews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The WebView that plays the help videos. When a video asks for full screen, its view is laid
 * over the whole window of caller, the hosting Activity, until the video leaves full screen. Each
 * size change is broadcast to the hosting screen as "SONAR_WEB_VIEW_ON_SIZE_CHANGED".
 */
public class SonarWebView extends WebView {

    public Activity caller;

    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public SonarWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (caller == null || customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                ((ViewGroup) caller.getWindow().getDecorView()).addView(view,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                if (customView == null) {
                    return;
                }
                ((ViewGroup) caller.getWindow().getDecorView()).removeView(customView);
                customView = null;
                customViewCallback.onCustomViewHidden();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        getContext().sendBroadcast(new Intent("com.velnevel.fishhunter.broadcast").putExtra("broadcastAction", "SONAR_WEB_VIEW_ON_SIZE_CHANGED"));
    }
}
