package com.velnevel.fishhunter.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.data.PinCatchInfo;
import com.velnevel.fishhunter.data.PinInfoModel;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.HashMap;

/**
 * Joins a pin or catch (pinCatchInfo) to its map marker. The map screens build it off the main
 * thread (loadIcon, setPosition, setDraggable compute icon, position and isDraggable from the
 * model) and add the Google Maps marker from those fields on the main thread.
 */
public class PinCatchMarker {

    public Marker marker;
    public PinCatchInfo pinCatchInfo;
    public LatLng position;
    public Bitmap icon;
    public boolean isDraggable;

    private final Context context;

    /**
     * Marker bitmaps by drawable id, made once and shared by all markers until clearPinHashMaps.
     */
    private static final HashMap<Integer, Bitmap> pinIconHashMap = new HashMap<>();

    /**
     * index is the wrapper's place in the screen's marker list; the marker itself does not need it.
     */
    public PinCatchMarker(Marker marker, PinCatchInfo pinCatchInfo, Context context, int index) {
        this.marker = marker;
        this.pinCatchInfo = pinCatchInfo;
        this.context = context;
    }

    /**
     * A catch shows the catch pin, a pin the pin of its type; the red variants mark the user's own
     * (or not yet saved) ones.
     */
    public void loadIcon() {
        int drawableId;
        if (pinCatchInfo.catchData != null) {
            boolean isMine = pinCatchInfo.catchData.getPkMyCatches() < 0 || NewCommonFunctions.checkIfMyCatch(pinCatchInfo.catchData);
            drawableId = isMine ? R.drawable.pin_red_catch : R.drawable.pin_catch;
        } else {
            PinInfoModel pin = pinCatchInfo.pininfoModel;
            boolean isMine = pin.getPkMyPins() < 0 || NewCommonFunctions.checkIfMyPin(pin);
            //PIN_TYPE_CATCH=0; PIN_TYPE_SPOT=1; PIN_TYPE_HAZZARD=2; PIN_TYPE_BAIT=3; PIN_TYPE_MARINA=4; PIN_TYPE_RESTAURANT=5; PIN_TYPE_OTHER=6;
            switch (pin.getPinType()) {
                case 0: drawableId = isMine ? R.drawable.pin_red_catch : R.drawable.pin_catch; break;
                case 1: drawableId = isMine ? R.drawable.pin_red_spot : R.drawable.pin_spot; break;
                case 2: drawableId = isMine ? R.drawable.pin_red_hazzard : R.drawable.pin_hazzard; break;
                case 3: drawableId = isMine ? R.drawable.pin_red_baitshop : R.drawable.pin_baitshop; break;
                case 4: drawableId = isMine ? R.drawable.pin_red_marina : R.drawable.pin_marina; break;
                case 5: drawableId = isMine ? R.drawable.pin_red_foodandbev : R.drawable.pin_foodandbev; break;
                default: drawableId = isMine ? R.drawable.pin_red_other : R.drawable.pin_other; break;
            }
        }
        icon = getPinBitmap(drawableId);
    }

    private Bitmap getPinBitmap(int drawableId) {
        synchronized (pinIconHashMap) {
            Bitmap bitmap = pinIconHashMap.get(drawableId);
            if (bitmap == null) {
                Drawable drawable = ContextCompat.getDrawable(context, drawableId);
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                pinIconHashMap.put(drawableId, bitmap);
            }
            return bitmap;
        }
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setPosition() {
        position = pinCatchInfo.catchData != null ? pinCatchInfo.catchData.getCatchLocation() : pinCatchInfo.pininfoModel.getPinLocation();
    }

    /**
     * Only a pin or catch that is not stored yet may be dragged to its place.
     */
    public void setDraggable() {
        isDraggable = pinCatchInfo.catchData != null ? pinCatchInfo.catchData.getPkMyCatches() < 0 : pinCatchInfo.pininfoModel.getPkMyPins() < 0;
    }

    public static void clearPinHashMaps() {
        synchronized (pinIconHashMap) {
            pinIconHashMap.clear();
        }
    }
}
