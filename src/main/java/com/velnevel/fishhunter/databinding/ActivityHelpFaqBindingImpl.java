/*
 * Connects three views of the FAQ screen to HelpFaqViewModel purely through clicks. The
 * constructor makes three callback listeners with source ids 1 to 3 and calls invalidateAll; the
 * binding pass that follows attaches them. Each click then lands in _internalCallbackOnClick,
 * which reads the current mViewModel and calls the matching method if it is not null. Because the
 * model is read at click time, setViewModel only needs to store it and mark flag 0x1, and no view
 * shows model data.
 */
package com.velnevel.fishhunter.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Routes three clicks to HelpFaqViewModel: the FAQ text calls onFaqClick, and the two answer
 * buttons call onYesClick and onNoClick. No view displays view model data.
 */
public class ActivityHelpFaqBindingImpl extends ActivityHelpFaqBinding implements com.velnevel.fishhunter.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView1;
    @NonNull
    private final android.widget.Button mboundView2;
    @NonNull
    private final android.widget.Button mboundView3;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback10;
    @Nullable
    private final android.view.View.OnClickListener mCallback11;
    @Nullable
    private final android.view.View.OnClickListener mCallback9;

    public ActivityHelpFaqBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 4 is the number of bound views, matching the indices 0 to 3 read by the private
        // constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ActivityHelpFaqBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field: slot 0, for the observed view model.
        super(bindingComponent, root, 1
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.Button) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.Button) bindings[3];
        this.mboundView3.setTag(null);
        setRootTag(root);
        // listeners
        mCallback10 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 2);
        mCallback11 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 3);
        mCallback9 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the only bit executeBindings acts on, so invalidation is what attaches
                // the click listeners.
                mDirtyFlags = 0x2L;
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
        // 11 is this binding's viewModel variable id; other ids return false and leave the binding
        // unchanged.
        if (11 == variableId) {
            setViewModel((com.velnevel.fishhunter.v2.features.help.viewmodel.HelpFaqViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.velnevel.fishhunter.v2.features.help.viewmodel.HelpFaqViewModel ViewModel) {
        // Observes the new model in slot 0 and marks 0x1. The rebind that follows has no view work
        // for that bit, since clicks pick up the model themselves.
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
                return onChangeViewModel((com.velnevel.fishhunter.v2.features.help.viewmodel.HelpFaqViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.velnevel.fishhunter.v2.features.help.viewmodel.HelpFaqViewModel ViewModel, int fieldId) {
        // Only a whole-model change (fieldId 0) is tracked; property changes return false because
        // no view depends on them.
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
        synchronized(this) {
            // Copy and reset under the lock, so bits set during the pass are kept for the next
            // one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.velnevel.fishhunter.v2.features.help.viewmodel.HelpFaqViewModel viewModel = mViewModel;
        // batch finished
        if ((dirtyFlags & 0x2L) != 0) {

            this.mboundView1.setOnClickListener(mCallback9);
            this.mboundView2.setOnClickListener(mCallback10);
            this.mboundView3.setOnClickListener(mCallback11);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // sourceId comes from the callback created in the constructor. Ids outside 1 to 3 do
        // nothing, and a null model turns every click into a no-op.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // viewModel
                com.velnevel.fishhunter.v2.features.help.viewmodel.HelpFaqViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.onFaqClick();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // viewModel
                com.velnevel.fishhunter.v2.features.help.viewmodel.HelpFaqViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    // Reached from the first button, whose callback carries source id 2.
                    viewModel.onYesClick();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // viewModel
                com.velnevel.fishhunter.v2.features.help.viewmodel.HelpFaqViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.onNoClick();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
