/*
 * Inflates or wraps the dialog_duration layout and holds its LinearLayout root with nine views:
 * two MaterialButtons, an EditText, a Spinner, three TextViews, a nested LinearLayout and a
 * ScrollView. Each inflate overload goes through bind. bind checks the views in alphabetical order
 * of their fields and builds the binding only when all nine are present. A missing view ends the
 * search there and raises NullPointerException with that view's resource name.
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

public final class DialogDurationBinding implements ViewBinding {
   /**
    * Typed as LinearLayout because bind casts the view it is given; a root of another type throws
    * ClassCastException.
    */
   private final LinearLayout rootView;
   public final LinearLayout actions;
   public final MaterialButton cancel;
   public final EditText custom;
   public final Spinner duration;
   public final TextView feedback;
   public final TextView help;
   public final TextView memberName;
   public final ScrollView scroll;
   public final MaterialButton submit;

   private DialogDurationBinding(final LinearLayout rootView, final LinearLayout actions, final MaterialButton cancel, final EditText custom, final Spinner duration, final TextView feedback, final TextView help, final TextView memberName, final ScrollView scroll, final MaterialButton submit) {
      this.rootView = rootView;
      this.actions = actions;
      this.cancel = cancel;
      this.custom = custom;
      this.duration = duration;
      this.feedback = feedback;
      this.help = help;
      this.memberName = memberName;
      this.scroll = scroll;
      this.submit = submit;
   }

   @Override
   public LinearLayout getRoot() {
      return this.rootView;
   }

   /**
    * Null parent and no attach, so the root comes back detached, with no LayoutParams made from a
    * container.
    */
   public static DialogDurationBinding inflate(final LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static DialogDurationBinding inflate(final LayoutInflater inflater, final ViewGroup parent, final boolean attachToParent) {
      // The false keeps inflate returning the layout root. Attaching happens afterwards through
      // addView, which needs a non-null parent.
      View root = inflater.inflate(R.layout.dialog_duration, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public static DialogDurationBinding bind(final View rootView) {
      // id is reassigned before each lookup so the throw reports exactly the view that failed. For
      // example, if actions and cancel are found but custom is not, the message names custom.
      int id = R.id.actions;
      LinearLayout actions = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
      if (actions != null) {
         id = R.id.cancel;
         MaterialButton cancel = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
         if (cancel != null) {
            id = R.id.custom;
            EditText custom = (EditText)ViewBindings.findChildViewById(rootView, id);
            if (custom != null) {
               id = R.id.duration;
               Spinner duration = (Spinner)ViewBindings.findChildViewById(rootView, id);
               if (duration != null) {
                  id = R.id.feedback;
                  TextView feedback = (TextView)ViewBindings.findChildViewById(rootView, id);
                  if (feedback != null) {
                     id = R.id.help;
                     TextView help = (TextView)ViewBindings.findChildViewById(rootView, id);
                     if (help != null) {
                        id = R.id.memberName;
                        TextView memberName = (TextView)ViewBindings.findChildViewById(rootView, id);
                        if (memberName != null) {
                           id = R.id.scroll;
                           ScrollView scroll = (ScrollView)ViewBindings.findChildViewById(rootView, id);
                           if (scroll != null) {
                              id = R.id.submit;
                              MaterialButton submit = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
                              if (submit != null) {
                                 // Reached only after all nine checks pass. A view found under the
                                 // right ID but of another class fails its cast with
                                 // ClassCastException, not the NullPointerException below.
                                 return new DialogDurationBinding((LinearLayout)rootView, actions, cancel, custom, duration, feedback, help, memberName, scroll, submit);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
   }
}
