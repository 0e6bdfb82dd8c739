/*
 * Binds SonarV2Activity's options layout field to its view through ButterKnife and clears it on
 * unbind, failing when a required view is missing.
 */
package com.velnevel.fishhunter;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SonarV2Activity_ViewBinding implements Unbinder {
  private SonarV2Activity target;

  public SonarV2Activity_ViewBinding(SonarV2Activity target) {
    // Without an explicit source view, the window's decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  public SonarV2Activity_ViewBinding(SonarV2Activity target, View source) {
    this.target = target;

    target.wifiSonarOptionsFishingRelativeLayout = Utils.findRequiredViewAsType(source, R.id.wifiSonarOptionsFishingRelativeLayout, "field 'wifiSonarOptionsFishingRelativeLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    SonarV2Activity target = this.target;
    // unbind can run only once; a second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wifiSonarOptionsFishingRelativeLayout = null;
  }
}
