/*
 * Binds row_request, whose root is a MaterialCardView with ten children found by id: five text
 * views, two Material buttons, an EditText, a Spinner and a LinearLayout named actions. inflate
 * builds the tree and passes it to bind. bind looks the ids up in a fixed order and stores each
 * result in a public final field. The first id that is missing stops the search and is reported in
 * a NullPointerException. The binding only holds references; it sets no text, values or listeners.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import family.mcd.admin.R;

public final class RowRequestBinding implements ViewBinding {
  /**
   * Kept private; callers reach it through getRoot, which returns it typed as the card.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout actions;

  @NonNull
  public final MaterialButton approve;

  @NonNull
  public final TextView avatar;

  @NonNull
  public final TextView computer;

  @NonNull
  public final TextView created;

  @NonNull
  public final EditText custom;

  @NonNull
  public final MaterialButton decline;

  @NonNull
  public final Spinner duration;

  @NonNull
  public final TextView reason;

  @NonNull
  public final TextView title;

  private RowRequestBinding(@NonNull MaterialCardView rootView, @NonNull LinearLayout actions,
      @NonNull MaterialButton approve, @NonNull TextView avatar, @NonNull TextView computer,
      @NonNull TextView created, @NonNull EditText custom, @NonNull MaterialButton decline,
      @NonNull Spinner duration, @NonNull TextView reason, @NonNull TextView title) {
    this.rootView = rootView;
    this.actions = actions;
    this.approve = approve;
    this.avatar = avatar;
    this.computer = computer;
    this.created = created;
    this.custom = custom;
    this.decline = decline;
    this.duration = duration;
    this.reason = reason;
    this.title = title;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowRequestBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without parent layout params; the caller adds getRoot() wherever the
    // card should go.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a non-null parent, the root picks up layout params from it, even though attachToRoot is
    // false here.
    View root = inflater.inflate(R.layout.row_request, parent, false);
    if (attachToParent) {
      // Attaching happens only here, so parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowRequestBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // Each lookup sets id before searching, so a break leaves id naming the failed view. The order
    // is actions, approve, avatar, computer, created, custom, decline, duration, reason, title.
    missingId: {
      id = R.id.actions;
      LinearLayout actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
        break missingId;
      }

      id = R.id.approve;
      MaterialButton approve = ViewBindings.findChildViewById(rootView, id);
      if (approve == null) {
        break missingId;
      }

      id = R.id.avatar;
      TextView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.computer;
      TextView computer = ViewBindings.findChildViewById(rootView, id);
      if (computer == null) {
        break missingId;
      }

      id = R.id.created;
      TextView created = ViewBindings.findChildViewById(rootView, id);
      if (created == null) {
        break missingId;
      }

      id = R.id.custom;
      // Typed lookup: if the id exists but is not an EditText, the assignment throws
      // ClassCastException instead of reporting a missing view.
      EditText custom = ViewBindings.findChildViewById(rootView, id);
      if (custom == null) {
        break missingId;
      }

      id = R.id.decline;
      MaterialButton decline = ViewBindings.findChildViewById(rootView, id);
      if (decline == null) {
        break missingId;
      }

      id = R.id.duration;
      // The same typed lookup applies here; the duration view must be a Spinner.
      Spinner duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.reason;
      TextView reason = ViewBindings.findChildViewById(rootView, id);
      if (reason == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to MaterialCardView; a layout root of another type throws
      // ClassCastException here.
      return new RowRequestBinding((MaterialCardView) rootView, actions, approve, avatar, computer,
          created, custom, decline, duration, reason, title);
    }
    // The resource name makes the message readable; the exception is only built once a lookup has
    // failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
