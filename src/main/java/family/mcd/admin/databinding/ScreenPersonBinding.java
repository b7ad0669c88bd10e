/*
 * Gives typed access to the views of the screen_person layout, so callers don't have to look each
 * one up. A caller either inflates the layout through one of the two inflate methods, which both
 * end in bind, or passes an already inflated view straight to bind. bind looks up each required
 * view under the root in a fixed order and wraps the idle, timeLeft and used rows in their own
 * RowFamilyMetricBinding. It then passes everything to the private constructor. The first view
 * that cannot be found stops the lookups and throws a NullPointerException naming that view's id,
 * so a built binding never holds a missing view.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import family.mcd.admin.R;

/**
 * Holds only references: it owns no listeners or data, and its fields stay valid for as long as
 * the inflated root view is in use.
 */
public final class ScreenPersonBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final LinearLayout actions;

  @NonNull
  public final TextView activityTitle;

  @NonNull
  public final LinearProgressIndicator allowance;

  @NonNull
  public final TextView avatar;

  @NonNull
  public final Spinner computer;

  @NonNull
  public final LinearLayout computerField;

  @NonNull
  public final TextView connection;

  @NonNull
  public final MaterialButton extra;

  @NonNull
  public final LinearLayout filters;

  @NonNull
  public final RowFamilyMetricBinding idle;

  @NonNull
  public final MaterialButton loadOlder;

  @NonNull
  public final MaterialButtonToggleGroup mode;

  @NonNull
  public final TextView name;

  @NonNull
  public final MaterialButton pause;

  @NonNull
  public final SwipeRefreshLayout pullRefresh;

  @NonNull
  public final Spinner range;

  @NonNull
  public final LinearLayout rangeField;

  @NonNull
  public final LinearLayout rows;

  @NonNull
  public final MaterialButton rules;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final TextView statusBadge;

  @NonNull
  public final MaterialButton summaryView;

  @NonNull
  public final RowFamilyMetricBinding timeLeft;

  @NonNull
  public final TextView timelineNotice;

  @NonNull
  public final MaterialButton timelineView;

  @NonNull
  public final TextView totals;

  @NonNull
  public final MaterialCardView totalsCard;

  @NonNull
  public final RowFamilyMetricBinding used;

  /**
   * Private, so bind is the only way to build an instance, and every argument it receives has
   * already been checked for null there.
   */
  private ScreenPersonBinding(@NonNull SwipeRefreshLayout rootView, @NonNull LinearLayout actions,
      @NonNull TextView activityTitle, @NonNull LinearProgressIndicator allowance,
      @NonNull TextView avatar, @NonNull Spinner computer, @NonNull LinearLayout computerField,
      @NonNull TextView connection, @NonNull MaterialButton extra, @NonNull LinearLayout filters,
      @NonNull RowFamilyMetricBinding idle, @NonNull MaterialButton loadOlder,
      @NonNull MaterialButtonToggleGroup mode, @NonNull TextView name,
      @NonNull MaterialButton pause, @NonNull SwipeRefreshLayout pullRefresh,
      @NonNull Spinner range, @NonNull LinearLayout rangeField, @NonNull LinearLayout rows,
      @NonNull MaterialButton rules, @NonNull ScrollView scroll, @NonNull TextView statusBadge,
      @NonNull MaterialButton summaryView, @NonNull RowFamilyMetricBinding timeLeft,
      @NonNull TextView timelineNotice, @NonNull MaterialButton timelineView,
      @NonNull TextView totals, @NonNull MaterialCardView totalsCard,
      @NonNull RowFamilyMetricBinding used) {
    this.rootView = rootView;
    this.actions = actions;
    this.activityTitle = activityTitle;
    this.allowance = allowance;
    this.avatar = avatar;
    this.computer = computer;
    this.computerField = computerField;
    this.connection = connection;
    this.extra = extra;
    this.filters = filters;
    this.idle = idle;
    this.loadOlder = loadOlder;
    this.mode = mode;
    this.name = name;
    this.pause = pause;
    this.pullRefresh = pullRefresh;
    this.range = range;
    this.rangeField = rangeField;
    this.rows = rows;
    this.rules = rules;
    this.scroll = scroll;
    this.statusBadge = statusBadge;
    this.summaryView = summaryView;
    this.timeLeft = timeLeft;
    this.timelineNotice = timelineNotice;
    this.timelineView = timelineView;
    this.totals = totals;
    this.totalsCard = totalsCard;
    this.used = used;
  }

  @NonNull
  @Override
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenPersonBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot build layout params for the root, so layout attributes
    // set on the root are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenPersonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root gets layout params that match it, while false keeps the
    // inflater from attaching it; with true the inflater would return the parent instead of the
    // new root, and bind would look in the wrong view.
    View root = inflater.inflate(R.layout.screen_person, parent, false);
    if (attachToParent) {
      // Attaching needs a non-null parent; with a null parent this call cannot succeed.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenPersonBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The id is stored before each lookup, so a break leaves the block with exactly the id that
      // failed.
      id = R.id.actions;
      // Searches the root's descendants for this id and returns null if none matches.
      LinearLayout actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
        break missingId;
      }

      id = R.id.activityTitle;
      TextView activityTitle = ViewBindings.findChildViewById(rootView, id);
      if (activityTitle == null) {
        break missingId;
      }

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

      id = R.id.computer;
      Spinner computer = ViewBindings.findChildViewById(rootView, id);
      if (computer == null) {
        break missingId;
      }

      id = R.id.computerField;
      LinearLayout computerField = ViewBindings.findChildViewById(rootView, id);
      if (computerField == null) {
        break missingId;
      }

      id = R.id.connection;
      TextView connection = ViewBindings.findChildViewById(rootView, id);
      if (connection == null) {
        break missingId;
      }

      id = R.id.extra;
      MaterialButton extra = ViewBindings.findChildViewById(rootView, id);
      if (extra == null) {
        break missingId;
      }

      id = R.id.filters;
      LinearLayout filters = ViewBindings.findChildViewById(rootView, id);
      if (filters == null) {
        break missingId;
      }

      id = R.id.idle;
      // Found as a plain View and checked for null before it is wrapped, so a missing row is
      // reported by its own id rather than failing inside RowFamilyMetricBinding.bind.
      View idle = ViewBindings.findChildViewById(rootView, id);
      if (idle == null) {
        break missingId;
      }
      RowFamilyMetricBinding binding_idle = RowFamilyMetricBinding.bind(idle);

      id = R.id.loadOlder;
      MaterialButton loadOlder = ViewBindings.findChildViewById(rootView, id);
      if (loadOlder == null) {
        break missingId;
      }

      id = R.id.mode;
      MaterialButtonToggleGroup mode = ViewBindings.findChildViewById(rootView, id);
      if (mode == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.pause;
      MaterialButton pause = ViewBindings.findChildViewById(rootView, id);
      if (pause == null) {
        break missingId;
      }

      // A cast, not a lookup; it throws ClassCastException if the layout root is not a
      // SwipeRefreshLayout, and in that case the lookups that follow never run.
      SwipeRefreshLayout pullRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.range;
      Spinner range = ViewBindings.findChildViewById(rootView, id);
      if (range == null) {
        break missingId;
      }

      id = R.id.rangeField;
      LinearLayout rangeField = ViewBindings.findChildViewById(rootView, id);
      if (rangeField == null) {
        break missingId;
      }

      id = R.id.rows;
      LinearLayout rows = ViewBindings.findChildViewById(rootView, id);
      if (rows == null) {
        break missingId;
      }

      id = R.id.rules;
      MaterialButton rules = ViewBindings.findChildViewById(rootView, id);
      if (rules == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.statusBadge;
      TextView statusBadge = ViewBindings.findChildViewById(rootView, id);
      if (statusBadge == null) {
        break missingId;
      }

      id = R.id.summaryView;
      MaterialButton summaryView = ViewBindings.findChildViewById(rootView, id);
      if (summaryView == null) {
        break missingId;
      }

      id = R.id.timeLeft;
      // Handled like idle: it is checked for null first and only then wrapped in its own binding.
      View timeLeft = ViewBindings.findChildViewById(rootView, id);
      if (timeLeft == null) {
        break missingId;
      }
      RowFamilyMetricBinding binding_timeLeft = RowFamilyMetricBinding.bind(timeLeft);

      id = R.id.timelineNotice;
      TextView timelineNotice = ViewBindings.findChildViewById(rootView, id);
      if (timelineNotice == null) {
        break missingId;
      }

      id = R.id.timelineView;
      MaterialButton timelineView = ViewBindings.findChildViewById(rootView, id);
      if (timelineView == null) {
        break missingId;
      }

      id = R.id.totals;
      TextView totals = ViewBindings.findChildViewById(rootView, id);
      if (totals == null) {
        break missingId;
      }

      id = R.id.totalsCard;
      MaterialCardView totalsCard = ViewBindings.findChildViewById(rootView, id);
      if (totalsCard == null) {
        break missingId;
      }

      id = R.id.used;
      View used = ViewBindings.findChildViewById(rootView, id);
      if (used == null) {
        break missingId;
      }
      RowFamilyMetricBinding binding_used = RowFamilyMetricBinding.bind(used);

      // Reached only after every lookup has succeeded; the root is cast again here, so rootView
      // and pullRefresh hold the same instance.
      return new ScreenPersonBinding((SwipeRefreshLayout) rootView, actions, activityTitle,
          allowance, avatar, computer, computerField, connection, extra, filters, binding_idle,
          loadOlder, mode, name, pause, pullRefresh, range, rangeField, rows, rules, scroll,
          statusBadge, summaryView, binding_timeLeft, timelineNotice, timelineView, totals, totalsCard,
          binding_used);
    }
    // The checks run in field order, so only the first gap is reported: if both rules and scroll
    // are missing, the block is left at rules and the message names rules. getResourceName turns
    // the number into the id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
