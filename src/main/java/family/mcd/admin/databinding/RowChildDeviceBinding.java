/*
 * Binds the row_child_device card layout to its four text views (name, mode, details, fingerprint)
 * and four MaterialButtons (assign, configure, recovery, revoke). Either inflate overload builds
 * the card and passes it to bind, which resolves the eight views in alphabetical field order. It
 * returns a binding only when every one was found, and otherwise reports the id of the first view
 * not found in a NullPointerException.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import family.mcd.admin.R;

public final class RowChildDeviceBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton assign;

  @NonNull
  public final MaterialButton configure;

  @NonNull
  public final TextView details;

  @NonNull
  public final TextView fingerprint;

  @NonNull
  public final TextView mode;

  @NonNull
  public final TextView name;

  @NonNull
  public final MaterialButton recovery;

  @NonNull
  public final MaterialButton revoke;

  private RowChildDeviceBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton assign, @NonNull MaterialButton configure,
      @NonNull TextView details, @NonNull TextView fingerprint, @NonNull TextView mode,
      @NonNull TextView name, @NonNull MaterialButton recovery, @NonNull MaterialButton revoke) {
    this.rootView = rootView;
    this.assign = assign;
    this.configure = configure;
    this.details = details;
    this.fingerprint = fingerprint;
    this.mode = mode;
    this.name = name;
    this.recovery = recovery;
    this.revoke = revoke;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowChildDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent: the card comes back detached, and layout params from its
    // XML are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowChildDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The card is inflated unattached so that root is the card itself; addView then attaches it
    // when asked, which requires a non-null parent.
    View root = inflater.inflate(R.layout.row_child_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowChildDeviceBinding bind(@NonNull View rootView) {
    int id;
    // Order matters only for the error. With both mode and revoke absent, the break at mode leaves
    // id equal to R.id.mode, so mode is the one named and revoke is never checked.
    missingId: {
      id = R.id.assign;
      // findChildViewById searches the views under rootView by id, and the result is cast to
      // MaterialButton on assignment, so a view of another type with this id throws
      // ClassCastException.
      MaterialButton assign = ViewBindings.findChildViewById(rootView, id);
      if (assign == null) {
        break missingId;
      }

      id = R.id.configure;
      MaterialButton configure = ViewBindings.findChildViewById(rootView, id);
      if (configure == null) {
        break missingId;
      }

      id = R.id.details;
      TextView details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      id = R.id.fingerprint;
      TextView fingerprint = ViewBindings.findChildViewById(rootView, id);
      if (fingerprint == null) {
        break missingId;
      }

      id = R.id.mode;
      TextView mode = ViewBindings.findChildViewById(rootView, id);
      if (mode == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.recovery;
      MaterialButton recovery = ViewBindings.findChildViewById(rootView, id);
      if (recovery == null) {
        break missingId;
      }

      id = R.id.revoke;
      MaterialButton revoke = ViewBindings.findChildViewById(rootView, id);
      if (revoke == null) {
        break missingId;
      }

      return new RowChildDeviceBinding((MaterialCardView) rootView, assign, configure, details,
          fingerprint, mode, name, recovery, revoke);
    }
    // id is the one lookup that failed, and getResourceName gives its package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
