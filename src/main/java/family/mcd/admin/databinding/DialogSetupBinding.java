/*
 * Inflates or wraps the dialog_setup layout and holds its ScrollView root with four views: an
 * EditText code, a MaterialButton connect and TextViews feedback and help. Both inflate overloads
 * end in bind. bind looks up the four views in that order and builds the binding only when all are
 * found. Otherwise it throws NullPointerException naming the first missing one.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import family.mcd.admin.R;

public final class DialogSetupBinding implements ViewBinding {
   /**
    * Typed as ScrollView because bind casts the given view to it; another root type throws
    * ClassCastException.
    */
   private final ScrollView rootView;
   public final EditText code;
   public final MaterialButton connect;
   public final TextView feedback;
   public final TextView help;

   private DialogSetupBinding(final ScrollView rootView, final EditText code, final MaterialButton connect, final TextView feedback, final TextView help) {
      this.rootView = rootView;
      this.code = code;
      this.connect = connect;
      this.feedback = feedback;
      this.help = help;
   }

   @Override
   public ScrollView getRoot() {
      return this.rootView;
   }

   public static DialogSetupBinding inflate(final LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static DialogSetupBinding inflate(final LayoutInflater inflater, final ViewGroup parent, final boolean attachToParent) {
      // Kept unattached here so the ScrollView root is returned. addView attaches it afterwards
      // and needs a non-null parent.
      View root = inflater.inflate(R.layout.dialog_setup, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public static DialogSetupBinding bind(final View rootView) {
      // id always holds the ID being checked. If code and connect are found but feedback is not,
      // the message names feedback.
      int id = R.id.code;
      EditText code = (EditText)ViewBindings.findChildViewById(rootView, id);
      if (code != null) {
         id = R.id.connect;
         MaterialButton connect = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
         if (connect != null) {
            id = R.id.feedback;
            TextView feedback = (TextView)ViewBindings.findChildViewById(rootView, id);
            if (feedback != null) {
               id = R.id.help;
               TextView help = (TextView)ViewBindings.findChildViewById(rootView, id);
               if (help != null) {
                  return new DialogSetupBinding((ScrollView)rootView, code, connect, feedback, help);
               }
            }
         }
      }

      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
   }
}
