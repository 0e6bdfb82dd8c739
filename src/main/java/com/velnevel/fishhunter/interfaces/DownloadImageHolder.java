/*
 * Exposes an image name together with its ImageView and ProgressBar.
 */
package com.velnevel.fishhunter.interfaces;

import android.widget.ImageView;
import android.widget.ProgressBar;

public interface DownloadImageHolder {
    String getImageName();
    ImageView getImageView();
    ProgressBar getProgressBar();
}
