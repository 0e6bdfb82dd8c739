/*
 * Binds and clears the offlineMapsButton field of BathymetricHistoryListActivity for ButterKnife.
 * The single-argument constructor searches the activity window's decor view, and unbind nulls the
 * field.
 */
package com.velnevel.fishhunter;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

// ButterKnife view binding for BathymetricHistoryListActivity
public class BathymetricHistoryListActivity_ViewBinding implements Unbinder {
  private BathymetricHistoryListActivity target;

  public BathymetricHistoryListActivity_ViewBinding(BathymetricHistoryListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public BathymetricHistoryListActivity_ViewBinding(BathymetricHistoryListActivity target,
      View source) {
    this.target = target;

    // findRequiredViewAsType looks up the id under source and casts it to RelativeLayout, failing
    // if the view is absent.
    target.offlineMapsButton = Utils.findRequiredViewAsType(source, R.id.bathymetricHistoryListActivityOfflineMapsButtonRelativeLayout, "field 'offlineMapsButton'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    BathymetricHistoryListActivity target = this.target;
    // A second unbind call throws, since target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.offlineMapsButton = null;
  }
}
