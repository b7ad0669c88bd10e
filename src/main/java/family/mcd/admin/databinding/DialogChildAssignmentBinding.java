/*
 * Inflates or wraps the dialog_child_assignment layout, whose LinearLayout root must hold a
 * TextView identity and a Spinner member. bind returns a binding only when both are found and
 * otherwise throws NullPointerException naming the missing one.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import family.mcd.admin.R;

public final class DialogChildAssignmentBinding implements ViewBinding {
   private final LinearLayout rootView;
   public final TextView identity;
   public final Spinner member;

   private DialogChildAssignmentBinding(final LinearLayout rootView, final TextView identity, final Spinner member) {
      this.rootView = rootView;
      this.identity = identity;
      this.member = member;
   }

   @Override
   public LinearLayout getRoot() {
      return this.rootView;
   }

   public static DialogChildAssignmentBinding inflate(final LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static DialogChildAssignmentBinding inflate(final LayoutInflater inflater, final ViewGroup parent, final boolean attachToParent) {
      // Attaching is left to addView so the returned root is the layout's own LinearLayout, not
      // the parent. A true flag with a null parent throws.
      View root = inflater.inflate(R.layout.dialog_child_assignment, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public static DialogChildAssignmentBinding bind(final View rootView) {
      // identity is checked before member, so if both are absent the message names identity.
      int id = R.id.identity;
      TextView identity = (TextView)ViewBindings.findChildViewById(rootView, id);
      if (identity != null) {
         id = R.id.member;
         Spinner member = (Spinner)ViewBindings.findChildViewById(rootView, id);
         if (member != null) {
            return new DialogChildAssignmentBinding((LinearLayout)rootView, identity, member);
         }
      }

      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
   }
}
