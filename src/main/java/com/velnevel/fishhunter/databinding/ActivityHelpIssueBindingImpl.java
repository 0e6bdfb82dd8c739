/*
 * Keeps the help-issue screen in step with its view model through a five-bit dirty mask.
 * setViewModel and onFieldChange set bits in the mask. executeBindings then reads only the
 * affected properties and writes them to the two selector labels and the description field. The
 * inverse listener carries user edits to the description back into the view model. Clicks on the
 * three clickable views all arrive in _internalCallbackOnClick, keyed by source id 1 to 3. Every
 * read and write of the mask locks on this instance, so a change that races with a rebind still
 * leaves its bit for the next pass.
 */
package com.velnevel.fishhunter.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Shows the selected issue and model of HelpSupportViewModel, whose selectors open the choice
 * dialogs on click, binds the description both ways and sends the form from the button.
 */
public class ActivityHelpIssueBindingImpl extends ActivityHelpIssueBinding implements com.velnevel.fishhunter.generated.callback.OnClickListener.Listener {

    /**
     * Both stay null because the layout has no included layouts and no views located by id alone,
     * so all five views are found through their bindings.
     */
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
    private final android.widget.ScrollView mboundView0;
    /**
     * Label for selectedIssue; a click on it runs source id 1.
     */
    @NonNull
    private final android.widget.TextView mboundView1;
    /**
     * Label for selectedModel; a click on it runs source id 2.
     */
    @NonNull
    private final android.widget.TextView mboundView2;
    /**
     * Send button; a click on it runs source id 3.
     */
    @NonNull
    private final android.widget.Button mboundView4;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback16;
    /**
     * Each listener pairs this binding with a source id (14 with 1, 15 with 2, 16 with 3), so a
     * single switch in _internalCallbackOnClick serves all three.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback14;
    @Nullable
    private final android.view.View.OnClickListener mCallback15;
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener etIssueDescriptionandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.issueDescription
            //         is viewModel.setIssueDescription((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(etIssueDescription);
            // localize variables for thread safety
            // viewModel
            com.velnevel.fishhunter.v2.features.help.viewmodel.HelpSupportViewModel viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                viewModel.setIssueDescription(((java.lang.String) (callbackArg_0)));
            }
        }
    };

    /**
     * mapBindings returns an array of 5 views indexed by binding position: 0 is the root
     * ScrollView, 1 and 2 are the labels, 3 is the description field and 4 is the send button.
     */
    public ActivityHelpIssueBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ActivityHelpIssueBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observable slot, number 0, for the view model; the description field goes to the
        // base class so that it is public.
        super(bindingComponent, root, 1
            , (android.widget.EditText) bindings[3]
            );
        // Once a view is held in a field, the tag used to locate it is cleared.
        this.etIssueDescription.setTag(null);
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView4 = (android.widget.Button) bindings[4];
        this.mboundView4.setTag(null);
        // Stores this binding on the root view so that bind can find it again later.
        setRootTag(root);
        // listeners
        mCallback16 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 3);
        mCallback14 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 1);
        mCallback15 = new com.velnevel.fishhunter.generated.callback.OnClickListener(this, 2);
        // Schedules the first bind. The mask then holds 0x10, which every branch of
        // executeBindings also tests, so everything is bound.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites rather than ORs, because 0x10 already satisfies every mask in
                // executeBindings and any earlier bits would add nothing.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit counts as pending, including the all-ones starting value.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 11 is accepted; for any other id this returns false, telling the caller
        // the variable was not set here.
        if (11 == variableId) {
            setViewModel((com.velnevel.fishhunter.v2.features.help.viewmodel.HelpSupportViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.velnevel.fishhunter.v2.features.help.viewmodel.HelpSupportViewModel ViewModel) {
        // Moves the slot-0 observer from the old view model to the new one, or to none when the
        // argument is null, before the field is stored.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 forces all three properties to be re-read, because every read mask includes
            // it.
            mDirtyFlags |= 0x1L;
        }
        // Notifies this binding's own listeners under the same id 11 that setVariable accepts.
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only slot in use; any other slot reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.velnevel.fishhunter.v2.features.help.viewmodel.HelpSupportViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.velnevel.fishhunter.v2.features.help.viewmodel.HelpSupportViewModel ViewModel, int fieldId) {
        // Field id 0 is handled like a new view model. Ids 7, 8 and 4 set the selectedIssue,
        // selectedModel and issueDescription bits listed in the flag mapping below. Any other id
        // returns false, so no rebind follows.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 7) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 8) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 4) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The mask is copied and cleared under the lock, so a change that arrives during this
            // pass sets fresh bits for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelSelectedIssue = null;
        java.lang.String viewModelSelectedModel = null;
        java.lang.String viewModelIssueDescription = null;
        com.velnevel.fishhunter.v2.features.help.viewmodel.HelpSupportViewModel viewModel = mViewModel;

        // 0x1f covers all five bits. With a null view model, all three values stay null and the
        // views are given null text.
        if ((dirtyFlags & 0x1fL) != 0) {


            // 0x13 combines the view model, selectedIssue and full-rebind bits. Example: a change
            // to the description alone gives 0x8; then 0x8 & 0x13 and 0x8 & 0x15 are both 0 while
            // 0x8 & 0x19 is 0x8, so only the description field is rewritten.
            if ((dirtyFlags & 0x13L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.selectedIssue
                        viewModelSelectedIssue = viewModel.getSelectedIssue();
                    }
            }
            if ((dirtyFlags & 0x15L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.selectedModel
                        viewModelSelectedModel = viewModel.getSelectedModel();
                    }
            }
            if ((dirtyFlags & 0x19L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.issueDescription
                        viewModelIssueDescription = viewModel.getIssueDescription();
                    }
            }
        }
        // batch finished
        if ((dirtyFlags & 0x19L) != 0) {

            // Pushes the model's text into the field; the watcher installed below carries user
            // edits the other way.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.etIssueDescription, viewModelIssueDescription);
        }
        // Wiring happens only on a full rebind (bit 0x10), because the listener objects never
        // change after construction.
        if ((dirtyFlags & 0x10L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.etIssueDescription, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, etIssueDescriptionandroidTextAttrChanged);
            this.mboundView1.setOnClickListener(mCallback14);
            this.mboundView2.setOnClickListener(mCallback15);
            this.mboundView4.setOnClickListener(mCallback16);
        }
        if ((dirtyFlags & 0x13L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, viewModelSelectedIssue);
        }
        if ((dirtyFlags & 0x15L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, viewModelSelectedModel);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Source ids match the listeners built in the constructor; while no view model is set, a
        // click does nothing.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // viewModel
                com.velnevel.fishhunter.v2.features.help.viewmodel.HelpSupportViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.onIssueSelectorClick();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // viewModel
                com.velnevel.fishhunter.v2.features.help.viewmodel.HelpSupportViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.onModelSelectorClick();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // viewModel
                com.velnevel.fishhunter.v2.features.help.viewmodel.HelpSupportViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.onSendBtnClick();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): viewModel.selectedIssue
        flag 2 (0x4L): viewModel.selectedModel
        flag 3 (0x8L): viewModel.issueDescription
        flag 4 (0x10L): null
    flag mapping end*/
}
