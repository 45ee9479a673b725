// View binding for layout activity_verses.xml, written by hand in the view-binding generator's form.
package com.ralvolio.haitiancreolebible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.ralvolio.haitiancreolebible.R;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;

/**
 * Binding for a ConstraintLayout root that holds seventeen required child views; bind checks each
 * one, and the root itself also fills versesConstraintLayout.
 */
public final class ActivityVersesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView audioAdInProgressTextView;

  @NonNull
  public final ProgressBar audioProgressBar;

  @NonNull
  public final SeekBar audioSeekBar;

  /**
   * audioToolbar and toolbarmenucontainer are both LinearLayouts, each bound from its own ID; a
   * view of another type under either ID fails the cast in bind.
   */
  @NonNull
  public final LinearLayout audioToolbar;

  /**
   * A Guideline is a view inside ConstraintLayout, so it is found by ID like the others even
   * though it draws nothing.
   */
  @NonNull
  public final Guideline breakGuideline;

  @NonNull
  public final RecyclerView creoleVersesRv;

  @NonNull
  public final RecyclerView englishVersesRv;

  /**
   * Typed as plain View, so any kind of view with this ID satisfies bind.
   */
  @NonNull
  public final View langDivider;

  @NonNull
  public final Button nextBtn;

  /**
   * playPauseButton, saveBookmarkBtn and stopButton are ImageButtons, unlike the plain Buttons
   * nextBtn, prevBtn and shareBtn; bind's casts depend on these types.
   */
  @NonNull
  public final ImageButton playPauseButton;

  @NonNull
  public final Button prevBtn;

  @NonNull
  public final TextView progressTextView;

  @NonNull
  public final ImageButton saveBookmarkBtn;

  @NonNull
  public final Button shareBtn;

  @NonNull
  public final ImageButton stopButton;

  @NonNull
  public final FrameLayout toolbar;

  @NonNull
  public final LinearLayout toolbarmenucontainer;

  /**
   * Same object as rootView: bind passes the root for both, so this view is never looked up by ID.
   */
  @NonNull
  public final ConstraintLayout versesConstraintLayout;

  /**
   * Only stores views that bind has already found and checked; the constructor is private, so
   * every instance comes through bind.
   */
  private ActivityVersesBinding(@NonNull ConstraintLayout rootView, @NonNull TextView audioAdInProgressTextView, @NonNull ProgressBar audioProgressBar, @NonNull SeekBar audioSeekBar, @NonNull LinearLayout audioToolbar, @NonNull Guideline breakGuideline, @NonNull RecyclerView creoleVersesRv, @NonNull RecyclerView englishVersesRv, @NonNull View langDivider, @NonNull Button nextBtn, @NonNull ImageButton playPauseButton, @NonNull Button prevBtn, @NonNull TextView progressTextView, @NonNull ImageButton saveBookmarkBtn, @NonNull Button shareBtn, @NonNull ImageButton stopButton, @NonNull FrameLayout toolbar, @NonNull LinearLayout toolbarmenucontainer, @NonNull ConstraintLayout versesConstraintLayout) {
    this.rootView = rootView;
    this.audioAdInProgressTextView = audioAdInProgressTextView;
    this.audioProgressBar = audioProgressBar;
    this.audioSeekBar = audioSeekBar;
    this.audioToolbar = audioToolbar;
    this.breakGuideline = breakGuideline;
    this.creoleVersesRv = creoleVersesRv;
    this.englishVersesRv = englishVersesRv;
    this.langDivider = langDivider;
    this.nextBtn = nextBtn;
    this.playPauseButton = playPauseButton;
    this.prevBtn = prevBtn;
    this.progressTextView = progressTextView;
    this.saveBookmarkBtn = saveBookmarkBtn;
    this.shareBtn = shareBtn;
    this.stopButton = stopButton;
    this.toolbar = toolbar;
    this.toolbarmenucontainer = toolbarmenucontainer;
    this.versesConstraintLayout = versesConstraintLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVersesBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent: the root gets no layout parameters from a
    // parent and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVersesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToRoot false so that inflate returns the layout root, which bind
    // needs; attaching, when asked, is a separate addView.
    View root = inflater.inflate(R.layout.activity_verses, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVersesBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so after a break it still holds the ID that wasn't found.
    int id;
    // A labelled block: any missing view breaks out to the error below, and only a complete set
    // reaches the return inside it.
    missingId: {
      // findViewById searches rootView and all its descendants. Lookups run in this order and the
      // search stops at the first failure, so if both prevBtn and shareBtn are absent, the message
      // names prevBtn.
      id = R.id.audioAdInProgressTextView;
      // findViewById is generic, so the view is cast to the declared type at this assignment; a
      // view of another type under this ID throws ClassCastException instead of breaking out.
      TextView audioAdInProgressTextView = rootView.findViewById(id);
      if (audioAdInProgressTextView == null) {
        break missingId;
      }

      id = R.id.audioProgressBar;
      ProgressBar audioProgressBar = rootView.findViewById(id);
      if (audioProgressBar == null) {
        break missingId;
      }

      id = R.id.audioSeekBar;
      SeekBar audioSeekBar = rootView.findViewById(id);
      if (audioSeekBar == null) {
        break missingId;
      }

      id = R.id.audioToolbar;
      LinearLayout audioToolbar = rootView.findViewById(id);
      if (audioToolbar == null) {
        break missingId;
      }

      id = R.id.breakGuideline;
      Guideline breakGuideline = rootView.findViewById(id);
      if (breakGuideline == null) {
        break missingId;
      }

      id = R.id.creoleVersesRv;
      RecyclerView creoleVersesRv = rootView.findViewById(id);
      if (creoleVersesRv == null) {
        break missingId;
      }

      id = R.id.englishVersesRv;
      RecyclerView englishVersesRv = rootView.findViewById(id);
      if (englishVersesRv == null) {
        break missingId;
      }

      id = R.id.langDivider;
      View langDivider = rootView.findViewById(id);
      if (langDivider == null) {
        break missingId;
      }

      id = R.id.nextBtn;
      Button nextBtn = rootView.findViewById(id);
      if (nextBtn == null) {
        break missingId;
      }

      id = R.id.playPauseButton;
      ImageButton playPauseButton = rootView.findViewById(id);
      if (playPauseButton == null) {
        break missingId;
      }

      id = R.id.prevBtn;
      Button prevBtn = rootView.findViewById(id);
      if (prevBtn == null) {
        break missingId;
      }

      id = R.id.progressTextView;
      TextView progressTextView = rootView.findViewById(id);
      if (progressTextView == null) {
        break missingId;
      }

      id = R.id.saveBookmarkBtn;
      ImageButton saveBookmarkBtn = rootView.findViewById(id);
      if (saveBookmarkBtn == null) {
        break missingId;
      }

      id = R.id.shareBtn;
      Button shareBtn = rootView.findViewById(id);
      if (shareBtn == null) {
        break missingId;
      }

      id = R.id.stopButton;
      ImageButton stopButton = rootView.findViewById(id);
      if (stopButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      FrameLayout toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarmenucontainer;
      LinearLayout toolbarmenucontainer = rootView.findViewById(id);
      if (toolbarmenucontainer == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as versesConstraintLayout; a root that isn't a
      // ConstraintLayout throws ClassCastException here.
      return new ActivityVersesBinding((ConstraintLayout) rootView, audioAdInProgressTextView, audioProgressBar, audioSeekBar, audioToolbar, breakGuideline, creoleVersesRv, englishVersesRv, langDivider, nextBtn, playPauseButton, prevBtn, progressTextView, saveBookmarkBtn, shareBtn, stopButton, toolbar, toolbarmenucontainer, (ConstraintLayout) rootView);
    }
    // getResourceName gives the ID's package:type/name form, so the message reads Missing required
    // view with ID: followed by a name ending in, for example, id/prevBtn.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown immediately rather than leaving a @NonNull field null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
