/*
 * Binds the sign-up screen's views to a SignUpActivityViewModel in both directions. Six text
 * fields show the view model's strings, and the inverse listeners write every edit back through
 * its setters. A group and a progress bar are shown or hidden from the view model's email sign-up
 * flag and its in-progress LiveData, and two clicks are forwarded to the view model. Change
 * notifications set bits in mDirtyFlags under a lock, and executeBindings later takes and clears
 * those bits and updates only the views whose bits are set. Until setViewModel supplies a view
 * model, the fields get null text, both visibility flags are false, and edits and clicks are
 * dropped.
 */
package com.velnevel.fishhunter.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnevel.fishhunter.R;

/**
 * Implements the click Listener so the two OnClickListener instances built in the constructor can
 * call back into _internalCallbackOnClick with their source id.
 */
public class ActivitySignUpBindingImpl extends ActivitySignUpBinding implements com.velnevel.fishhunter.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No included layouts are merged into this binding.
        sIncludes = null;
        // These views carry an id but take part in no expression. mapBindings finds them by id and
        // stores each at its paired index, after the ten tagged views at indices 0 to 10.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.tvLabel, 11);
        sViewsWithIds.put(R.id.tilFirstName, 12);
        sViewsWithIds.put(R.id.tilLastName, 13);
        sViewsWithIds.put(R.id.tilUserName, 14);
        sViewsWithIds.put(R.id.tilEmail, 15);
        sViewsWithIds.put(R.id.tilPassword, 16);
        sViewsWithIds.put(R.id.tilConfirmPassword, 17);
    }
    // views
    @NonNull
    private final android.widget.ScrollView mboundView0;
    /**
     * Click handler for tvTermsConditions, built with source id 2.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback13;
    /**
     * Click handler for btnSignUp, built with source id 1.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback12;
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener etConfirmPasswordandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        // Runs on every text change of etConfirmPassword, because executeBindings registers this
        // listener through setTextWatcher. The current text is copied into the view model, or
        // dropped while no view model is set.
        @Override
        public void onChange() {
            // Inverse of viewModel.getConfirmedPassword()
            //         is viewModel.setConfirmedPassword((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(etConfirmPassword);
            // localize variables for thread safety
            // viewModel.setConfirmedPassword(java.lang.String)
            // com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel.setConfirmedPassword(java.lang.String)
            boolean viewModelSetConfirmedPasswordCallbackArg0InViewModelJavaLangObjectNull = false;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel viewModel = mViewModel;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                viewModelSetConfirmedPasswordCallbackArg0InViewModelJavaLangObjectNull = true;
            }
            if (viewModelSetConfirmedPasswordCallbackArg0InViewModelJavaLangObjectNull) {
                // If the setter then notifies confirmedPassword, executeBindings writes the same
                // text back through TextViewBindingAdapter.setText, which leaves the field alone
                // when the text is unchanged.
                viewModel.setConfirmedPassword(((java.lang.String) (callbackArg_0)));
            }
        }
    };
    private androidx.databinding.InverseBindingListener etEmailandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        // Same round trip for etEmail: the text goes to setEmail only while a view model is set.
        @Override
        public void onChange() {
            // Inverse of viewModel.getEmail()
            //         is viewModel.setEmail((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(etEmail);
            // localize variables for thread safety
            // viewModel.setEmail(java.lang.String)
            // com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel.setEmail(java.lang.String)
            boolean viewModelSetEmailCallbackArg0InViewModelJavaLangObjectNull = false;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel viewModel = mViewModel;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                viewModelSetEmailCallbackArg0InViewModelJavaLangObjectNull = true;
            }
            if (viewModelSetEmailCallbackArg0InViewModelJavaLangObjectNull) {
                viewModel.setEmail(((java.lang.String) (callbackArg_0)));
            }
        }
    };
    private androidx.databinding.InverseBindingListener etFirstNameandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        // Same round trip for etFirstName into setFirstName.
        @Override
        public void onChange() {
            // Inverse of viewModel.getFirstName()
            //         is viewModel.setFirstName((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(etFirstName);
            // localize variables for thread safety
            // viewModel.setFirstName(java.lang.String)
            // com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel.setFirstName(java.lang.String)
            boolean viewModelSetFirstNameCallbackArg0InViewModelJavaLangObjectNull = false;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel viewModel = mViewModel;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                viewModelSetFirstNameCallbackArg0InViewModelJavaLangObjectNull = true;
            }
            if (viewModelSetFirstNameCallbackArg0InViewModelJavaLangObjectNull) {
                viewModel.setFirstName(((java.lang.String) (callbackArg_0)));
            }
        }
    };
    private androidx.databinding.InverseBindingListener etLastNameandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        // Same round trip for etLastName into setLastName.
        @Override
        public void onChange() {
            // Inverse of viewModel.getLastName()
            //         is viewModel.setLastName((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(etLastName);
            // localize variables for thread safety
            // viewModel.setLastName(java.lang.String)
            // com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel.setLastName(java.lang.String)
            boolean viewModelSetLastNameCallbackArg0InViewModelJavaLangObjectNull = false;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel viewModel = mViewModel;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                viewModelSetLastNameCallbackArg0InViewModelJavaLangObjectNull = true;
            }
            if (viewModelSetLastNameCallbackArg0InViewModelJavaLangObjectNull) {
                viewModel.setLastName(((java.lang.String) (callbackArg_0)));
            }
        }
    };
    private androidx.databinding.InverseBindingListener etPasswordandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        // Same round trip for etPassword into setPassword.
        @Override
        public void onChange() {
            // Inverse of viewModel.getPassword()
            //         is viewModel.setPassword((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(etPassword);
            // localize variables for thread safety
            // viewModel.setPassword(java.lang.String)
            // com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel.setPassword(java.lang.String)
            boolean viewModelSetPasswordCallbackArg0InViewModelJavaLangObjectNull = false;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel viewModel = mViewModel;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                viewModelSetPasswordCallbackArg0InViewModelJavaLangObjectNull = true;
            }
            if (viewModelSetPasswordCallbackArg0InViewModelJavaLangObjectNull) {
                viewModel.setPassword(((java.lang.String) (callbackArg_0)));
            }
        }
    };
    private androidx.databinding.InverseBindingListener etUserNameandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        // Same round trip for etUserName into setUsername.
        @Override
        public void onChange() {
            // Inverse of viewModel.getUsername()
            //         is viewModel.setUsername((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(etUserName);
            // localize variables for thread safety
            // viewModel.setUsername(java.lang.String)
            // com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel.setUsername(java.lang.String)
            boolean viewModelSetUsernameCallbackArg0InViewModelJavaLangObjectNull = false;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel viewModel = mViewModel;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                viewModelSetUsernameCallbackArg0InViewModelJavaLangObjectNull = true;
            }
            if (viewModelSetUsernameCallbackArg0InViewModelJavaLangObjectNull) {
                viewModel.setUsername(((java.lang.String) (callbackArg_0)));
            }
        }
    };

    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    /**
     * mapBindings walks root and fills an 18-slot array, slots 0 to 10 from the layout's binding
     * tags and 11 to 17 from sViewsWithIds. The private constructor then takes each view out of
     * that array by index.
     */
    public ActivitySignUpBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private ActivitySignUpBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the count of observed local fields: slot 0 for the isInProgress LiveData and
        // slot 1 for the view model itself, matching the two cases in onFieldChange.
        super(bindingComponent, root, 2
            , (android.widget.Button) bindings[8]
            , (com.google.android.material.textfield.TextInputEditText) bindings[7]
            , (com.google.android.material.textfield.TextInputEditText) bindings[5]
            , (com.google.android.material.textfield.TextInputEditText) bindings[2]
            , (com.google.android.material.textfield.TextInputEditText) bindings[3]
            , (com.google.android.material.textfield.TextInputEditText) bindings[6]
            , (com.google.android.material.textfield.TextInputEditText) bindings[4]
            , (androidx.constraintlayout.widget.Group) bindings[1]
            , (android.widget.ProgressBar) bindings[10]
            , (com.google.android.material.textfield.TextInputLayout) bindings[17]
            , (com.google.android.material.textfield.TextInputLayout) bindings[15]
            , (com.google.android.material.textfield.TextInputLayout) bindings[12]
            , (com.google.android.material.textfield.TextInputLayout) bindings[13]
            , (com.google.android.material.textfield.TextInputLayout) bindings[16]
            , (com.google.android.material.textfield.TextInputLayout) bindings[14]
            , (android.widget.TextView) bindings[11]
            , (android.widget.Button) bindings[9]
            );
        // Clears the tag through which mapBindings located each bound view.
        this.btnSignUp.setTag(null);
        this.etConfirmPassword.setTag(null);
        this.etEmail.setTag(null);
        this.etFirstName.setTag(null);
        this.etLastName.setTag(null);
        this.etPassword.setTag(null);
        this.etUserName.setTag(null);
        // The root ScrollView is kept only here, because the base class exposes no field for it.
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.newSignUpConstraintGroup.setTag(null);
        this.progressBar.setTag(null);
        this.tvTermsConditions.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // listeners
        mCallback13 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 2);
        // The second argument is the id that _internalCallbackOnClick switches on: 1 for sign-up,
        // 2 for terms and conditions.
        mCallback12 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 1);
        // Marks everything dirty and schedules the first executeBindings pass, which also attaches
        // the listeners and text watchers.
        invalidateAll();
    }

    /**
     * Bit 0x200 is the all-bits marker. Every mask tested in executeBindings includes it, so the
     * next pass rereads every value and reattaches the listeners. Plain assignment is enough
     * because that one bit already covers everything.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x200L;
        }
        requestRebind();
    }

    /**
     * True from any change notification until executeBindings takes and clears the flags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    /**
     * Id 11 is the viewModel variable, the same id setViewModel passes to notifyPropertyChanged.
     * Any other id is rejected with false so the caller can tell it was not applied.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (11 == variableId) {
            setViewModel((com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel ViewModel) {
        // Observing the new view model as local field 1 replaces the registration on any previous
        // one, so only its property notifications reach onChangeViewModel.
        updateRegistration(1, ViewModel);
        this.mViewModel = ViewModel;
        // Bit 0x2 appears in every mask that reads from the view model, so all its values,
        // including the isInProgress LiveData, are reread on the next pass.
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Tells observers of this binding that its viewModel property has changed.
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    /**
     * Routes a change from observed local field 0 or 1 to its handler. A true result means a
     * rebind is needed; unknown slots return false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelIsInProgress((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeViewModel((com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * Any notification from the LiveData with field id 0 sets bit 0x1, which only the progress-bar
     * mask 0x203 tests.
     */
    private boolean onChangeViewModelIsInProgress(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelIsInProgress, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Translates a view model property id into a dirty bit. Id 0, a whole-object change, sets 0x2,
     * while ids 9, 3, 5, 10, 2, 6 and 1 set 0x4 through 0x100, one bit each. For example, id 5
     * sets 0x10, and among the property masks only 0x212 matches 0x10. So just lastName is reread
     * and written to etLastName. Unknown ids return false and cause no rebind.
     */
    private boolean onChangeViewModel(com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel ViewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 9) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 5) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 10) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 2) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 6) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 1) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing the bits in one locked step means a notification that arrives
        // during this pass sets fresh bits and leads to another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelConfirmedPassword = null;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelIsInProgress = null;
        java.lang.String viewModelPassword = null;
        java.lang.String viewModelEmail = null;
        java.lang.String viewModelFirstName = null;
        boolean isSignUpWithEmail = false;
        boolean viewModelIsInProgressJavaLangBooleanFalse = false;
        java.lang.String viewModelUsername = null;
        java.lang.Boolean viewModelIsInProgressGetValue = null;
        java.lang.String viewModelLastName = null;
        com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel viewModel = mViewModel;

        // Values are read only when at least one of the ten bits is set.
        if ((dirtyFlags & 0x3ffL) != 0) {
                // Mask 0x203 matches a LiveData change, a view model change or a full
                // invalidation.
                if ((dirtyFlags & 0x203L) != 0) {
                        if (viewModel != null) {
                            // read viewModel.isInProgress
                            viewModelIsInProgress = viewModel.isInProgress();
                        }
                        // Re-observes the current LiveData as local field 0. Passing null when
                        // there is no view model or no LiveData stops observing the old one.
                        updateLiveDataRegistration(0, viewModelIsInProgress);


                        // A missing LiveData or a null value leaves the flag false after
                        // safeUnbox, so the progress bar is passed false.
                        if (viewModelIsInProgress != null) {
                            // read viewModel.isInProgress.getValue()
                            viewModelIsInProgressGetValue = viewModelIsInProgress.getValue();
                        }


                        // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.isInProgress.getValue())
                        viewModelIsInProgressJavaLangBooleanFalse = androidx.databinding.ViewDataBinding.safeUnbox(viewModelIsInProgressGetValue);
                }
                // Each block below reads one property only when its own bit, 0x2 or 0x200 is set.
                // With a null view model the local stays null, and the field is given null text.
                if ((dirtyFlags & 0x302L) != 0) {
                        if (viewModel != null) {
                            // read viewModel.confirmedPassword
                            viewModelConfirmedPassword = viewModel.getConfirmedPassword();
                        }
                }
                if ((dirtyFlags & 0x282L) != 0) {
                        if (viewModel != null) {
                            // read viewModel.password
                            viewModelPassword = viewModel.getPassword();
                        }
                }
                if ((dirtyFlags & 0x242L) != 0) {
                        if (viewModel != null) {
                            // read viewModel.email
                            viewModelEmail = viewModel.getEmail();
                        }
                }
                if ((dirtyFlags & 0x20aL) != 0) {
                        if (viewModel != null) {
                            // read viewModel.firstName
                            viewModelFirstName = viewModel.getFirstName();
                        }
                }
                // With a null view model the flag stays false, so newSignUpConstraintGroup is
                // passed false.
                if ((dirtyFlags & 0x206L) != 0) {
                        if (viewModel != null) {
                            // read viewModel.isSignUpWithEmail
                            isSignUpWithEmail = viewModel.isSignUpWithEmail();
                        }
                        // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.isSignUpWithEmail)
                        isSignUpWithEmail = androidx.databinding.ViewDataBinding.safeUnbox(isSignUpWithEmail);
                }
                if ((dirtyFlags & 0x222L) != 0) {
                        if (viewModel != null) {
                            // read viewModel.username
                            viewModelUsername = viewModel.getUsername();
                        }
                }
                if ((dirtyFlags & 0x212L) != 0) {
                        if (viewModel != null) {
                            // read viewModel.lastName
                            viewModelLastName = viewModel.getLastName();
                        }
                }
        }
        // Runs only on the first pass or after invalidateAll. It attaches both click callbacks,
        // plus one TextWatcher per field whose only job is to fire the matching inverse listener
        // on each text change.
        if ((dirtyFlags & 0x200L) != 0) {

            this.btnSignUp.setOnClickListener(mCallback12);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.etConfirmPassword, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, etConfirmPasswordandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.etEmail, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, etEmailandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.etFirstName, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, etFirstNameandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.etLastName, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, etLastNameandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.etPassword, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, etPasswordandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.etUserName, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, etUserNameandroidTextAttrChanged);
            this.tvTermsConditions.setOnClickListener(mCallback13);
        }
        // Model values reach the fields through TextViewBindingAdapter.setText, which skips text
        // equal to what is already shown. A value an inverse listener just pushed therefore does
        // not rewrite its own field.
        if ((dirtyFlags & 0x302L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.etConfirmPassword, viewModelConfirmedPassword);
        }
        if ((dirtyFlags & 0x242L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.etEmail, viewModelEmail);
        }
        if ((dirtyFlags & 0x20aL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.etFirstName, viewModelFirstName);
        }
        if ((dirtyFlags & 0x212L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.etLastName, viewModelLastName);
        }
        if ((dirtyFlags & 0x282L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.etPassword, viewModelPassword);
        }
        if ((dirtyFlags & 0x222L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.etUserName, viewModelUsername);
        }
        // The group is driven by isSignUpWithEmail through the project's setVisibleOrGone adapter.
        if ((dirtyFlags & 0x206L) != 0) {

            com.velnevel.fishhunter.v2.databinding.ViewBindingAdapterKt.setVisibleOrGone(this.newSignUpConstraintGroup, isSignUpWithEmail);
        }
        // The progress bar receives the unboxed LiveData value read above, which is false when the
        // LiveData or its value is null.
        if ((dirtyFlags & 0x203L) != 0) {

            com.velnevel.fishhunter.v2.databinding.ViewBindingAdapterKt.setVisibleOrGone(this.progressBar, viewModelIsInProgressJavaLangBooleanFalse);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel.onTermsConditionsClick()
        boolean viewModelJavaLangObjectNullViewModelOnTermsConditionsClick = false;
        // viewModel
        com.velnevel.fishhunter.v2.features.signup.viewmodel.SignUpActivityViewModel viewModel = mViewModel;
        // viewModel.signUpBtnClick()
        boolean viewModelJavaLangObjectNullViewModelSignUpBtnClick = false;
        // viewModel != null
        boolean viewModelJavaLangObjectNull_1 = false;



        // sourceId is the id given to each OnClickListener in the constructor: 2 from
        // tvTermsConditions, 1 from btnSignUp. A click while no view model is set does nothing,
        // and any other id is ignored.
        switch(sourceId) {
            case 2: {
                // viewModel
                // viewModel.onTermsConditionsClick()

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                        viewModelJavaLangObjectNullViewModelOnTermsConditionsClick = true;
                }


                if (viewModelJavaLangObjectNullViewModelOnTermsConditionsClick) {
                    viewModel.onTermsConditionsClick();
                }
                break;
            }
            case 1: {
                // viewModel
                // viewModel.signUpBtnClick()

                viewModelJavaLangObjectNull_1 = (viewModel) != (null);
                if (viewModelJavaLangObjectNull_1) {


                        viewModelJavaLangObjectNullViewModelSignUpBtnClick = true;
                }


                if (viewModelJavaLangObjectNullViewModelSignUpBtnClick) {
                    viewModel.signUpBtnClick();
                }
                break;
            }
        }
    }
}
