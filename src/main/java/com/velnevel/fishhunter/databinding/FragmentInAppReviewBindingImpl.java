/*
 * Connects the in-app review layout's six clickable views to an InAppReviewViewModel: five
 * ImageViews call rate1Click through rate5Click, and the Button calls notNowButtonClick. No view
 * shows view model data, so executeBindings only attaches the click listeners, on the first pass
 * or after invalidateAll. The OnClickListener instances carry source ids 1 to 6, which
 * _internalCallbackOnClick maps to the view model call. Because mViewModel is read at click time,
 * a view model set later still receives the clicks.
 */
package com.velnevel.fishhunter.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Implementing the click Listener lets the six OnClickListener instances call back into
 * _internalCallbackOnClick with their source ids.
 */
public class FragmentInAppReviewBindingImpl extends FragmentInAppReviewBinding implements com.velnevel.fishhunter.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Every view reached here carries a binding tag, so no id-only lookup table is needed.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    /**
     * mboundView1 to mboundView5 are the five ImageViews, wired in order to rate1Click through
     * rate5Click.
     */
    @NonNull
    private final android.widget.ImageView mboundView1;
    @NonNull
    private final android.widget.ImageView mboundView2;
    @NonNull
    private final android.widget.ImageView mboundView3;
    @NonNull
    private final android.widget.ImageView mboundView4;
    @NonNull
    private final android.widget.ImageView mboundView5;
    /**
     * The Button that triggers notNowButtonClick.
     */
    @NonNull
    private final android.widget.Button mboundView6;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback7;
    @Nullable
    private final android.view.View.OnClickListener mCallback8;
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    @Nullable
    private final android.view.View.OnClickListener mCallback6;
    /**
     * Field names and source ids are offset by two: mCallback3 carries id 1 and is set on
     * mboundView1, up to mCallback8 with id 6 on mboundView6.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;

    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    /**
     * mapBindings fills a seven-slot array from the layout's binding tags: slot 0 is the root
     * FrameLayout and slots 1 to 6 are the clickable views.
     */
    public FragmentInAppReviewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentInAppReviewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observed local field, slot 0, holds the view model.
        super(bindingComponent, root, 1
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.ImageView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.ImageView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.ImageView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.ImageView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.ImageView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.Button) bindings[6];
        this.mboundView6.setTag(null);
        setRootTag(root);
        // listeners
        mCallback7 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 5);
        mCallback8 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 6);
        mCallback5 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 3);
        mCallback6 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 4);
        mCallback3 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 1);
        mCallback4 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 2);
        // Schedules the first pass, which attaches the click listeners.
        invalidateAll();
    }

    /**
     * Bit 0x2 is the only bit executeBindings tests, and it forces the listeners to be attached.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 11, the viewModel variable, is accepted; any other id returns false.
        if (11 == variableId) {
            setViewModel((com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewViewModel ViewModel) {
        // Clicks read mViewModel when they happen, so the new instance takes effect on the next
        // click without waiting for a rebind.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * Only field id 0, a whole-object change, sets bit 0x1 and requests a rebind; any other id
     * returns false.
     */
    private boolean onChangeViewModel(com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewViewModel ViewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the bits in one locked step, so a change during this pass schedules
        // another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewViewModel viewModel = mViewModel;

        // Listeners are attached only after construction or invalidateAll, the two cases that set
        // bit 0x2.
        if ((dirtyFlags & 0x2L) != 0) {

            this.mboundView1.setOnClickListener(mCallback3);
            this.mboundView2.setOnClickListener(mCallback4);
            this.mboundView3.setOnClickListener(mCallback5);
            this.mboundView4.setOnClickListener(mCallback6);
            this.mboundView5.setOnClickListener(mCallback7);
            this.mboundView6.setOnClickListener(mCallback8);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        switch(sourceId) {
            // For example, a tap on mboundView3 fires mCallback5, whose id 3 lands in case 3 and
            // calls rate3Click. With no view model set, the tap is dropped.
            case 1: {
                // viewModel
                com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.rate1Click();
                }
                break;
            }
            case 2: {
                // viewModel
                com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.rate2Click();
                }
                break;
            }
            case 3: {
                // viewModel
                com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.rate3Click();
                }
                break;
            }
            case 4: {
                // viewModel
                com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.rate4Click();
                }
                break;
            }
            case 5: {
                // viewModel
                com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.rate5Click();
                }
                break;
            }
            case 6: {
                // viewModel
                com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    // The Button mboundView6 arrives here through mCallback8 with id 6.
                    viewModel.notNowButtonClick();
                }
                break;
            }
        }
    }
}
