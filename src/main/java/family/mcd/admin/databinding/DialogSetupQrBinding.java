/*
 * Inflates or wraps the dialog_setup_qr layout and holds its LinearLayout root with six views: two
 * MaterialButtons, three TextViews and an ImageView. Each inflate overload ends in bind. bind
 * looks up the views in alphabetical order of field name and calls the private constructor only
 * when all six are found. The first missing one stops the chain and is named in a
 * NullPointerException.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import family.mcd.admin.R;

public final class DialogSetupQrBinding implements ViewBinding {
   /**
    * Private and returned by getRoot; bind casts the given view to LinearLayout, so another root
    * type fails with ClassCastException.
    */
   private final LinearLayout rootView;
   public final MaterialButton closeQr;
   public final MaterialButton copyChildCode;
   public final TextView downloadLink;
   public final TextView help;
   public final ImageView qr;
   public final TextView title;

   private DialogSetupQrBinding(final LinearLayout rootView, final MaterialButton closeQr, final MaterialButton copyChildCode, final TextView downloadLink, final TextView help, final ImageView qr, final TextView title) {
      this.rootView = rootView;
      this.closeQr = closeQr;
      this.copyChildCode = copyChildCode;
      this.downloadLink = downloadLink;
      this.help = help;
      this.qr = qr;
      this.title = title;
   }

   @Override
   public LinearLayout getRoot() {
      return this.rootView;
   }

   /**
    * With no parent the root is returned detached and without LayoutParams from a container.
    */
   public static DialogSetupQrBinding inflate(final LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static DialogSetupQrBinding inflate(final LayoutInflater inflater, final ViewGroup parent, final boolean attachToParent) {
      // false keeps the inflated LinearLayout as the return value. Attaching is done by addView,
      // which requires parent to be non-null.
      View root = inflater.inflate(R.layout.dialog_setup_qr, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public static DialogSetupQrBinding bind(final View rootView) {
      // id follows each lookup, so the throw names the first view not found. If closeQr,
      // copyChildCode and downloadLink are found but help is missing, id is R.id.help and qr and
      // title are never looked up.
      int id = R.id.closeQr;
      MaterialButton closeQr = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
      if (closeQr != null) {
         id = R.id.copyChildCode;
         MaterialButton copyChildCode = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
         if (copyChildCode != null) {
            id = R.id.downloadLink;
            TextView downloadLink = (TextView)ViewBindings.findChildViewById(rootView, id);
            if (downloadLink != null) {
               id = R.id.help;
               TextView help = (TextView)ViewBindings.findChildViewById(rootView, id);
               if (help != null) {
                  id = R.id.qr;
                  ImageView qr = (ImageView)ViewBindings.findChildViewById(rootView, id);
                  if (qr != null) {
                     id = R.id.title;
                     TextView title = (TextView)ViewBindings.findChildViewById(rootView, id);
                     if (title != null) {
                        // The three TextView arguments are matched to fields only by position, so
                        // their order must follow the constructor's parameters.
                        return new DialogSetupQrBinding((LinearLayout)rootView, closeQr, copyChildCode, downloadLink, help, qr, title);
                     }
                  }
               }
            }
         }
      }

      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
   }
}
