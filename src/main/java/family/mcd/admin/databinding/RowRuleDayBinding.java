/*
 * Binds row_rule_day, whose root is a MaterialCardView with ten children found by id. The children
 * are an add button, three LinearLayouts (customSchedule, intervals, limitField), two Material
 * check boxes, an EditText named limit, a Spinner named mode and two text views. inflate builds
 * the tree and calls bind. bind resolves the ids in a fixed order and returns a binding with every
 * field set, or throws on the first id that is absent. The class holds references only; it applies
 * no state to the views.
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
import com.google.android.material.checkbox.MaterialCheckBox;

import family.mcd.admin.R;

public final class RowRuleDayBinding implements ViewBinding {
  /**
   * Private; exposed only through getRoot as the card.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton add;

  @NonNull
  public final LinearLayout customSchedule;

  @NonNull
  public final MaterialCheckBox inheritLimit;

  @NonNull
  public final MaterialCheckBox inheritSchedule;

  /**
   * Typed as LinearLayout, so callers can add or remove child views in it at run time.
   */
  @NonNull
  public final LinearLayout intervals;

  @NonNull
  public final EditText limit;

  @NonNull
  public final LinearLayout limitField;

  @NonNull
  public final Spinner mode;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView summary;

  private RowRuleDayBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton add,
      @NonNull LinearLayout customSchedule, @NonNull MaterialCheckBox inheritLimit,
      @NonNull MaterialCheckBox inheritSchedule, @NonNull LinearLayout intervals,
      @NonNull EditText limit, @NonNull LinearLayout limitField, @NonNull Spinner mode,
      @NonNull TextView name, @NonNull TextView summary) {
    this.rootView = rootView;
    this.add = add;
    this.customSchedule = customSchedule;
    this.inheritLimit = inheritLimit;
    this.inheritSchedule = inheritSchedule;
    this.intervals = intervals;
    this.limit = limit;
    this.limitField = limitField;
    this.mode = mode;
    this.name = name;
    this.summary = summary;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowRuleDayBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching; the caller must add getRoot() to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowRuleDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root gets its layout params; the adding happens below.
    View root = inflater.inflate(R.layout.row_rule_day, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowRuleDayBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the missing view.
    int id;
    // id is updated before each lookup, so after a break it still holds the failing id. The order
    // is add, customSchedule, inheritLimit, inheritSchedule, intervals, limit, limitField, mode,
    // name, summary.
    missingId: {
      id = R.id.add;
      MaterialButton add = ViewBindings.findChildViewById(rootView, id);
      if (add == null) {
        break missingId;
      }

      id = R.id.customSchedule;
      LinearLayout customSchedule = ViewBindings.findChildViewById(rootView, id);
      if (customSchedule == null) {
        break missingId;
      }

      id = R.id.inheritLimit;
      // Both check box lookups assign to MaterialCheckBox. A view with this id of another type
      // causes a ClassCastException, not the missing-view error.
      MaterialCheckBox inheritLimit = ViewBindings.findChildViewById(rootView, id);
      if (inheritLimit == null) {
        break missingId;
      }

      id = R.id.inheritSchedule;
      MaterialCheckBox inheritSchedule = ViewBindings.findChildViewById(rootView, id);
      if (inheritSchedule == null) {
        break missingId;
      }

      id = R.id.intervals;
      LinearLayout intervals = ViewBindings.findChildViewById(rootView, id);
      if (intervals == null) {
        break missingId;
      }

      id = R.id.limit;
      EditText limit = ViewBindings.findChildViewById(rootView, id);
      if (limit == null) {
        break missingId;
      }

      id = R.id.limitField;
      LinearLayout limitField = ViewBindings.findChildViewById(rootView, id);
      if (limitField == null) {
        break missingId;
      }

      id = R.id.mode;
      // mode must be a Spinner for the same reason.
      Spinner mode = ViewBindings.findChildViewById(rootView, id);
      if (mode == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      // Casting the root to MaterialCardView fails with ClassCastException if the layout root is
      // of another type.
      return new RowRuleDayBinding((MaterialCardView) rootView, add, customSchedule, inheritLimit,
          inheritSchedule, intervals, limit, limitField, mode, name, summary);
    }
    // The resource name of the first missing view goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
