/*
 * Gives typed access to the views of the device screen layout, whose root is a pull-to-refresh
 * container. Callers get an instance from inflate, which builds the layout and hands its root to
 * bind, or they call bind directly on a tree that already exists. bind looks up twelve required
 * children by id and returns an instance only when all are found; otherwise it throws, naming the
 * first missing id. Every field is final and set once by the private constructor, so a binding
 * stays tied to the one view tree it was made from.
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

import com.google.android.material.button.MaterialButton;

import family.mcd.admin.R;

public final class ScreenDeviceBinding implements ViewBinding {
  /**
   * Same object as pullRefresh. It is kept private and returned through getRoot, the one method
   * ViewBinding requires.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final TextView access;

  @NonNull
  public final MaterialButton back;

  @NonNull
  public final TextView idle;

  @NonNull
  public final TextView kind;

  @NonNull
  public final LinearLayout members;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView notice;

  /**
   * Not looked up by id: bind fills it by casting the root, so it is the root view under a public
   * name.
   */
  @NonNull
  public final SwipeRefreshLayout pullRefresh;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView sync;

  @NonNull
  public final MaterialButton usage;

  @NonNull
  public final TextView version;

  /**
   * Private so that instances come only from bind, which has already rejected every null lookup.
   */
  private ScreenDeviceBinding(@NonNull SwipeRefreshLayout rootView, @NonNull TextView access,
      @NonNull MaterialButton back, @NonNull TextView idle, @NonNull TextView kind,
      @NonNull LinearLayout members, @NonNull TextView name, @NonNull TextView notice,
      @NonNull SwipeRefreshLayout pullRefresh, @NonNull ScrollView scroll, @NonNull TextView status,
      @NonNull TextView sync, @NonNull MaterialButton usage, @NonNull TextView version) {
    this.rootView = rootView;
    this.access = access;
    this.back = back;
    this.idle = idle;
    this.kind = kind;
    this.members = members;
    this.name = name;
    this.notice = notice;
    this.pullRefresh = pullRefresh;
    this.scroll = scroll;
    this.status = status;
    this.sync = sync;
    this.usage = usage;
    this.version = version;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout's own root rather than the parent, and
    // bind needs that root. A non-null parent still supplies layout params, and attaching by hand
    // below keeps the root as the value passed on.
    View root = inflater.inflate(R.layout.screen_device, parent, false);
    // A true flag with a null parent calls addView on null and throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenDeviceBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in alphabetical id order and stop at the first absent view. If status and sync
    // are both missing, bind reports status and never checks sync.
    missingId: {
      id = R.id.access;
      // findChildViewById is generic, so a view with this id but of another class fails with
      // ClassCastException at this assignment instead of yielding null.
      TextView access = ViewBindings.findChildViewById(rootView, id);
      if (access == null) {
        break missingId;
      }

      id = R.id.back;
      MaterialButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.idle;
      TextView idle = ViewBindings.findChildViewById(rootView, id);
      if (idle == null) {
        break missingId;
      }

      id = R.id.kind;
      TextView kind = ViewBindings.findChildViewById(rootView, id);
      if (kind == null) {
        break missingId;
      }

      id = R.id.members;
      LinearLayout members = ViewBindings.findChildViewById(rootView, id);
      if (members == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.notice;
      TextView notice = ViewBindings.findChildViewById(rootView, id);
      if (notice == null) {
        break missingId;
      }

      // The root is taken by cast, not by search, so a root that is not a SwipeRefreshLayout
      // throws ClassCastException.
      SwipeRefreshLayout pullRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.sync;
      TextView sync = ViewBindings.findChildViewById(rootView, id);
      if (sync == null) {
        break missingId;
      }

      id = R.id.usage;
      MaterialButton usage = ViewBindings.findChildViewById(rootView, id);
      if (usage == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      return new ScreenDeviceBinding((SwipeRefreshLayout) rootView, access, back, idle, kind,
          members, name, notice, pullRefresh, scroll, status, sync, usage, version);
    }
    // Reached only through a break, so id is the missing child. getResourceName turns it into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
