// Data binding for layout list_verse_row.xml (its base class), written by hand in the data-binding generator's form.
package com.ralvolio.haitiancreolebible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.ralvolio.haitiancreolebible.R;
import com.ralvolio.haitiancreolebible.model.GPVerse;
import java.lang.Object;

/**
 * Abstract base for a verse row: exposes its number and verse TextViews as public fields and holds
 * the bound GPVerse in mModel.
 */
public abstract class ListVerseRowBinding extends ViewDataBinding {
  @NonNull
  public final TextView numberText;

  @NonNull
  public final TextView verseText;

  @Bindable
  protected GPVerse mModel;

  /**
   * The two TextViews come in from the subclass, which takes them from the views that mapBindings
   * collected.
   */
  protected ListVerseRowBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView numberText, TextView verseText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.numberText = numberText;
    this.verseText = verseText;
  }

  /**
   * Implemented by the subclass, which also schedules the rebind that fills both TextViews.
   */
  public abstract void setModel(@Nullable GPVerse model);

  @Nullable
  public GPVerse getModel() {
    return mModel;
  }

  @NonNull
  public static ListVerseRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Inflated through the default DataBindingComponent; the library picks the concrete binding.
    return ViewDataBinding.<ListVerseRowBinding>inflateInternal(inflater, R.layout.list_verse_row, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}
