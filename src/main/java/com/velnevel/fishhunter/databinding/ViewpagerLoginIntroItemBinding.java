/*
 * Holds the image and the title and description text views of the login intro pager item as public
 * fields, and offers static factories that inflate or attach a binding for layout
 * viewpager_login_intro_item. Each factory without a component argument fills in DataBindingUtil's
 * default component and forwards to its deprecated twin, which calls into ViewDataBinding.
 */
package com.velnevel.fishhunter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velnevel.fishhunter.R;

public abstract class ViewpagerLoginIntroItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView ivIntroImage;

  @NonNull
  public final TextView tvIntroDescription;

  @NonNull
  public final TextView tvIntroTitle;

  /**
   * Subclasses pass in the views they located; _localFieldCount is how many observable slots the
   * subclass tracks.
   */
  protected ViewpagerLoginIntroItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivIntroImage, TextView tvIntroDescription, TextView tvIntroTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivIntroImage = ivIntroImage;
    this.tvIntroDescription = tvIntroDescription;
    this.tvIntroTitle = tvIntroTitle;
  }

  @NonNull
  public static ViewpagerLoginIntroItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewpagerLoginIntroItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    // The parent supplies layout params for the inflated root; with attachToParent true the root
    // is also added to that parent.
    return ViewDataBinding.<ViewpagerLoginIntroItemBinding>inflateInternal(inflater, R.layout.viewpager_login_intro_item, parent, attachToParent, component);
  }

  @NonNull
  public static ViewpagerLoginIntroItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewpagerLoginIntroItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and false, so the returned root is not in any container until the
    // caller adds it.
    return ViewDataBinding.<ViewpagerLoginIntroItemBinding>inflateInternal(inflater, R.layout.viewpager_login_intro_item, null, false, component);
  }

  public static ViewpagerLoginIntroItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewpagerLoginIntroItemBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view that was already inflated; the cast holds only if that view came from
    // viewpager_login_intro_item.
    return (ViewpagerLoginIntroItemBinding)bind(component, view, R.layout.viewpager_login_intro_item);
  }
}
