/*
 * Declares the typed handle for the activity_help_issue layout. It exposes the description
 * EditText and holds the HelpSupportViewModel that ActivityHelpIssueBindingImpl binds. The static
 * inflate overloads build the view tree and the binding together, and bind wraps a view already
 * inflated from that layout. Every path passes the fixed layout id to the ViewDataBinding helpers,
 * so callers never supply it.
 */
package com.velnevel.fishhunter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.v2.features.help.viewmodel.HelpSupportViewModel;

public abstract class ActivityHelpIssueBinding extends ViewDataBinding {
  /**
   * Description field, handed in by the subclass constructor and non-null once the binding exists.
   */
  @NonNull
  public final EditText etIssueDescription;

  /**
   * Last value given to setViewModel, possibly null; the subclass reads it on every rebind and
   * every click.
   */
  @Bindable
  protected HelpSupportViewModel mViewModel;

  protected ActivityHelpIssueBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText etIssueDescription) {
    super(_bindingComponent, _root, _localFieldCount);
    this.etIssueDescription = etIssueDescription;
  }

  /**
   * Call this rather than assigning the field: the subclass implementation also registers for
   * change events and schedules a rebind, and a direct assignment would skip both.
   */
  public abstract void setViewModel(@Nullable HelpSupportViewModel viewModel);

  @Nullable
  public HelpSupportViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Uses the library's default binding component; with attachToRoot false, root only supplies
   * layout parameters.
   */
  @NonNull
  public static ActivityHelpIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityHelpIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityHelpIssueBinding>inflateInternal(inflater, R.layout.activity_help_issue, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the returned root is detached and has no parent layout parameters.
   */
  @NonNull
  public static ActivityHelpIssueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityHelpIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityHelpIssueBinding>inflateInternal(inflater, R.layout.activity_help_issue, null, false, component);
  }

  /**
   * The view must be the root of an inflated activity_help_issue layout; the result is cast to
   * this type.
   */
  public static ActivityHelpIssueBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityHelpIssueBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityHelpIssueBinding)bind(component, view, R.layout.activity_help_issue);
  }
}
