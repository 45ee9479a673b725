// Data binding for layout list_chapter_row.xml (its base class), written by hand in the data-binding generator's form.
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
import com.ralvolio.haitiancreolebible.model.GPChapter;
import java.lang.Object;
import java.lang.String;

/**
 * Abstract base for a chapter row with two bindable values, a GPChapter model and a text string;
 * the subclass decides which of them reach the view.
 */
public abstract class ListChapterRowBinding extends ViewDataBinding {
  @Bindable
  protected GPChapter mModel;

  /**
   * The string the row displays; ListChapterRowBindingImpl writes only this value into the view.
   */
  @Bindable
  protected String mText;

  protected ListChapterRowBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setModel(@Nullable GPChapter model);

  @Nullable
  public GPChapter getModel() {
    return mModel;
  }

  /**
   * getText returns exactly what was last passed to setText, including null.
   */
  public abstract void setText(@Nullable String text);

  @Nullable
  public String getText() {
    return mText;
  }

  @NonNull
  public static ListChapterRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Inflated through the default DataBindingComponent with this row's layout.
    return ViewDataBinding.<ListChapterRowBinding>inflateInternal(inflater, R.layout.list_chapter_row, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}
