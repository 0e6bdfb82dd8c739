/*
 * Looks up the five views of one sidebar list row by id and stores them in the fields of a
 * BaseV2Activity.ViewHolder, then sets those fields back to null on unbind. The constructor must
 * be given the row's root view, and unbind may be called only once for each binding.
 */
package com.velnevel.fishhunter.interfaces;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.customViews.FishhunterSwitchButton;

public final class BaseV2Activity$ViewHolder_ViewBinding implements Unbinder {
  private BaseV2Activity.ViewHolder target;

  /**
   * Each lookup uses findRequiredViewAsType, which fails when the id is missing from the row or
   * the view is not of the given class. The quoted field name is used in that failure message.
   */
  public BaseV2Activity$ViewHolder_ViewBinding(BaseV2Activity.ViewHolder target, View source) {
    this.target = target;

    target.sideBarMenuItemSwitchButtonRelativeLayout = Utils.findRequiredViewAsType(source, R.id.sideBarMenuItemSwitchButtonRelativeLayout, "field 'sideBarMenuItemSwitchButtonRelativeLayout'", RelativeLayout.class);
    target.sideBarMenuItemNotificationCountRelativeLayout = Utils.findRequiredViewAsType(source, R.id.sideBarMenuItemNotificationCountRelativeLayout, "field 'sideBarMenuItemNotificationCountRelativeLayout'", RelativeLayout.class);
    target.sideBarMenuItemNotificationCountTextView = Utils.findRequiredViewAsType(source, R.id.sideBarMenuItemNotificationCountTextView, "field 'sideBarMenuItemNotificationCountTextView'", TextView.class);
    target.sideBarMenuItemTitleTextView = Utils.findRequiredViewAsType(source, R.id.sideBarMenuItemTitleTextView, "field 'sideBarMenuItemTitleTextView'", TextView.class);
    target.mSwitch = Utils.findRequiredViewAsType(source, R.id.sideBarMenuItemSwitchButtonSwitch, "field 'mSwitch'", FishhunterSwitchButton.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local before the field is nulled. A second call then fails fast
    // with IllegalStateException, while the first call still clears every view field.
    BaseV2Activity.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sideBarMenuItemSwitchButtonRelativeLayout = null;
    target.sideBarMenuItemNotificationCountRelativeLayout = null;
    target.sideBarMenuItemNotificationCountTextView = null;
    target.sideBarMenuItemTitleTextView = null;
    target.mSwitch = null;
  }
}
