/*
 * Binds the row_history_bar layout, a LinearLayout row, to its day and total text views and a
 * segments LinearLayout. inflate builds the row and passes it to bind, which checks day, segments
 * and total in that order. It returns a binding only when all three exist, and otherwise throws a
 * NullPointerException naming the first absent id.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import family.mcd.admin.R;

public final class RowHistoryBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView day;

  @NonNull
  public final LinearLayout segments;

  @NonNull
  public final TextView total;

  private RowHistoryBarBinding(@NonNull LinearLayout rootView, @NonNull TextView day,
      @NonNull LinearLayout segments, @NonNull TextView total) {
    this.rootView = rootView;
    this.day = day;
    this.segments = segments;
    this.total = total;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowHistoryBarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the row comes back detached and without layout params from its XML.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowHistoryBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that root is the row itself, the view bind expects.
    View root = inflater.inflate(R.layout.row_history_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowHistoryBarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.day;
      TextView day = ViewBindings.findChildViewById(rootView, id);
      if (day == null) {
        break missingId;
      }

      id = R.id.segments;
      // A segments view of a type other than LinearLayout throws ClassCastException on this
      // assignment rather than being skipped.
      LinearLayout segments = ViewBindings.findChildViewById(rootView, id);
      if (segments == null) {
        break missingId;
      }

      id = R.id.total;
      TextView total = ViewBindings.findChildViewById(rootView, id);
      if (total == null) {
        break missingId;
      }

      return new RowHistoryBarBinding((LinearLayout) rootView, day, segments, total);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
