package com.velnevel.fishhunter.sonar;

import android.graphics.Bitmap;

public class SonarSprite {

    Bitmap bitmapBeingPassedIn;

    int x;  // the X coordinate
    int y;  // the Y coordinate
    int xSpeed;
    int ySpeed;

    int width;
    int height;

    /**
     * Size is read from the bitmap once here. The sprite starts at the origin with horizontal
     * speed only.
     */
    public SonarSprite(Bitmap bitmapBeingPassedIn) {
        this.bitmapBeingPassedIn = bitmapBeingPassedIn;

        // Important for our sprite to know how large it is
        this.height = bitmapBeingPassedIn.getHeight();
        this.width = bitmapBeingPassedIn.getWidth();
        this.y = 0;
        this.x = 0;

        this.xSpeed = 5;
        this.ySpeed = 0;
    }
}
