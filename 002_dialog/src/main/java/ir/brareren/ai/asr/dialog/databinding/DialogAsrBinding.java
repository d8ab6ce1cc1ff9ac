/*
 * Wraps the views of the dialog_asr layout so callers reach each child through a typed field
 * instead of looking it up by id. A caller either inflates the layout through one of the inflate
 * methods, which pass the new root to bind, or passes an already inflated root straight to bind.
 * bind looks up ten children by id in a fixed order and builds the binding only when every one is
 * found; otherwise it throws, naming the first id it could not find. Each binding holds only final
 * references, set once in its constructor.
 */
package ir.brareren.ai.asr.dialog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ir.brareren.ai.asr.dialog.R;
import ir.brareren.ai.asr.dialog.component.AudioVisualizerView;
import ir.brareren.ai.asr.dialog.component.DotProgressBar;

public final class DialogAsrBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AudioVisualizerView audioVisualizerView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final MaterialButton finishButton;

  @NonNull
  public final DotProgressBar finishButtonProgressBar;

  @NonNull
  public final FrameLayout footerFrame;

  @NonNull
  public final FrameLayout headerFrame;

  @NonNull
  public final DotProgressBar loading;

  @NonNull
  public final AppCompatTextView promptTextView;

  @NonNull
  public final AppCompatTextView resultTextView;

  @NonNull
  public final AppCompatImageView brarerenLogoImageView;

  /**
   * Private so the only way in is bind, which has already checked every view for null before
   * calling here.
   */
  private DialogAsrBinding(@NonNull ConstraintLayout rootView,
      @NonNull AudioVisualizerView audioVisualizerView, @NonNull FloatingActionButton fab,
      @NonNull MaterialButton finishButton, @NonNull DotProgressBar finishButtonProgressBar,
      @NonNull FrameLayout footerFrame, @NonNull FrameLayout headerFrame,
      @NonNull DotProgressBar loading, @NonNull AppCompatTextView promptTextView,
      @NonNull AppCompatTextView resultTextView, @NonNull AppCompatImageView brarerenLogoImageView) {
    this.rootView = rootView;
    this.audioVisualizerView = audioVisualizerView;
    this.fab = fab;
    this.finishButton = finishButton;
    this.finishButtonProgressBar = finishButtonProgressBar;
    this.footerFrame = footerFrame;
    this.headerFrame = headerFrame;
    this.loading = loading;
    this.promptTextView = promptTextView;
    this.resultTextView = resultTextView;
    this.brarerenLogoImageView = brarerenLogoImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAsrBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller must add the returned root to a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAsrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater never attaches on its own; attaching is done just below only
    // when asked. This keeps root as the inflated layout rather than the parent, which inflate
    // would return when attaching.
    View root = inflater.inflate(R.layout.dialog_asr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAsrBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view so its id can be reported.
    int id;
    missingId: {
      id = R.id.audioVisualizerView;
      AudioVisualizerView audioVisualizerView = rootView.findViewById(id);
      if (audioVisualizerView == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = rootView.findViewById(id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.finishButton;
      MaterialButton finishButton = rootView.findViewById(id);
      if (finishButton == null) {
        break missingId;
      }

      id = R.id.finishButtonProgressBar;
      DotProgressBar finishButtonProgressBar = rootView.findViewById(id);
      if (finishButtonProgressBar == null) {
        break missingId;
      }

      id = R.id.footer_frame;
      FrameLayout footerFrame = rootView.findViewById(id);
      if (footerFrame == null) {
        break missingId;
      }

      id = R.id.header_frame;
      FrameLayout headerFrame = rootView.findViewById(id);
      if (headerFrame == null) {
        break missingId;
      }

      id = R.id.loading;
      DotProgressBar loading = rootView.findViewById(id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.promptTextView;
      AppCompatTextView promptTextView = rootView.findViewById(id);
      if (promptTextView == null) {
        break missingId;
      }

      id = R.id.resultTextView;
      AppCompatTextView resultTextView = rootView.findViewById(id);
      if (resultTextView == null) {
        break missingId;
      }

      id = R.id.brarerenLogoImageView;
      AppCompatImageView brarerenLogoImageView = rootView.findViewById(id);
      if (brarerenLogoImageView == null) {
        break missingId;
      }

      // The cast assumes the passed root is a ConstraintLayout. A root of another type throws
      // ClassCastException here even after all ten lookups succeed.
      return new DialogAsrBinding((ConstraintLayout) rootView, audioVisualizerView, fab,
          finishButton, finishButtonProgressBar, footerFrame, headerFrame, loading, promptTextView,
          resultTextView, brarerenLogoImageView);
    }
    // Reached only through a break, so id holds the first id whose lookup returned null. For
    // example, if fab and loading are both absent, fab is reported because it is checked second
    // and loading seventh.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
