/*
 * Binds row_timeline: a LinearLayout root with six children found by id, namely four text views,
 * an icon image view and a LinearLayout named texts. inflate builds the tree and calls bind. bind
 * resolves the ids in a fixed order and returns a binding with every field set. If an id is
 * absent, it throws a NullPointerException with that view's resource name. The class keeps
 * references only and sets no content on the views.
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

public final class RowTimelineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView context;

  @NonNull
  public final ImageView icon;

  /**
   * A LinearLayout, so callers can change its children or orientation directly.
   */
  @NonNull
  public final LinearLayout texts;

  @NonNull
  public final TextView timelineComputer;

  @NonNull
  public final TextView times;

  @NonNull
  public final TextView title;

  private RowTimelineBinding(@NonNull LinearLayout rootView, @NonNull TextView context,
      @NonNull ImageView icon, @NonNull LinearLayout texts, @NonNull TextView timelineComputer,
      @NonNull TextView times, @NonNull TextView title) {
    this.rootView = rootView;
    this.context = context;
    this.icon = icon;
    this.texts = texts;
    this.timelineComputer = timelineComputer;
    this.times = times;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowTimelineBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching; the root gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent gives the root layout params from it even though nothing is attached yet.
    View root = inflater.inflate(R.layout.row_timeline, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowTimelineBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // id is set before each lookup, so the throw after the block names the first view not found.
    // The order is context, icon, texts, timelineComputer, times, title.
    missingId: {
      id = R.id.context;
      TextView context = ViewBindings.findChildViewById(rootView, id);
      if (context == null) {
        break missingId;
      }

      id = R.id.icon;
      // The lookup is typed to the variable; an id bound to a view of another type throws
      // ClassCastException instead of the missing-view error.
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.texts;
      LinearLayout texts = ViewBindings.findChildViewById(rootView, id);
      if (texts == null) {
        break missingId;
      }

      // This lookup uses the id timelineComputer, not computer, so it stays distinct from any
      // other view with a similar name.
      id = R.id.timelineComputer;
      TextView timelineComputer = ViewBindings.findChildViewById(rootView, id);
      if (timelineComputer == null) {
        break missingId;
      }

      id = R.id.times;
      TextView times = ViewBindings.findChildViewById(rootView, id);
      if (times == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException if the layout root is of
      // another type.
      return new RowTimelineBinding((LinearLayout) rootView, context, icon, texts, timelineComputer,
          times, title);
    }
    // The resource name is looked up only on failure, to give a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
