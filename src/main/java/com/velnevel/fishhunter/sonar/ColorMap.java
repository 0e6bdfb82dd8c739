/*
 * Builds once, then shares, a 256-colour palette mapping intensity indices to packed RGB colours,
 * each component stepping by 3 per index within 0 to 255.
 */
package com.velnevel.fishhunter.sonar;

import android.graphics.Color;

public class ColorMap {

    private static int[] colorComponentArray;

    /**
     * A lazily built 256-entry table shared by all callers. Low indices are blue, rising through
     * cyan and yellow to red.
     */
    public static int[] getColorMap() {
        if (colorComponentArray == null) {
            // Allocated first because setupColors fills this array in place and takes its length
            // from it.
            colorComponentArray = new int[256];
            setupColors();
        }
        return colorComponentArray;
    }

    private static void setupColors() {
        int[] r = new int[256];
        int[] g = new int[256];
        int[] b = new int[256];
        int tmpR = 0;
        int tmpG = 0;
        int tmpB = 0;
        // Through index 63, red is 0 and blue 255 while green climbs to 192. From 64, red rises
        // and blue falls until they reach 255 and 0 at index 148. Green holds at 255 from 84 and
        // falls from 160 to 0 at 244.
        for (int i = 0; i < 256; i++) {
            if (i < 64) {
                tmpR = 0;
            } else {
                tmpR += 3;
            }

            if (i < 160) {
                tmpG += 3;
            } else {
                tmpG -= 3;
            }

            if (i < 64) {
                tmpB = 255;
            } else {
                tmpB -= 3;
            }

            if (tmpR > 255) {
                tmpR = 255;
            }
            if (tmpG > 255) {
                tmpG = 255;
            }
            if (tmpB > 255) {
                tmpB = 255;
            }
            if (tmpR < 0) {
                tmpR = 0;
            }
            if (tmpG < 0) {
                tmpG = 0;
            }
            if (tmpB < 0) {
                tmpB = 0;
            }

            r[i] = tmpR;
            g[i] = tmpG;
            b[i] = tmpB;
        }

        for (int i = 0; i < colorComponentArray.length; i++) {
            colorComponentArray[i] = Color.rgb(r[i], g[i], b[i]);
        }
    }
}
