/*
 * Binds OfflineMapsActivity's views and three button handlers from a root view using ButterKnife,
 * and undoes all of it in unbind. The constructor fills the activity's view fields and keeps the
 * three button views, so unbind can later detach their listeners. unbind clears everything and may
 * be called only once.
 */
package com.velnevel.fishhunter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mapbox.mapboxsdk.maps.MapView;

public class OfflineMapsActivity_ViewBinding implements Unbinder {
  private OfflineMapsActivity target;

  /**
   * Kept only so unbind can remove the click listener set on this view.
   */
  private View view7f090147;

  private View view7f09013c;

  private View view7f090143;

  public OfflineMapsActivity_ViewBinding(OfflineMapsActivity target) {
    // Uses the window's decor view as the root, so views are searched across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  public OfflineMapsActivity_ViewBinding(final OfflineMapsActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has another type. Binding fails fast,
    // without leaving a null field behind.
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.titleTextView, "field 'titleTextView'", TextView.class);
    target.subTitleTextView = Utils.findRequiredViewAsType(source, R.id.subTitleTextView, "field 'subTitleTextView'", TextView.class);
    target.backButtonRelativeLayout = Utils.findRequiredViewAsType(source, R.id.backButtonRelativeLayout, "field 'backButtonRelativeLayout'", RelativeLayout.class);
    target.backButtonImageView = Utils.findRequiredViewAsType(source, R.id.backButtonImageView, "field 'backButtonImageView'", ImageView.class);
    target.searchButtonRelativeLayout = Utils.findRequiredViewAsType(source, R.id.searchButtonRelativeLayout, "field 'searchButtonRelativeLayout'", RelativeLayout.class);
    target.searchButtonImageView = Utils.findRequiredViewAsType(source, R.id.searchButtonImageView, "field 'searchButtonImageView'", ImageView.class);
    target.pbBusyIndicator = Utils.findRequiredViewAsType(source, R.id.pbBusyIndicator, "field 'pbBusyIndicator'", ProgressBar.class);
    target.mapView = Utils.findRequiredViewAsType(source, R.id.mapView, "field 'mapView'", MapView.class);
    view = Utils.findRequiredView(source, R.id.btnMyRegions, "method 'launchOfflineRegionsList'");
    view7f090147 = view;
    // The debouncing listener drops rapid repeat clicks before calling the activity method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.launchOfflineRegionsList();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDownloadRegions, "method 'didPressDownloadRegionsButton'");
    view7f09013c = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.didPressDownloadRegionsButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnGetCurrentLocation, "method 'didPressCurrentLocation'");
    view7f090143 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.didPressCurrentLocation();
      }
    });
  }

  @Override
  public void unbind() {
    OfflineMapsActivity target = this.target;
    // The target is nulled right after this check, so a second unbind throws instead of clearing
    // views twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTextView = null;
    target.subTitleTextView = null;
    target.backButtonRelativeLayout = null;
    target.backButtonImageView = null;
    target.searchButtonRelativeLayout = null;
    target.searchButtonImageView = null;
    target.pbBusyIndicator = null;
    target.mapView = null;

    // Detaching the listeners stops the views from calling back into the activity after unbind.
    view7f090147.setOnClickListener(null);
    view7f090147 = null;
    view7f09013c.setOnClickListener(null);
    view7f09013c = null;
    view7f090143.setOnClickListener(null);
    view7f090143 = null;
  }
}
