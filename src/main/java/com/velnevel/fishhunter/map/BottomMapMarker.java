/*
 * Holds a map marker tied to a bottom-mapping session, plus its index, drag flag, position and
 * icon. setPosition copies the session's location reference, and loadIcon decodes a fixed drawable
 * through the stored context. getIcon returns null until loadIcon has been called.
 */
package com.velnevel.fishhunter.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.BottomMappingSession;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class BottomMapMarker
{
    public static String TAG = "BottomMapMarker";
    public LatLng position;
    public Marker marker;
    public boolean isDraggable = false;
    public int markerIndex;
    public Bitmap icon;
    public BottomMappingSession bottomMappingSession;
    public Context context;

    public BottomMapMarker(Marker marker, BottomMappingSession bottomMappingSession, Context context, int markerIndex)
    {
        this.marker = marker;
        this.bottomMappingSession = bottomMappingSession;
        this.context = context;
        this.markerIndex = markerIndex;
    }

    /**
     * Set the position of this Marker and return true if successful
     */
    public boolean setPosition()
    {
        boolean isSuccess = false;
        // Returns false and keeps the previous position when the session or its location is null.
        if(bottomMappingSession != null && bottomMappingSession.location != null)
        {
            this.position = bottomMappingSession.location;
            isSuccess = true;
        }
        return isSuccess;
    }

    public Bitmap getIcon()
    {
        return this.icon;
    }

    public void loadIcon()
    {
        Bitmap origIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.viewmenu_bottommapping_red);
        // Scaling to the source's own width and height with filtering off leaves the size
        // unchanged.
        this.icon = Bitmap.createScaledBitmap(origIcon, origIcon.getWidth(), origIcon.getHeight(), false);
    }
}
