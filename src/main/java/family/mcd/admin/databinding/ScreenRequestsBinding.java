/*
 * Gives typed access to the views of the screen_requests layout, whose root is a
 * SwipeRefreshLayout. It works the same way as the other screen bindings: inflate creates the view
 * tree and then calls bind. bind checks the connection, empty, pendingCount, rows, scroll and
 * title views in that order, and it stops at the first missing one with a NullPointerException
 * that names its id.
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

/**
 * Only bind creates instances, through the private constructor, so every public field is non-null
 * once an instance exists.
 */
public final class ScreenRequestsBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final TextView connection;

  @NonNull
  public final TextView empty;

  @NonNull
  public final TextView pendingCount;

  @NonNull
  public final SwipeRefreshLayout pullRefresh;

  @NonNull
  public final LinearLayout rows;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final TextView title;

  private ScreenRequestsBinding(@NonNull SwipeRefreshLayout rootView, @NonNull TextView connection,
      @NonNull TextView empty, @NonNull TextView pendingCount,
      @NonNull SwipeRefreshLayout pullRefresh, @NonNull LinearLayout rows,
      @NonNull ScrollView scroll, @NonNull TextView title) {
    this.rootView = rootView;
    this.connection = connection;
    this.empty = empty;
    this.pendingCount = pendingCount;
    this.pullRefresh = pullRefresh;
    this.rows = rows;
    this.scroll = scroll;
    this.title = title;
  }

  @NonNull
  @Override
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenRequestsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenRequestsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false gives the root matching layout params, but keeps
    // the return value the new root rather than the parent.
    View root = inflater.inflate(R.layout.screen_requests, parent, false);
    if (attachToParent) {
      // Only valid with a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenRequestsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Set before the lookup so that, after a break, it names the view that was not found.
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

      id = R.id.pendingCount;
      TextView pendingCount = ViewBindings.findChildViewById(rootView, id);
      if (pendingCount == null) {
        break missingId;
      }

      // The root is used directly and not looked up, since findChildViewById searches only below
      // the root; a root of another type fails this cast with ClassCastException.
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

      return new ScreenRequestsBinding((SwipeRefreshLayout) rootView, connection, empty, pendingCount,
          pullRefresh, rows, scroll, title);
    }
    // If both rows and title are missing, the block is left at rows, the first of them checked, so
    // only rows appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
