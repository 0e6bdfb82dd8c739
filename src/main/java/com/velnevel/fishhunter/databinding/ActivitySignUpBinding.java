/*
 * Declares the typed handle for the activity_sign_up layout. It exposes seventeen views as public
 * final fields and holds a SignUpActivityViewModel for a subclass to bind. The protected
 * constructor receives each view from the subclass and stores it, so every field is set exactly
 * once. The static inflate overloads create the tree from the fixed layout id, and bind wraps a
 * tree that already exists. The deprecated overloads take an explicit binding component; the
 * others use the library default.
 */
package com.velnevel.fishhunter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel;

public abstract class ActivitySignUpBinding extends ViewDataBinding {
  /**
   * Like every view field here, it is non-null once the binding has been built.
   */
  @NonNull
  public final Button btnSignUp;

  /**
   * The form's text inputs; each is a TextInputEditText, distinct from the TextInputLayout fields
   * declared further down.
   */
  @NonNull
  public final TextInputEditText etConfirmPassword;

  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etFirstName;

  @NonNull
  public final TextInputEditText etLastName;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etUserName;

  /**
   * A ConstraintLayout Group applies its visibility to every view it references, so changing it
   * shows or hides them together.
   */
  @NonNull
  public final Group newSignUpConstraintGroup;

  /**
   * Held as a plain view; how it is driven is up to the subclass and its callers.
   */
  @NonNull
  public final ProgressBar progressBar;

  /**
   * TextInputLayout fields; calling setError on one shows a message on that layout.
   */
  @NonNull
  public final TextInputLayout tilConfirmPassword;

  @NonNull
  public final TextInputLayout tilEmail;

  @NonNull
  public final TextInputLayout tilFirstName;

  @NonNull
  public final TextInputLayout tilLastName;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilUserName;

  /**
   * Plain text view, the only TextView among the fields.
   */
  @NonNull
  public final TextView tvLabel;

  /**
   * Declared as a Button, so it is clickable in the same way as btnSignUp.
   */
  @NonNull
  public final Button tvTermsConditions;

  /**
   * Null until setViewModel is called with a value.
   */
  @Bindable
  protected SignUpActivityViewModel mViewModel;

  /**
   * Views arrive in alphabetical order of their field names. The subclass must pass them in
   * exactly this order: several parameters share a type, so a swapped argument would still
   * compile.
   */
  protected ActivitySignUpBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnSignUp, TextInputEditText etConfirmPassword, TextInputEditText etEmail,
      TextInputEditText etFirstName, TextInputEditText etLastName, TextInputEditText etPassword,
      TextInputEditText etUserName, Group newSignUpConstraintGroup, ProgressBar progressBar,
      TextInputLayout tilConfirmPassword, TextInputLayout tilEmail, TextInputLayout tilFirstName,
      TextInputLayout tilLastName, TextInputLayout tilPassword, TextInputLayout tilUserName,
      TextView tvLabel, Button tvTermsConditions) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnSignUp = btnSignUp;
    this.etConfirmPassword = etConfirmPassword;
    this.etEmail = etEmail;
    this.etFirstName = etFirstName;
    this.etLastName = etLastName;
    this.etPassword = etPassword;
    this.etUserName = etUserName;
    this.newSignUpConstraintGroup = newSignUpConstraintGroup;
    this.progressBar = progressBar;
    this.tilConfirmPassword = tilConfirmPassword;
    this.tilEmail = tilEmail;
    this.tilFirstName = tilFirstName;
    this.tilLastName = tilLastName;
    this.tilPassword = tilPassword;
    this.tilUserName = tilUserName;
    this.tvLabel = tvLabel;
    this.tvTermsConditions = tvTermsConditions;
  }

  /**
   * Abstract so that the subclass can register observers and request a rebind whenever the model
   * changes.
   */
  public abstract void setViewModel(@Nullable SignUpActivityViewModel viewModel);

  @Nullable
  public SignUpActivityViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Default binding component; with attachToRoot false, root only supplies layout parameters.
   */
  @NonNull
  public static ActivitySignUpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Same as the overload above, but with an explicit binding component.
   */
  @NonNull
  @Deprecated
  public static ActivitySignUpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivitySignUpBinding>inflateInternal(inflater, R.layout.activity_sign_up, root, attachToRoot, component);
  }

  /**
   * No parent is given, so the returned root is detached.
   */
  @NonNull
  public static ActivitySignUpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySignUpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivitySignUpBinding>inflateInternal(inflater, R.layout.activity_sign_up, null, false, component);
  }

  /**
   * The view must be the root of an inflated activity_sign_up layout.
   */
  public static ActivitySignUpBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySignUpBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivitySignUpBinding)bind(component, view, R.layout.activity_sign_up);
  }
}
