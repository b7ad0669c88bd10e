/*
 * Binds row_phone_selection: a LinearLayout root holding an icon image view and a Material check
 * box named selected. inflate creates the tree and calls bind. bind looks up icon, then selected.
 * If either is absent it throws a NullPointerException carrying that view's resource name.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.checkbox.MaterialCheckBox;

import family.mcd.admin.R;

public final class RowPhoneSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final MaterialCheckBox selected;

  private RowPhoneSelectionBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull MaterialCheckBox selected) {
    this.rootView = rootView;
    this.icon = icon;
    this.selected = selected;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowPhoneSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and does not attach, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowPhoneSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent here sets the root's layout params without adding it.
    View root = inflater.inflate(R.layout.row_phone_selection, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowPhoneSelectionBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // A failed lookup breaks out with id still set, so the throw below names the view that was
    // missing.
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.selected;
      // findChildViewById returns the type of the variable it is assigned to. If the id exists but
      // is not a MaterialCheckBox, this assignment throws ClassCastException instead of the
      // missing-view error.
      MaterialCheckBox selected = ViewBindings.findChildViewById(rootView, id);
      if (selected == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws.
      return new RowPhoneSelectionBinding((LinearLayout) rootView, icon, selected);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
