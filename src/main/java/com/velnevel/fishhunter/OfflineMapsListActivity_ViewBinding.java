/*
 * Looks up each annotated view of OfflineMapsListActivity in a source view, assigns it to the
 * matching field, and clears those fields again on unbind.
 */
package com.velnevel.fishhunter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class OfflineMapsListActivity_ViewBinding implements Unbinder {
    private OfflineMapsListActivity target;

    public OfflineMapsListActivity_ViewBinding(OfflineMapsListActivity target) {
        // Uses the window's decor view as the source, so the activity's layout must already be
        // set.
        this(target, target.getWindow().getDecorView());
    }

    public OfflineMapsListActivity_ViewBinding(OfflineMapsListActivity target, View source) {
        this.target = target;

        // Each lookup throws an exception naming the field if the id is absent or the view has a
        // different type.
        target.offlineMapsRecyclerView = Utils.findRequiredViewAsType(source, R.id.offlineMapsRecyclerView, "field 'offlineMapsRecyclerView'", RecyclerView.class);
        target.titleTextView = Utils.findRequiredViewAsType(source, R.id.titleTextView, "field 'titleTextView'", TextView.class);
        target.backButtonRelativeLayout = Utils.findRequiredViewAsType(source, R.id.backButtonRelativeLayout, "field 'backButtonRelativeLayout'", RelativeLayout.class);
        target.backButtonImageView = Utils.findRequiredViewAsType(source, R.id.backButtonImageView, "field 'backButtonImageView'", ImageView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        OfflineMapsListActivity target = this.target;
        // target doubles as a bound flag, so a second unbind throws instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.offlineMapsRecyclerView = null;
        target.titleTextView = null;
        target.backButtonRelativeLayout = null;
        target.backButtonImageView = null;
        target.progressBar = null;
    }
}
