// Data binding for layout list_chapter_row.xml (its bindings), written by hand in the data-binding generator's form.
package com.ralvolio.haitiancreolebible.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;
import com.ralvolio.haitiancreolebible.BR;
import com.ralvolio.haitiancreolebible.model.GPChapter;

/**
 * Binds a chapter row whose root TextView shows mText. Only text and full invalidation have dirty
 * bits, 0x2 and 0x4; the model is stored but never drawn, so it has no bit.
 */
public class ListChapterRowBindingImpl extends ListChapterRowBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    @NonNull
    private final TextView mboundView0;

    public ListChapterRowBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ListChapterRowBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.mboundView0 = (TextView) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Forces the first bind; since 0x4 passes the 0x6 test, the text is set even if setText
        // was never called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Both variables are accepted, so setVariable returns true for BR.model even though the
        // model never reaches the view.
        if (BR.model == variableId) {
            setModel((GPChapter) variable);
        }
        else if (BR.text == variableId) {
            setText((String) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setModel(@Nullable GPChapter Model) {
        // No dirty bit, notify or rebind: executeBindings doesn't read mModel, so a model change
        // alone leaves the view as it is.
        this.mModel = Model;
    }
    public void setText(@Nullable String Text) {
        this.mText = Text;
        synchronized(this) {
            // Example: after a bind the flags are 0; setText sets 0x2, 0x2 & 0x6 is nonzero, and
            // the next pass writes the new text.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.text);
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
            // Copied and cleared under one lock, so a setText that races with this pass keeps its
            // bit for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String text = mText;

        if ((dirtyFlags & 0x6L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView0, text);
        }
    }

    private long mDirtyFlags = 0xffffffffffffffffL;
}
