/*
 * Binds four views of FindFishV2Activity from a root view into the activity's fields and clears
 * them again. The one-argument constructor uses the window's decor view as the root. Each lookup
 * is required and typed, so a missing or wrongly typed view makes construction fail. unbind may be
 * called once; a second call throws IllegalStateException.
 */
package com.velnevel.fishhunter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FindFishV2Activity_ViewBinding implements Unbinder {
    private FindFishV2Activity target;

    public FindFishV2Activity_ViewBinding(FindFishV2Activity target) {
        this(target, target.getWindow().getDecorView());
    }

    public FindFishV2Activity_ViewBinding(FindFishV2Activity target, View source) {
        this.target = target;

        // The quoted field description is the text used in the error when that view can't be
        // found.
        target.findFishDirectionalViewChangeModeImageView = Utils.findRequiredViewAsType(source, R.id.findFishDirectionalViewChangeModeImageView, "field 'findFishDirectionalViewChangeModeImageView'", ImageView.class);
        target.findFishTopMenuFullScreenTextView = Utils.findRequiredViewAsType(source, R.id.findFishTopMenuFullScreenTextView, "field 'findFishTopMenuFullScreenTextView'", TextView.class);
        target.findFishTopMenuFullScreenButtonRelativeLayout = Utils.findRequiredViewAsType(source, R.id.findFishTopMenuFullScreenButtonRelativeLayout, "field 'findFishTopMenuFullScreenButtonRelativeLayout'", RelativeLayout.class);
        target.findFishTopMenuFullScreenImageView = Utils.findRequiredViewAsType(source, R.id.findFishTopMenuFullScreenImageView, "field 'findFishTopMenuFullScreenImageView'", ImageView.class);
    }

    @Override
    public void unbind() {
        FindFishV2Activity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.findFishDirectionalViewChangeModeImageView = null;
        target.findFishTopMenuFullScreenTextView = null;
        target.findFishTopMenuFullScreenButtonRelativeLayout = null;
        target.findFishTopMenuFullScreenImageView = null;
    }
}
