/*
 * Declares the binding for the activity_email_login layout: it keeps the current
 * EmailLoginActivityViewModel and supplies static factories. Every inflate overload ends in
 * ViewDataBinding.inflateInternal with that layout id, and bind wraps a view already inflated from
 * it. Overloads without a component pass DataBindingUtil.getDefaultComponent().
 * ActivityEmailLoginBindingImpl overrides setViewModel to store the model and schedule a rebind.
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

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.v2.features.login.viewmodel.EmailLoginActivityViewModel;

public abstract class ActivityEmailLoginBinding extends ViewDataBinding {
  /**
   * Null until setViewModel runs; getViewModel returns it, and the subclass reads it on every
   * binding pass and every click.
   */
  @Bindable
  protected EmailLoginActivityViewModel mViewModel;

  protected ActivityEmailLoginBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setViewModel(@Nullable EmailLoginActivityViewModel viewModel);

  @Nullable
  public EmailLoginActivityViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityEmailLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityEmailLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityEmailLoginBinding>inflateInternal(inflater, R.layout.activity_email_login, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityEmailLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityEmailLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and attachToRoot false, so the root comes back detached and without parent layout
    // params.
    return ViewDataBinding.<ActivityEmailLoginBinding>inflateInternal(inflater, R.layout.activity_email_login, null, false, component);
  }

  public static ActivityEmailLoginBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityEmailLoginBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id is passed so the binding library can match the view to activity_email_login
    // before the cast to this type.
    return (ActivityEmailLoginBinding)bind(component, view, R.layout.activity_email_login);
  }
}
