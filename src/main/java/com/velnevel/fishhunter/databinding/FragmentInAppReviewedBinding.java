/*
 * Declares the binding type for the fragment_in_app_reviewed layout. It exposes the action button,
 * title and description views as final fields set once in the constructor, together with the
 * bindable InAppReviewedViewModel. The static inflate and bind factories pass the layout id to
 * ViewDataBinding, which returns the matching concrete binding, and setViewModel is left abstract
 * for that class.
 */
package com.velnevel.fishhunter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewedViewModel;

public abstract class FragmentInAppReviewedBinding extends ViewDataBinding {
  /**
   * The concrete binding's constructor hands these views in, and they stay the same for the
   * binding's lifetime.
   */
  @NonNull
  public final Button btnAction;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvTitle;

  @Bindable
  protected InAppReviewedViewModel mViewModel;

  protected FragmentInAppReviewedBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnAction, TextView tvDescription, TextView tvTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnAction = btnAction;
    this.tvDescription = tvDescription;
    this.tvTitle = tvTitle;
  }

  public abstract void setViewModel(@Nullable InAppReviewedViewModel viewModel);

  @Nullable
  public InAppReviewedViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentInAppReviewedBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the default DataBindingUtil component, and the inflated view is not attached to any
    // parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentInAppReviewedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentInAppReviewedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.fragment_in_app_reviewed into root when attachToRoot is
    // true and returns the binding for it.
    return ViewDataBinding.<FragmentInAppReviewedBinding>inflateInternal(inflater, R.layout.fragment_in_app_reviewed, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static FragmentInAppReviewedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentInAppReviewedBinding>inflateInternal(inflater, R.layout.fragment_in_app_reviewed, null, false, component);
  }

  public static FragmentInAppReviewedBinding bind(@NonNull View view) {
    // Binds a view that is already inflated instead of inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentInAppReviewedBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from fragment_in_app_reviewed.
    return (FragmentInAppReviewedBinding)bind(component, view, R.layout.fragment_in_app_reviewed);
  }
}
