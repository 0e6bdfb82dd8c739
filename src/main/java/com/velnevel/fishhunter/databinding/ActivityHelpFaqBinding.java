/*
 * Declares the binding for the activity_help_faq layout, holding the current HelpFaqViewModel and
 * offering static factories. Each inflate overload ends in ViewDataBinding.inflateInternal with
 * that layout id, and bind wraps a view already inflated from it. Overloads without a component
 * pass DataBindingUtil.getDefaultComponent(). ActivityHelpFaqBindingImpl supplies setViewModel,
 * which stores the model and schedules a rebind.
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
import com.velnevel.fishhunter.v2.features.help.viewmodel.HelpFaqViewModel;

public abstract class ActivityHelpFaqBinding extends ViewDataBinding {
  /**
   * Null until setViewModel runs. The subclass reads it at click time, so a model set after
   * inflation is still used by the buttons.
   */
  @Bindable
  protected HelpFaqViewModel mViewModel;

  protected ActivityHelpFaqBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setViewModel(@Nullable HelpFaqViewModel viewModel);

  @Nullable
  public HelpFaqViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityHelpFaqBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityHelpFaqBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityHelpFaqBinding>inflateInternal(inflater, R.layout.activity_help_faq, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityHelpFaqBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityHelpFaqBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and attachToRoot false, so the root comes back detached.
    return ViewDataBinding.<ActivityHelpFaqBinding>inflateInternal(inflater, R.layout.activity_help_faq, null, false, component);
  }

  public static ActivityHelpFaqBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityHelpFaqBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id lets the binding library match the view to activity_help_faq before the cast
    // to this type.
    return (ActivityHelpFaqBinding)bind(component, view, R.layout.activity_help_faq);
  }
}
