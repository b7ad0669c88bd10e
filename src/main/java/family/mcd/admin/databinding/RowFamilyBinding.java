/*
 * Binds the row_family card layout: a progress indicator, text views, two images, a pendingFooter
 * LinearLayout and four metric blocks, each bound with RowFamilyMetricBinding. bind finds each
 * view by id in field order. For idle, phoneReserved, timeLeft and used, it passes the found view
 * to RowFamilyMetricBinding.bind and stores that nested binding instead of the view. The binding
 * is built only when every view, including each metric's label and value, was found; otherwise an
 * exception names the first missing id.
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

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import family.mcd.admin.R;

public final class RowFamilyBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearProgressIndicator allowance;

  @NonNull
  public final TextView avatar;

  /**
   * A nested binding rather than a view: its getRoot() is the view with the idle id, and its label
   * and value are that block's text views.
   */
  @NonNull
  public final RowFamilyMetricBinding idle;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView pending;

  @NonNull
  public final LinearLayout pendingFooter;

  @NonNull
  public final RowFamilyMetricBinding phoneReserved;

  @NonNull
  public final ImageView requestChevron;

  @NonNull
  public final ImageView requestIcon;

  @NonNull
  public final TextView statusBadge;

  @NonNull
  public final RowFamilyMetricBinding timeLeft;

  @NonNull
  public final RowFamilyMetricBinding used;

  private RowFamilyBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearProgressIndicator allowance, @NonNull TextView avatar,
      @NonNull RowFamilyMetricBinding idle, @NonNull TextView name, @NonNull TextView pending,
      @NonNull LinearLayout pendingFooter, @NonNull RowFamilyMetricBinding phoneReserved,
      @NonNull ImageView requestChevron, @NonNull ImageView requestIcon,
      @NonNull TextView statusBadge, @NonNull RowFamilyMetricBinding timeLeft,
      @NonNull RowFamilyMetricBinding used) {
    this.rootView = rootView;
    this.allowance = allowance;
    this.avatar = avatar;
    this.idle = idle;
    this.name = name;
    this.pending = pending;
    this.pendingFooter = pendingFooter;
    this.phoneReserved = phoneReserved;
    this.requestChevron = requestChevron;
    this.requestIcon = requestIcon;
    this.statusBadge = statusBadge;
    this.timeLeft = timeLeft;
    this.used = used;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowFamilyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowFamilyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that root is the card; when attachToParent is true, parent must be
    // non-null for addView.
    View root = inflater.inflate(R.layout.row_family, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowFamilyBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.allowance;
      LinearProgressIndicator allowance = ViewBindings.findChildViewById(rootView, id);
      if (allowance == null) {
        break missingId;
      }

      id = R.id.avatar;
      TextView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.idle;
      // Looked up as a plain View because only its existence is checked here;
      // RowFamilyMetricBinding.bind later casts it to LinearLayout.
      View idle = ViewBindings.findChildViewById(rootView, id);
      if (idle == null) {
        break missingId;
      }
      // A metric block missing its label or value throws from inside RowFamilyMetricBinding.bind,
      // not through missingId, and before the later lookups run. So if idle lacks its value and
      // name is also absent, the message names value, not name.
      RowFamilyMetricBinding idleBinding = RowFamilyMetricBinding.bind(idle);

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.pending;
      TextView pending = ViewBindings.findChildViewById(rootView, id);
      if (pending == null) {
        break missingId;
      }

      id = R.id.pendingFooter;
      LinearLayout pendingFooter = ViewBindings.findChildViewById(rootView, id);
      if (pendingFooter == null) {
        break missingId;
      }

      id = R.id.phoneReserved;
      // Same pattern as idle: found as a View, then bound to its own label and value.
      View phoneReserved = ViewBindings.findChildViewById(rootView, id);
      if (phoneReserved == null) {
        break missingId;
      }
      RowFamilyMetricBinding phoneReservedBinding = RowFamilyMetricBinding.bind(phoneReserved);

      id = R.id.requestChevron;
      ImageView requestChevron = ViewBindings.findChildViewById(rootView, id);
      if (requestChevron == null) {
        break missingId;
      }

      id = R.id.requestIcon;
      ImageView requestIcon = ViewBindings.findChildViewById(rootView, id);
      if (requestIcon == null) {
        break missingId;
      }

      id = R.id.statusBadge;
      TextView statusBadge = ViewBindings.findChildViewById(rootView, id);
      if (statusBadge == null) {
        break missingId;
      }

      id = R.id.timeLeft;
      View timeLeft = ViewBindings.findChildViewById(rootView, id);
      if (timeLeft == null) {
        break missingId;
      }
      RowFamilyMetricBinding timeLeftBinding = RowFamilyMetricBinding.bind(timeLeft);

      id = R.id.used;
      View used = ViewBindings.findChildViewById(rootView, id);
      if (used == null) {
        break missingId;
      }
      // All four nested binds have succeeded by this point, so each stored metric binding has
      // non-null label and value views.
      RowFamilyMetricBinding usedBinding = RowFamilyMetricBinding.bind(used);

      // Nested bindings go in instead of the raw metric views, and the root cast to
      // MaterialCardView happens only after every lookup passed.
      return new RowFamilyBinding((MaterialCardView) rootView, allowance, avatar, idleBinding, name,
          pending, pendingFooter, phoneReservedBinding, requestChevron, requestIcon, statusBadge,
          timeLeftBinding, usedBinding);
    }
    // id holds the top-level id that failed, such as R.id.pendingFooter; errors raised inside the
    // nested binds never reach this line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
