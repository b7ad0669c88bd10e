/*
 * Wraps the row_section layout, whose root is a single TextView. bind checks for null and casts
 * the root, then stores it both as rootView and as title, so both fields point to the same view.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import family.mcd.admin.R;

public final class RowSectionBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * The same object as the root, named for use as a heading text.
   */
  @NonNull
  public final TextView title;

  private RowSectionBinding(@NonNull TextView rootView, @NonNull TextView title) {
    this.rootView = rootView;
    this.title = title;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached; the caller places getRoot() in its container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies only the root's layout params here; attaching happens below when asked.
    View root = inflater.inflate(R.layout.row_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSectionBinding bind(@NonNull View rootView) {
    // A null rootView is rejected here with its name, before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // There is no child lookup because the root is the title; any non-TextView root throws
    // ClassCastException.
    TextView title = (TextView) rootView;

    return new RowSectionBinding((TextView) rootView, title);
  }
}
