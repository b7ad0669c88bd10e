/*
 * Wraps the row_search_more layout, which is a single MaterialButton. bind does no child lookups;
 * it casts the root and stores it both as rootView and as moreSearches, so both refer to the same
 * button.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

import family.mcd.admin.R;

public final class RowSearchMoreBinding implements ViewBinding {
  @NonNull
  private final MaterialButton rootView;

  /**
   * The same object as rootView, exposed under its own name.
   */
  @NonNull
  public final MaterialButton moreSearches;

  private RowSearchMoreBinding(@NonNull MaterialButton rootView,
      @NonNull MaterialButton moreSearches) {
    this.rootView = rootView;
    this.moreSearches = moreSearches;
  }

  @Override
  @NonNull
  public MaterialButton getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSearchMoreBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without parent or attaching; the caller adds getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSearchMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params; attaching happens below when requested.
    View root = inflater.inflate(R.layout.row_search_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSearchMoreBinding bind(@NonNull View rootView) {
    // The annotation does not stop a null at run time, so this check reports it by name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself is the moreSearches view, so no child lookup is needed; a root of another
    // type throws ClassCastException here.
    MaterialButton moreSearches = (MaterialButton) rootView;

    return new RowSearchMoreBinding((MaterialButton) rootView, moreSearches);
  }
}
