/*
 * Holds typed references to the views of the row_history_item layout: a LinearLayout root and five
 * children found by id. Both inflate overloads build the view tree and pass its root to bind. bind
 * looks up each child and either returns a binding or throws, naming the first id it could not
 * find. Callers then reach the children through the public final fields and the root through
 * getRoot.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import family.mcd.admin.R;

public final class RowHistoryItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView detail;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView duration;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView name;

  private RowHistoryItemBinding(@NonNull LinearLayout rootView, @NonNull TextView detail,
      @NonNull View divider, @NonNull TextView duration, @NonNull ImageView icon,
      @NonNull TextView name) {
    this.rootView = rootView;
    this.detail = detail;
    this.divider = divider;
    this.duration = duration;
    this.icon = icon;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowHistoryItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller must add getRoot() to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false lets LayoutInflater give the root layout params
    // from parent. Adding the view is left to the explicit addView below. With a null parent the
    // root gets no such params.
    View root = inflater.inflate(R.layout.row_history_item, parent, false);
    if (attachToParent) {
      // This path needs a non-null parent; when attachToParent is true and parent is null, addView
      // throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowHistoryItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // The labelled block lets any failed lookup jump straight to the throw while id still holds
    // that lookup's id. Lookups run in the fixed order detail, divider, duration, icon, name, so
    // only the first missing view is reported.
    missingId: {
      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; a root of any other type throws
      // ClassCastException here.
      return new RowHistoryItemBinding((LinearLayout) rootView, detail, divider, duration, icon,
          name);
    }
    // getResourceName turns the int id into a name of the form package:type/entry, which is more
    // readable in the message than the bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
