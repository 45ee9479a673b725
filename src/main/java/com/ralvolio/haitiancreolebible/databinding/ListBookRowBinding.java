// Data binding for layout list_book_row.xml (its base class), written by hand in the data-binding generator's form.
package com.ralvolio.haitiancreolebible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.ralvolio.haitiancreolebible.R;
import com.ralvolio.haitiancreolebible.model.GPBook;
import java.lang.Object;

/**
 * Abstract data-binding base for a book row: holds the bound GPBook in mModel and leaves setModel
 * to the subclass, where the view update is scheduled.
 */
public abstract class ListBookRowBinding extends ViewDataBinding {
  @Bindable
  protected GPBook mModel;

  protected ListBookRowBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setModel(@Nullable GPBook model);

  @Nullable
  public GPBook getModel() {
    return mModel;
  }

  @NonNull
  public static ListBookRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Inflates through the default DataBindingComponent; the library chooses the concrete binding
    // class, not this method.
    return ViewDataBinding.<ListBookRowBinding>inflateInternal(inflater, R.layout.list_book_row, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}
