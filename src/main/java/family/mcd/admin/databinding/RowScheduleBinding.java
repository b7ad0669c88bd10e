/*
 * Binds row_schedule: a LinearLayout root holding a day Spinner and three Material buttons named
 * start, end and remove. inflate builds the tree and passes it to bind. bind looks up day, end,
 * remove and start in that order and returns a binding once all four are found. If one is absent,
 * it throws a NullPointerException naming that view's resource.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import family.mcd.admin.R;

public final class RowScheduleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner day;

  @NonNull
  public final MaterialButton end;

  @NonNull
  public final MaterialButton remove;

  @NonNull
  public final MaterialButton start;

  private RowScheduleBinding(@NonNull LinearLayout rootView, @NonNull Spinner day,
      @NonNull MaterialButton end, @NonNull MaterialButton remove, @NonNull MaterialButton start) {
    this.rootView = rootView;
    this.day = day;
    this.end = end;
    this.remove = remove;
    this.start = start;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and with no parent layout params, leaving placement to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent supplies the root's layout params; attaching is done separately below.
    View root = inflater.inflate(R.layout.row_schedule, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or addView throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowScheduleBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // On a failed lookup, the break leaves id at the missing view's id, which the throw then
    // names. Only the first missing view in the order day, end, remove, start is reported.
    missingId: {
      id = R.id.day;
      // The result is typed as Spinner; a view of another type under this id throws
      // ClassCastException on assignment.
      Spinner day = ViewBindings.findChildViewById(rootView, id);
      if (day == null) {
        break missingId;
      }

      id = R.id.end;
      MaterialButton end = ViewBindings.findChildViewById(rootView, id);
      if (end == null) {
        break missingId;
      }

      id = R.id.remove;
      MaterialButton remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.start;
      MaterialButton start = ViewBindings.findChildViewById(rootView, id);
      if (start == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException if the layout root changes
      // type.
      return new RowScheduleBinding((LinearLayout) rootView, day, end, remove, start);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName gives a package:type/entry name for the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
