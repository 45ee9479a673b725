// View binding for layout activity_home.xml, written by hand in the view-binding generator's form.
package com.ralvolio.haitiancreolebible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.ralvolio.haitiancreolebible.R;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;

/**
 * Binding for a LinearLayout root holding four buttons; all four are required, so bind fails
 * rather than leaving any field null.
 */
public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button bookmarksBtn;

  @NonNull
  public final Button configBtn;

  @NonNull
  public final Button openBookBtn;

  @NonNull
  public final Button randomBookBtn;

  private ActivityHomeBinding(@NonNull LinearLayout rootView, @NonNull Button bookmarksBtn, @NonNull Button configBtn, @NonNull Button openBookBtn, @NonNull Button randomBookBtn) {
    this.rootView = rootView;
    this.bookmarksBtn = bookmarksBtn;
    this.configBtn = configBtn;
    this.openBookBtn = openBookBtn;
    this.randomBookBtn = randomBookBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind receives the layout's own root; when attachToParent is true, the
    // root is added to parent afterwards.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so after a break it names the first button that wasn't found.
    int id;
    // Any lookup that fails breaks out of this block; only the path that finds all four buttons
    // reaches the return inside it.
    missingId: {
      // Lookups run in field order: with configBtn and randomBookBtn both absent, the error names
      // configBtn.
      id = R.id.bookmarksBtn;
      Button bookmarksBtn = rootView.findViewById(id);
      if (bookmarksBtn == null) {
        break missingId;
      }

      id = R.id.configBtn;
      Button configBtn = rootView.findViewById(id);
      if (configBtn == null) {
        break missingId;
      }

      id = R.id.openBookBtn;
      Button openBookBtn = rootView.findViewById(id);
      if (openBookBtn == null) {
        break missingId;
      }

      id = R.id.randomBookBtn;
      Button randomBookBtn = rootView.findViewById(id);
      if (randomBookBtn == null) {
        break missingId;
      }

      // The root is cast, not looked up; a root that isn't a LinearLayout throws
      // ClassCastException.
      return new ActivityHomeBinding((LinearLayout) rootView, bookmarksBtn, configBtn, openBookBtn, randomBookBtn);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message, for
    // example one ending in id/configBtn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
