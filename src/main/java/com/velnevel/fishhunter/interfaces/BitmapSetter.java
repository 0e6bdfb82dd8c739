/*
 * Lets a caller hand a Bitmap to any implementing object.
 */
package com.velnevel.fishhunter.interfaces;

import android.graphics.Bitmap;

public interface BitmapSetter
{
    void setBitmap(Bitmap bitmap);
}
