/*
 * Binds the row_daily_schedule layout, a LinearLayout row, to its start, end and remove
 * MaterialButtons. inflate builds the row and passes it to bind, which finds the three buttons by
 * id in the order end, remove, start. bind throws a NullPointerException naming the first button
 * that is absent.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import family.mcd.admin.R;

public final class RowDailyScheduleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Always the same object as rootView, so anything done through actions acts on the whole row.
   */
  @NonNull
  public final LinearLayout actions;

  @NonNull
  public final MaterialButton end;

  @NonNull
  public final MaterialButton remove;

  @NonNull
  public final MaterialButton start;

  private RowDailyScheduleBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actions,
      @NonNull MaterialButton end, @NonNull MaterialButton remove, @NonNull MaterialButton start) {
    this.rootView = rootView;
    this.actions = actions;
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
  public static RowDailyScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowDailyScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_daily_schedule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowDailyScheduleBinding bind(@NonNull View rootView) {
    // actions is taken from the root itself instead of by lookup. This cast runs before any child
    // check, so a non-LinearLayout root throws ClassCastException even when the buttons exist.
    LinearLayout actions = (LinearLayout) rootView;

    int id;
    missingId: {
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

      return new RowDailyScheduleBinding((LinearLayout) rootView, actions, end, remove, start);
    }
    // With remove missing, end has already been found, id equals R.id.remove and the message names
    // remove; start is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
