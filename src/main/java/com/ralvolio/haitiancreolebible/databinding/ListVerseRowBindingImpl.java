// Data binding for layout list_verse_row.xml (its bindings), written by hand in the data-binding generator's form.
package com.ralvolio.haitiancreolebible.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;
import com.ralvolio.haitiancreolebible.BR;
import com.ralvolio.haitiancreolebible.model.GPVerse;

/**
 * Binds a verse row: a LinearLayout root whose two TextViews show the model's number and
 * scripture. Bit 0x1 marks a new model and 0x2 a full invalidation; either one refreshes both
 * texts.
 */
public class ListVerseRowBindingImpl extends ListVerseRowBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    @NonNull
    private final LinearLayout mboundView0;

    public ListVerseRowBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots: mapBindings puts the root at index 0 and the number and verse views at 1
        // and 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ListVerseRowBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[1]
            , (TextView) bindings[2]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.numberText.setTag(null);
        this.verseText.setTag(null);
        setRootTag(root);
        // Sets the flags to 0x2 so that the first pass fills both views even before a model is
        // set.
        invalidateAll();
    }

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
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (BR.model == variableId) {
            setModel((GPVerse) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setModel(@Nullable GPVerse Model) {
        this.mModel = Model;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // notifyPropertyChanged(BR.model) tells observers of this binding; requestRebind then
        // schedules executeBindings rather than running it now.
        notifyPropertyChanged(BR.model);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Read and cleared under the lock, so a setModel that lands after this point sets a
            // fresh bit instead of being wiped.
            mDirtyFlags = 0;
        }
        GPVerse model = mModel;
        String modelNumber = null;
        String modelScripture = null;

        // Example: after a bind the flags are 0; setModel makes them 0x1, 0x1 & 0x3 is nonzero, so
        // both texts are rewritten.
        if ((dirtyFlags & 0x3L) != 0) {
            // Both values are fetched together; with a null model both stay null and are passed to
            // the views as null.
            if (model != null) {
                modelNumber = model.getNumber();
                modelScripture = model.getScripture();
            }
            TextViewBindingAdapter.setText(this.numberText, modelNumber);
            TextViewBindingAdapter.setText(this.verseText, modelScripture);
        }
    }

    private long mDirtyFlags = 0xffffffffffffffffL;
}
