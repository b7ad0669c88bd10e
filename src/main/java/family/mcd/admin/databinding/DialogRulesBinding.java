/*
 * Inflates or wraps the dialog_rules layout and holds its LinearLayout root with fifteen views:
 * three MaterialButtons, two EditTexts, three LinearLayouts, two Spinners, four TextViews and a
 * ScrollView. inflate always hands its result to bind. bind resolves the views one by one in
 * alphabetical order of field name and builds the binding only when every one is present. The
 * first missing view raises NullPointerException carrying its resource name. Each public field of
 * a built binding is therefore non-null, and getRoot gives the LinearLayout that holds them.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import family.mcd.admin.R;

public final class DialogRulesBinding implements ViewBinding {
   /**
    * Private and returned by getRoot; bind casts the given view to LinearLayout, so the layout's
    * root must be one.
    */
   private final LinearLayout rootView;
   public final LinearLayout actions;
   public final MaterialButton cancel;
   public final EditText daily;
   public final MaterialButton defaultAdd;
   public final LinearLayout defaultIntervals;
   public final Spinner defaultMode;
   public final TextView feedback;
   public final TextView help;
   public final TextView memberName;
   public final EditText offlineAllowance;
   public final TextView positionHelp;
   public final MaterialButton save;
   public final ScrollView scroll;
   public final Spinner warningPosition;
   public final LinearLayout weekdays;

   /**
    * Arguments are assigned purely by position. Several types repeat among them (three
    * LinearLayouts, four TextViews, two Spinners, two EditTexts, three MaterialButtons), so
    * swapping two of one type compiles but wires the wrong view to a field.
    */
   private DialogRulesBinding(final LinearLayout rootView, final LinearLayout actions, final MaterialButton cancel, final EditText daily, final MaterialButton defaultAdd, final LinearLayout defaultIntervals, final Spinner defaultMode, final TextView feedback, final TextView help, final TextView memberName, final EditText offlineAllowance, final TextView positionHelp, final MaterialButton save, final ScrollView scroll, final Spinner warningPosition, final LinearLayout weekdays) {
      this.rootView = rootView;
      this.actions = actions;
      this.cancel = cancel;
      this.daily = daily;
      this.defaultAdd = defaultAdd;
      this.defaultIntervals = defaultIntervals;
      this.defaultMode = defaultMode;
      this.feedback = feedback;
      this.help = help;
      this.memberName = memberName;
      this.offlineAllowance = offlineAllowance;
      this.positionHelp = positionHelp;
      this.save = save;
      this.scroll = scroll;
      this.warningPosition = warningPosition;
      this.weekdays = weekdays;
   }

   @Override
   public LinearLayout getRoot() {
      return this.rootView;
   }

   /**
    * A null parent means the root is not attached and gets no LayoutParams from a container.
    */
   public static DialogRulesBinding inflate(final LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static DialogRulesBinding inflate(final LayoutInflater inflater, final ViewGroup parent, final boolean attachToParent) {
      // false makes inflate return the layout root rather than the parent. Attaching is done by
      // addView below, which throws on a null parent.
      View root = inflater.inflate(R.layout.dialog_rules, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public static DialogRulesBinding bind(final View rootView) {
      // id is updated before each of the fifteen lookups, so the throw names the first failure.
      // For example, if the first ten views through offlineAllowance are found but positionHelp is
      // not, id is R.id.positionHelp and later IDs are never checked.
      int id = R.id.actions;
      LinearLayout actions = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
      if (actions != null) {
         id = R.id.cancel;
         MaterialButton cancel = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
         if (cancel != null) {
            id = R.id.daily;
            EditText daily = (EditText)ViewBindings.findChildViewById(rootView, id);
            if (daily != null) {
               id = R.id.defaultAdd;
               MaterialButton defaultAdd = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
               if (defaultAdd != null) {
                  id = R.id.defaultIntervals;
                  LinearLayout defaultIntervals = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
                  if (defaultIntervals != null) {
                     id = R.id.defaultMode;
                     Spinner defaultMode = (Spinner)ViewBindings.findChildViewById(rootView, id);
                     if (defaultMode != null) {
                        id = R.id.feedback;
                        TextView feedback = (TextView)ViewBindings.findChildViewById(rootView, id);
                        if (feedback != null) {
                           id = R.id.help;
                           TextView help = (TextView)ViewBindings.findChildViewById(rootView, id);
                           if (help != null) {
                              id = R.id.memberName;
                              TextView memberName = (TextView)ViewBindings.findChildViewById(rootView, id);
                              if (memberName != null) {
                                 id = R.id.offlineAllowance;
                                 EditText offlineAllowance = (EditText)ViewBindings.findChildViewById(rootView, id);
                                 if (offlineAllowance != null) {
                                    id = R.id.positionHelp;
                                    TextView positionHelp = (TextView)ViewBindings.findChildViewById(rootView, id);
                                    if (positionHelp != null) {
                                       id = R.id.save;
                                       MaterialButton save = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
                                       if (save != null) {
                                          id = R.id.scroll;
                                          ScrollView scroll = (ScrollView)ViewBindings.findChildViewById(rootView, id);
                                          if (scroll != null) {
                                             id = R.id.warningPosition;
                                             Spinner warningPosition = (Spinner)ViewBindings.findChildViewById(rootView, id);
                                             if (warningPosition != null) {
                                                id = R.id.weekdays;
                                                LinearLayout weekdays = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
                                                if (weekdays != null) {
                                                   // Reached only when all fifteen lookups succeed. A
                                                   // view of a different class under one of these IDs
                                                   // throws ClassCastException at its own cast, before
                                                   // this point.
                                                   return new DialogRulesBinding((LinearLayout)rootView, actions, cancel, daily, defaultAdd, defaultIntervals, defaultMode, feedback, help, memberName, offlineAllowance, positionHelp, save, scroll, warningPosition, weekdays);
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // getResourceName gives the package:type/entry form of id, so the message names the view
      // rather than its integer.
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
   }
}
