// Data binding for layout list_book_row.xml (its bindings), written by hand in the data-binding generator's form.
package com.ralvolio.haitiancreolebible.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;
import com.ralvolio.haitiancreolebible.BR;
import com.ralvolio.haitiancreolebible.model.GPBook;

/**
 * Binds a book row whose root TextView shows the model's display name. Dirty bit 0x1 marks a new
 * model and 0x2 a full invalidation; executeBindings updates the text when either bit is set.
 */
public class ListBookRowBindingImpl extends ListBookRowBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    @NonNull
    private final TextView mboundView0;

    public ListBookRowBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ListBookRowBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        // Clears the tag once mapBindings has used it, then links this binding to root and forces
        // a first bind.
        this.mboundView0 = (TextView) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Replaces the all-ones value from mDirtyFlags' field initializer. Because 0x2 alone
            // still passes the 0x3 test, the first bind sets the text even when the model is null.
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
            setModel((GPBook) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setModel(@Nullable GPBook Model) {
        this.mModel = Model;
        synchronized(this) {
            // Or-ed in under the lock so that a pending bit isn't lost if executeBindings reads
            // and clears the flags at the same time.
            mDirtyFlags |= 0x1L;
        }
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
            // Flags are read and zeroed together, so a change made after this point sets a bit for
            // the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        GPBook model = mModel;
        String modelDisplayName = null;

        if ((dirtyFlags & 0x3L) != 0) {
            // A null model leaves modelDisplayName null, and that null is what gets passed to the
            // view.
            if (model != null) {
                modelDisplayName = model.getDisplayName();
            }
            TextViewBindingAdapter.setText(this.mboundView0, modelDisplayName);
        }
    }

    private long mDirtyFlags = 0xffffffffffffffffL;
}
