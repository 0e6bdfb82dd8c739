/*
 * Connects a fragment layout to an InAppReviewedViewModel. Two buttons forward their clicks to the
 * view model, while the title and description text views are only located and never filled in
 * here. A two-bit dirty mask, guarded by locking on this, records pending work: invalidateAll and
 * setViewModel set bits and request a rebind, and executeBindings later takes and clears the mask.
 * Clicks from both buttons go through one callback method that picks the view model action by
 * source id, reading whichever view model is current at click time.
 */
package com.velnevel.fishhunter.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnevel.fishhunter.R;
import com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewedViewModel;

public class FragmentInAppReviewedBindingImpl extends FragmentInAppReviewedBinding implements com.velnevel.fishhunter.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Only the two text views are found by id, into slots 3 and 4. Slots 0 to 2 (the root
        // FrameLayout and both buttons) come from tagged views, which is why the constructor
        // clears those tags.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.tvTitle, 3);
        sViewsWithIds.put(R.id.tvDescription, 4);
    }
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    @NonNull
    private final android.widget.Button mboundView2;

    public FragmentInAppReviewedBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 5 is the slot count, one past the highest index used by sViewsWithIds and the tagged
        // views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragmentInAppReviewedBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 declares a single observable slot, local field 0, which setViewModel registers the
        // view model in.
        super(bindingComponent, root, 1
            , (android.widget.Button) bindings[1]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            );
        this.btnAction.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (android.widget.Button) bindings[2];
        this.mboundView2.setTag(null);
        setRootTag(root);
        // listeners
        mCallback21 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 2);
        mCallback20 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 1);
        // Field initializers have already set every dirty bit; invalidateAll narrows the mask to
        // 0x2 so the first pass attaches the listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0x2 is set, the one executeBindings acts on; nothing reads the view
                // model while binding, so its bit is not needed.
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
        // Any other id returns false and stores nothing; a value of the wrong type for id 11 makes
        // the cast throw ClassCastException.
        if (11 == variableId) {
            setViewModel((com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewedViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewedViewModel ViewModel) {
        // Registering before storing means change notifications from the new view model reach
        // onFieldChange as local field 0, replacing whatever object held that slot.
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
                return onChangeViewModel((com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewedViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewedViewModel ViewModel, int fieldId) {
        // Only field id 0 marks the view model bit; any other property change returns false and
        // schedules nothing.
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
            // The mask is copied and cleared under the lock, so a flag set while this pass runs
            // schedules another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        com.velnevel.fishhunter.v2.features.inappreview.viewmodel.InAppReviewedViewModel viewModel = mViewModel;

        // Only the 0x2 pass does work, so listeners are attached once per invalidateAll. A new
        // view model sets 0x1 alone and needs no rewiring, because each click looks the view model
        // up afresh.
        if ((dirtyFlags & 0x2L) != 0) {
                this.btnAction.setOnClickListener(mCallback20);
                this.mboundView2.setOnClickListener(mCallback21);
        }
    }
    // callbacks
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // With no view model set, a click on either button does nothing.
        switch(sourceId) {
            case 1: {
                InAppReviewedViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.actionButtonClick();
                }
                break;
            }
            case 2: {
                InAppReviewedViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.notNowButtonClick();
                }
                break;
            }
        }
    }
    /**
     * Both are assigned once in the constructor; one listener per button, so the source id alone
     * tells the clicks apart.
     */
    private final android.view.View.OnClickListener mCallback20;
    private final android.view.View.OnClickListener mCallback21;
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
