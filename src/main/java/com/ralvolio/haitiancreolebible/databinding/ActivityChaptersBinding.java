// View binding for layout activity_chapters.xml, written by hand in the view-binding generator's form.
package com.ralvolio.haitiancreolebible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.ralvolio.haitiancreolebible.R;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;

/**
 * Binding whose root view is itself the RecyclerView, so recyclerView and getRoot() return the
 * same object.
 */
public final class ActivityChaptersBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private ActivityChaptersBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChaptersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChaptersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached even when attachToParent is true, so parent only supplies layout
    // parameters; attaching is done by hand below, which means bind always gets the inflated root.
    View root = inflater.inflate(R.layout.activity_chapters, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChaptersBinding bind(@NonNull View rootView) {
    // Guards callers that pass null despite the annotation; the message names the argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup: the root is cast directly, so a layout whose root isn't a RecyclerView
    // fails here with ClassCastException.
    RecyclerView recyclerView = (RecyclerView) rootView;

    return new ActivityChaptersBinding((RecyclerView) rootView, recyclerView);
  }
}
