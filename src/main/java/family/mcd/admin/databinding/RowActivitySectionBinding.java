/*
 * Binds the row_activity_section layout, a MaterialCardView, to its title text view and an entries
 * LinearLayout. inflate builds the card and hands it to bind, which looks up entries and then
 * title. The binding is constructed only when both exist, and the first missing one is named in a
 * NullPointerException.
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

import com.google.android.material.card.MaterialCardView;

import family.mcd.admin.R;

public final class RowActivitySectionBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout entries;

  @NonNull
  public final TextView title;

  private RowActivitySectionBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout entries, @NonNull TextView title) {
    this.rootView = rootView;
    this.entries = entries;
    this.title = title;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowActivitySectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowActivitySectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_activity_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowActivitySectionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.entries;
      LinearLayout entries = ViewBindings.findChildViewById(rootView, id);
      if (entries == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Casting to MaterialCardView fails with ClassCastException if bind was given a view of
      // another class.
      return new RowActivitySectionBinding((MaterialCardView) rootView, entries, title);
    }
    // Reached only by a break, when id still holds R.id.entries or R.id.title; getResourceName
    // turns it into a readable name, such as one ending in id/title, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
