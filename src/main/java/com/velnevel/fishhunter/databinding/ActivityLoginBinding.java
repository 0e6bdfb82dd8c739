/*
 * Declares the typed handle for the activity_login layout. It exposes the promo gallery ViewPager
 * and holds the LoginActivityViewModel that ActivityLoginBindingImpl binds. Callers either inflate
 * a fresh tree through the static inflate overloads or wrap an existing tree with bind. Each path
 * passes the fixed layout id to the ViewDataBinding helpers, and the deprecated overloads differ
 * only in taking an explicit binding component.
 */
package com.velnevel.fishhunter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.v2.features.login.viewmodel.LoginActivityViewModel;

public abstract class ActivityLoginBinding extends ViewDataBinding {
  /**
   * The gallery pager is located by view id rather than through a binding expression; it is
   * non-null once the binding is built.
   */
  @NonNull
  public final ViewPager vpPromogallery;

  /**
   * View model last passed to setViewModel, or null if none has been set.
   */
  @Bindable
  protected LoginActivityViewModel mViewModel;

  protected ActivityLoginBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewPager vpPromogallery) {
    super(_bindingComponent, _root, _localFieldCount);
    this.vpPromogallery = vpPromogallery;
  }

  /**
   * Use this method instead of the field, because the subclass also observes the model and
   * schedules a rebind.
   */
  public abstract void setViewModel(@Nullable LoginActivityViewModel viewModel);

  @Nullable
  public LoginActivityViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Default binding component; with attachToRoot true, the tree is added to root and this binding
   * is still returned.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityLoginBinding>inflateInternal(inflater, R.layout.activity_login, root, attachToRoot, component);
  }

  /**
   * No parent is given, so the root comes back detached.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityLoginBinding>inflateInternal(inflater, R.layout.activity_login, null, false, component);
  }

  /**
   * The view must be the root of an inflated activity_login layout.
   */
  public static ActivityLoginBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityLoginBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityLoginBinding)bind(component, view, R.layout.activity_login);
  }
}
