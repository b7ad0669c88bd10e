/*
 * Gives typed access to the family screen layout, made of a pull-to-refresh root and five required
 * children. inflate builds the layout and hands its root to bind. bind finds each child by id and
 * returns an instance when all are present; otherwise it throws with the first missing id.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import family.mcd.admin.R;

public final class ScreenFamilyBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final TextView connection;

  @NonNull
  public final TextView empty;

  /**
   * Same object as the private rootView, because bind fills it by casting the root.
   */
  @NonNull
  public final SwipeRefreshLayout pullRefresh;

  @NonNull
  public final LinearLayout rows;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final TextView title;

  private ScreenFamilyBinding(@NonNull SwipeRefreshLayout rootView, @NonNull TextView connection,
      @NonNull TextView empty, @NonNull SwipeRefreshLayout pullRefresh, @NonNull LinearLayout rows,
      @NonNull ScrollView scroll, @NonNull TextView title) {
    this.rootView = rootView;
    this.connection = connection;
    this.empty = empty;
    this.pullRefresh = pullRefresh;
    this.rows = rows;
    this.scroll = scroll;
    this.title = title;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenFamilyBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is left detached and gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenFamilyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout's root, not the parent, and that root is
    // the view bind must receive.
    View root = inflater.inflate(R.layout.screen_family, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenFamilyBinding bind(@NonNull View rootView) {
    int id;
    // Checks run connection, empty, rows, scroll, title and stop at the first gap, so a layout
    // lacking both rows and title reports rows.
    missingId: {
      id = R.id.connection;
      TextView connection = ViewBindings.findChildViewById(rootView, id);
      if (connection == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      // A root of another class throws ClassCastException here rather than the missing-view error.
      SwipeRefreshLayout pullRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.rows;
      LinearLayout rows = ViewBindings.findChildViewById(rootView, id);
      if (rows == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ScreenFamilyBinding((SwipeRefreshLayout) rootView, connection, empty, pullRefresh,
          rows, scroll, title);
    }
    // id still holds the child that was not found when a break lands here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
