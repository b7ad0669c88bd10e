/*
 * Gives typed access to the views of the history screen layout: a pull-to-refresh root and
 * thirty-four required children. Among them are a HistoryChartView, Material cards and buttons, a
 * button toggle group and several linear containers. inflate creates the layout and passes its
 * root to bind. bind looks up each child by id in alphabetical order, stops at the first one that
 * is absent and throws with its resource name, or else hands them all to the private constructor.
 * Every field is final and filled once, so a binding describes one view tree for its whole life
 * and a fresh tree needs a fresh binding.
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
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;

import family.mcd.admin.HistoryChartView;
import family.mcd.admin.R;

/**
 * Implementing ViewBinding lets generic code reach the root through getRoot without knowing this
 * class.
 */
public final class ScreenHistoryBinding implements ViewBinding {
  /**
   * Private twin of pullRefresh; both fields hold the same object.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final LinearLayout apps;

  @NonNull
  public final MaterialButton appsMore;

  @NonNull
  public final TextView appsTitle;

  @NonNull
  public final TextView average;

  @NonNull
  public final TextView browserReporting;

  @NonNull
  public final MaterialCardView browserReportingCard;

  @NonNull
  public final TextView charged;

  /**
   * Typed as the app's own HistoryChartView, so the view with this id must be of that class or
   * bind fails with ClassCastException.
   */
  @NonNull
  public final HistoryChartView chart;

  @NonNull
  public final MaterialCardView chartCard;

  @NonNull
  public final TextView chartTitle;

  @NonNull
  public final MaterialButton current;

  @NonNull
  public final MaterialButton dayView;

  @NonNull
  public final MaterialButton device;

  @NonNull
  public final LinearLayout devices;

  @NonNull
  public final MaterialCardView devicesCard;

  @NonNull
  public final LinearLayout filters;

  @NonNull
  public final MaterialButton member;

  @NonNull
  public final LinearLayout members;

  /**
   * Typed as plain View, so any widget carrying this id satisfies bind.
   */
  @NonNull
  public final View metricDivider;

  @NonNull
  public final LinearLayout metrics;

  @NonNull
  public final MaterialButton more;

  @NonNull
  public final MaterialButton next;

  @NonNull
  public final TextView notice;

  /**
   * bind checks this group and the dayView and weekView buttons as separate ids. It does not check
   * how they are nested.
   */
  @NonNull
  public final MaterialButtonToggleGroup periodView;

  @NonNull
  public final MaterialButton previous;

  /**
   * Filled from the root by cast, not by lookup, so it is the same object as rootView.
   */
  @NonNull
  public final SwipeRefreshLayout pullRefresh;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final LinearLayout sites;

  @NonNull
  public final MaterialButton sitesMore;

  @NonNull
  public final TextView sitesTitle;

  @NonNull
  public final TextView status;

  @NonNull
  public final LinearLayout timeline;

  @NonNull
  public final MaterialCardView timelineCard;

  @NonNull
  public final TextView total;

  @NonNull
  public final MaterialButton weekView;

  private ScreenHistoryBinding(@NonNull SwipeRefreshLayout rootView, @NonNull LinearLayout apps,
      @NonNull MaterialButton appsMore, @NonNull TextView appsTitle, @NonNull TextView average,
      @NonNull TextView browserReporting,
      @NonNull MaterialCardView browserReportingCard, @NonNull TextView charged,
      @NonNull HistoryChartView chart, @NonNull MaterialCardView chartCard,
      @NonNull TextView chartTitle, @NonNull MaterialButton current,
      @NonNull MaterialButton dayView, @NonNull MaterialButton device,
      @NonNull LinearLayout devices, @NonNull MaterialCardView devicesCard,
      @NonNull LinearLayout filters, @NonNull MaterialButton member, @NonNull LinearLayout members,
      @NonNull View metricDivider, @NonNull LinearLayout metrics, @NonNull MaterialButton more,
      @NonNull MaterialButton next, @NonNull TextView notice,
      @NonNull MaterialButtonToggleGroup periodView, @NonNull MaterialButton previous,
      @NonNull SwipeRefreshLayout pullRefresh, @NonNull ScrollView scroll,
      @NonNull LinearLayout sites, @NonNull MaterialButton sitesMore,
      @NonNull TextView sitesTitle, @NonNull TextView status, @NonNull LinearLayout timeline,
      @NonNull MaterialCardView timelineCard, @NonNull TextView total,
      @NonNull MaterialButton weekView) {
    // Plain assignments with no checks, because bind has already excluded nulls before this runs.
    this.rootView = rootView;
    this.apps = apps;
    this.appsMore = appsMore;
    this.appsTitle = appsTitle;
    this.average = average;
    this.browserReporting = browserReporting;
    this.browserReportingCard = browserReportingCard;
    this.charged = charged;
    this.chart = chart;
    this.chartCard = chartCard;
    this.chartTitle = chartTitle;
    this.current = current;
    this.dayView = dayView;
    this.device = device;
    this.devices = devices;
    this.devicesCard = devicesCard;
    this.filters = filters;
    this.member = member;
    this.members = members;
    this.metricDivider = metricDivider;
    this.metrics = metrics;
    this.more = more;
    this.next = next;
    this.notice = notice;
    this.periodView = periodView;
    this.previous = previous;
    this.pullRefresh = pullRefresh;
    this.scroll = scroll;
    this.sites = sites;
    this.sitesMore = sitesMore;
    this.sitesTitle = sitesTitle;
    this.status = status;
    this.timeline = timeline;
    this.timelineCard = timelineCard;
    this.total = total;
    this.weekView = weekView;
  }

  /**
   * Returns the swipe-refresh root, the same view that inflate built or that the caller passed to
   * bind.
   */
  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  /**
   * Leaves the root detached and without parent-supplied layout params, since no parent is given.
   */
  @NonNull
  public static ScreenHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout's own root rather than the parent. A
    // non-null parent still supplies layout params, and attaching by hand below keeps the root as
    // the value given to bind.
    View root = inflater.inflate(R.layout.screen_history, parent, false);
    // parent must be non-null when attachToParent is true; otherwise addView is called on null and
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenHistoryBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so after a break it names the child that was not found.
    int id;
    // A labeled block stands in for thirty-four nested ifs: any break skips the return and falls
    // through to the error path after the block.
    missingId: {
      id = R.id.apps;
      // findChildViewById is generic, so a view with this id but of another class fails with
      // ClassCastException at this assignment rather than giving null.
      LinearLayout apps = ViewBindings.findChildViewById(rootView, id);
      if (apps == null) {
        break missingId;
      }

      id = R.id.appsMore;
      MaterialButton appsMore = ViewBindings.findChildViewById(rootView, id);
      if (appsMore == null) {
        break missingId;
      }

      id = R.id.appsTitle;
      TextView appsTitle = ViewBindings.findChildViewById(rootView, id);
      if (appsTitle == null) {
        break missingId;
      }

      id = R.id.average;
      TextView average = ViewBindings.findChildViewById(rootView, id);
      if (average == null) {
        break missingId;
      }

      id = R.id.browserReporting;
      TextView browserReporting = ViewBindings.findChildViewById(rootView, id);
      if (browserReporting == null) {
        break missingId;
      }

      // The text and its card are separate ids, so the layout needs both, and either one missing
      // stops the scan.
      id = R.id.browserReportingCard;
      MaterialCardView browserReportingCard = ViewBindings.findChildViewById(rootView, id);
      if (browserReportingCard == null) {
        break missingId;
      }

      id = R.id.charged;
      TextView charged = ViewBindings.findChildViewById(rootView, id);
      if (charged == null) {
        break missingId;
      }

      id = R.id.chart;
      HistoryChartView chart = ViewBindings.findChildViewById(rootView, id);
      if (chart == null) {
        break missingId;
      }

      id = R.id.chartCard;
      MaterialCardView chartCard = ViewBindings.findChildViewById(rootView, id);
      if (chartCard == null) {
        break missingId;
      }

      id = R.id.chartTitle;
      TextView chartTitle = ViewBindings.findChildViewById(rootView, id);
      if (chartTitle == null) {
        break missingId;
      }

      id = R.id.current;
      MaterialButton current = ViewBindings.findChildViewById(rootView, id);
      if (current == null) {
        break missingId;
      }

      id = R.id.dayView;
      MaterialButton dayView = ViewBindings.findChildViewById(rootView, id);
      if (dayView == null) {
        break missingId;
      }

      id = R.id.device;
      MaterialButton device = ViewBindings.findChildViewById(rootView, id);
      if (device == null) {
        break missingId;
      }

      id = R.id.devices;
      LinearLayout devices = ViewBindings.findChildViewById(rootView, id);
      if (devices == null) {
        break missingId;
      }

      id = R.id.devicesCard;
      MaterialCardView devicesCard = ViewBindings.findChildViewById(rootView, id);
      if (devicesCard == null) {
        break missingId;
      }

      id = R.id.filters;
      LinearLayout filters = ViewBindings.findChildViewById(rootView, id);
      if (filters == null) {
        break missingId;
      }

      id = R.id.member;
      MaterialButton member = ViewBindings.findChildViewById(rootView, id);
      if (member == null) {
        break missingId;
      }

      id = R.id.members;
      LinearLayout members = ViewBindings.findChildViewById(rootView, id);
      if (members == null) {
        break missingId;
      }

      id = R.id.metricDivider;
      View metricDivider = ViewBindings.findChildViewById(rootView, id);
      if (metricDivider == null) {
        break missingId;
      }

      id = R.id.metrics;
      LinearLayout metrics = ViewBindings.findChildViewById(rootView, id);
      if (metrics == null) {
        break missingId;
      }

      id = R.id.more;
      MaterialButton more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.next;
      MaterialButton next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.notice;
      TextView notice = ViewBindings.findChildViewById(rootView, id);
      if (notice == null) {
        break missingId;
      }

      id = R.id.periodView;
      MaterialButtonToggleGroup periodView = ViewBindings.findChildViewById(rootView, id);
      if (periodView == null) {
        break missingId;
      }

      id = R.id.previous;
      MaterialButton previous = ViewBindings.findChildViewById(rootView, id);
      if (previous == null) {
        break missingId;
      }

      // Sits between previous and scroll to keep alphabetical order. It cannot fail by absence,
      // only by a root of another class, which throws ClassCastException.
      SwipeRefreshLayout pullRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.sites;
      LinearLayout sites = ViewBindings.findChildViewById(rootView, id);
      if (sites == null) {
        break missingId;
      }

      id = R.id.sitesMore;
      MaterialButton sitesMore = ViewBindings.findChildViewById(rootView, id);
      if (sitesMore == null) {
        break missingId;
      }

      id = R.id.sitesTitle;
      TextView sitesTitle = ViewBindings.findChildViewById(rootView, id);
      if (sitesTitle == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.timeline;
      LinearLayout timeline = ViewBindings.findChildViewById(rootView, id);
      if (timeline == null) {
        break missingId;
      }

      id = R.id.timelineCard;
      MaterialCardView timelineCard = ViewBindings.findChildViewById(rootView, id);
      if (timelineCard == null) {
        break missingId;
      }

      // Worked case: if a layout lost both devicesCard and total, the scan would already have
      // stopped at devicesCard. total is then never looked up, and the message names devicesCard.
      id = R.id.total;
      TextView total = ViewBindings.findChildViewById(rootView, id);
      if (total == null) {
        break missingId;
      }

      // Last lookup. Passing it means all thirty-four children exist with the expected classes.
      id = R.id.weekView;
      MaterialButton weekView = ViewBindings.findChildViewById(rootView, id);
      if (weekView == null) {
        break missingId;
      }

      // pullRefresh and the first argument are the same object, so getRoot and the pullRefresh
      // field always agree.
      return new ScreenHistoryBinding((SwipeRefreshLayout) rootView, apps, appsMore, appsTitle,
          average, browserReporting, browserReportingCard, charged, chart, chartCard, chartTitle,
          current, dayView, device, devices, devicesCard, filters, member, members, metricDivider,
          metrics, more, next, notice, periodView, previous, pullRefresh, scroll, sites, sitesMore,
          sitesTitle, status, timeline, timelineCard, total, weekView);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so a layout lacking
    // weekView yields a message ending in id/weekView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
