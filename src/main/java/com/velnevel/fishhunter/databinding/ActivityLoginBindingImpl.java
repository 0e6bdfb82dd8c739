/*
 * Keeps the login screen in step with its view model through a three-bit dirty mask. A new view
 * model or a change to isInProgress sets a bit. executeBindings then re-reads the progress
 * LiveData, re-registers for it and passes the unboxed value to setVisibleOrGone for the progress
 * bar. The three buttons are wired once, on the full-rebind pass. Their clicks route through
 * _internalCallbackOnClick by source id 1 to 3 to the view model's handlers. Access to the mask
 * locks on this instance.
 */
package com.velnevel.fishhunter.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnevel.fishhunter.R;

/**
 * Three buttons call the LoginActivityViewModel (Facebook login, email login, sign-up) and the
 * progress bar follows its isInProgress LiveData.
 */
public class ActivityLoginBindingImpl extends ActivityLoginBinding implements com.velnevel.fishhunter.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The ViewPager has no binding expression, so it is found by id and placed at index 5,
        // after the tagged views 0 to 4.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.vpPromogallery, 5);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * First button; its click runs source id 1.
     */
    @NonNull
    private final android.widget.Button mboundView1;
    /**
     * Second button; its click runs source id 2, the email-login handler.
     */
    @NonNull
    private final android.widget.Button mboundView2;
    /**
     * Third button; its click runs source id 3, the sign-up handler.
     */
    @NonNull
    private final android.widget.Button mboundView3;
    /**
     * Its visibility follows the unboxed isInProgress value.
     */
    @NonNull
    private final android.widget.ProgressBar mboundView4;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback19;
    /**
     * Listener pairs: 17 with source id 1, 18 with 2 and 19 with 3.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback17;
    @Nullable
    private final android.view.View.OnClickListener mCallback18;

    public ActivityLoginBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills an array of 6, where indices 0 to 4 are the tagged views and index 5
        // is the ViewPager found by id.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ActivityLoginBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observable slots: 0 for the isInProgress LiveData and 1 for the view model itself.
        super(bindingComponent, root, 2
            , (androidx.viewpager.widget.ViewPager) bindings[5]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.Button) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.Button) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.Button) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.ProgressBar) bindings[4];
        this.mboundView4.setTag(null);
        setRootTag(root);
        // listeners
        mCallback19 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 3);
        mCallback17 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 1);
        mCallback18 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the full-rebind bit, and it also satisfies the 0x7 mask, so the first
                // pass reads the progress state as well.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 11 is handled; any other id returns false.
        if (11 == variableId) {
            setViewModel((com.velnevel.fishhunter.v2.features.login.viewmodel.LoginActivityViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.velnevel.fishhunter.v2.features.login.viewmodel.LoginActivityViewModel ViewModel) {
        // Slot 1 is used here because slot 0 holds the LiveData taken from the model.
        updateRegistration(1, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x2 makes the next pass fetch isInProgress from the new model.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 changes come from the LiveData and slot 1 changes from the view model; an unknown
        // slot reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelIsInProgress((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeViewModel((com.velnevel.fishhunter.v2.features.login.viewmodel.LoginActivityViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelIsInProgress(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelIsInProgress, int fieldId) {
        // A LiveData change arrives as field id 0 and marks the progress bit; any other id returns
        // false.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModel(com.velnevel.fishhunter.v2.features.login.viewmodel.LoginActivityViewModel ViewModel, int fieldId) {
        // Only a whole-object change (field id 0) is tracked, because the model's one bound value
        // is a LiveData that is watched in slot 0.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewModelIsInProgress = null;
        java.lang.Boolean viewModelIsInProgressGetValue = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelIsInProgressGetValue = false;
        com.velnevel.fishhunter.v2.features.login.viewmodel.LoginActivityViewModel viewModel = mViewModel;

        // 0x7 covers every bit, so any change fetches the LiveData again; a new model may hand
        // back a different LiveData instance.
        if ((dirtyFlags & 0x7L) != 0) {



                if (viewModel != null) {
                    // read viewModel.isInProgress
                    viewModelIsInProgress = viewModel.isInProgress();
                }
                // Replaces the slot-0 observer with the current LiveData, or drops it when the
                // model or its LiveData is null. LiveData values reach a binding only after a
                // lifecycle owner has been set on it.
                updateLiveDataRegistration(0, viewModelIsInProgress);


                // A null LiveData or a null value leaves the Boolean null, and safeUnbox turns
                // that into false.
                if (viewModelIsInProgress != null) {
                    // read viewModel.isInProgress.getValue()
                    viewModelIsInProgressGetValue = viewModelIsInProgress.getValue();
                }


                // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.isInProgress.getValue())
                androidxDatabindingViewDataBindingSafeUnboxViewModelIsInProgressGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelIsInProgressGetValue);
        }
        // batch finished
        if ((dirtyFlags & 0x4L) != 0) {
            // Click listeners are attached only on the full-rebind pass, because they never
            // change.
            this.mboundView1.setOnClickListener(mCallback17);
            this.mboundView2.setOnClickListener(mCallback18);
            this.mboundView3.setOnClickListener(mCallback19);
        }
        if ((dirtyFlags & 0x7L) != 0) {
            // Example: if isInProgress holds true, true is passed; with no model or no value,
            // false is passed.
            com.velnevel.fishhunter.v2.databinding.ViewBindingAdapterKt.setVisibleOrGone(this.mboundView4, androidxDatabindingViewDataBindingSafeUnboxViewModelIsInProgressGetValue);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // While no view model is set, a click is ignored.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // viewModel
                com.velnevel.fishhunter.v2.features.login.viewmodel.LoginActivityViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.onFacebookLoginBtnClick();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // viewModel
                com.velnevel.fishhunter.v2.features.login.viewmodel.LoginActivityViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.onEmailLoginBtnClick();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // viewModel
                com.velnevel.fishhunter.v2.features.login.viewmodel.LoginActivityViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.onSignUpBtnClick();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.isInProgress
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
    flag mapping end*/
    //end
}
