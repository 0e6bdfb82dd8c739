/*
 * Declares the binding type for the fragment_in_app_review layout. It holds the bindable
 * InAppReviewViewModel and offers static inflate and bind factories that pass the layout id to
 * ViewDataBinding, which creates the matching concrete binding. Implementing the view model setter
 * is left to that concrete class.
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
import com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewViewModel;

public abstract class FragmentInAppReviewBinding extends ViewDataBinding {
  /**
   * Assigned by the subclass's setViewModel and returned by getViewModel; it is null until set.
   */
  @Bindable
  protected InAppReviewViewModel mViewModel;

  protected FragmentInAppReviewBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setViewModel(@Nullable InAppReviewViewModel viewModel);

  @Nullable
  public InAppReviewViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentInAppReviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the default component registered with DataBindingUtil, and the inflated view is not
    // attached to any parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentInAppReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentInAppReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.fragment_in_app_review into root when attachToRoot is true
    // and returns the binding for it.
    return ViewDataBinding.<FragmentInAppReviewBinding>inflateInternal(inflater, R.layout.fragment_in_app_review, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static FragmentInAppReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentInAppReviewBinding>inflateInternal(inflater, R.layout.fragment_in_app_review, null, false, component);
  }

  public static FragmentInAppReviewBinding bind(@NonNull View view) {
    // Wraps a view that is already inflated instead of inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentInAppReviewBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from fragment_in_app_review.
    return (FragmentInAppReviewBinding)bind(component, view, R.layout.fragment_in_app_review);
  }
}
