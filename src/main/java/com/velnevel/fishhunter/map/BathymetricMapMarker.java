/*
 * Holds a map marker tied to a bathymetric session, plus its index, drag flag, position and icon.
 * setPosition takes the position from the first point of the session's travelling path. loadIcon
 * decodes a fixed drawable through the stored context, and getIcon returns null until loadIcon has
 * run.
 */
package com.velnevel.fishhunter.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.BathymetricMapSession;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class BathymetricMapMarker
{
    public static String TAG = "BottomMapMarker";
    public LatLng position;
    public Marker marker;
    public boolean isDraggable = false;
    public int markerIndex;
    public Bitmap icon;
    public BathymetricMapSession bathymetricMapSession;
    public Context context;

    public BathymetricMapMarker(Marker marker, BathymetricMapSession bathymetricMapSession, Context context, int markerIndex)
    {
        this.marker = marker;
        this.bathymetricMapSession = bathymetricMapSession;
        this.context = context;
        this.markerIndex = markerIndex;
    }

    /**
     * Set the position of this Marker and return true if successful
     */
    public boolean setPosition()
    {
        boolean isSuccess = false;
        // If the session or path list is null or empty, the method returns false and leaves the
        // position as it was.
        if(bathymetricMapSession != null && bathymetricMapSession.travellingPathList != null && !bathymetricMapSession.travellingPathList.isEmpty())
        {
            this.position = new LatLng(bathymetricMapSession.travellingPathList.get(0).getLat(), bathymetricMapSession.travellingPathList.get(0).getLng());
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
        Bitmap origIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.spots_black);
        // The target width and height equal the source's, with filtering off, so the icon keeps
        // its decoded size.
        this.icon = Bitmap.createScaledBitmap(origIcon, origIcon.getWidth(), origIcon.getHeight(), false);
    }
}
