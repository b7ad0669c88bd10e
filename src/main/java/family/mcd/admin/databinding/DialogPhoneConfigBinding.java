/*
 * Inflates or wraps the dialog_phone_config layout and holds its ScrollView root with nine views:
 * five SwitchMaterials, two EditTexts, a TextView and a LinearLayout. Both inflate overloads end
 * in bind. bind finds each view by ID under the root in alphabetical order of field name, then
 * passes them all to the private constructor. The first view it cannot find stops the chain and is
 * named in a NullPointerException, so a returned binding never has a null view field.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import family.mcd.admin.R;

public final class DialogPhoneConfigBinding implements ViewBinding {
   /**
    * Typed as ScrollView, matching the cast in bind; binding a root of another type fails with
    * ClassCastException.
    */
   private final ScrollView rootView;
   public final LinearLayout apps;
   public final SwitchMaterial browser;
   public final TextView error;
   public final SwitchMaterial guard;
   public final SwitchMaterial limits;
   public final SwitchMaterial monitoring;
   public final EditText pin;
   public final EditText reserve;
   public final SwitchMaterial wifiOnly;

   private DialogPhoneConfigBinding(final ScrollView rootView, final LinearLayout apps, final SwitchMaterial browser, final TextView error, final SwitchMaterial guard, final SwitchMaterial limits, final SwitchMaterial monitoring, final EditText pin, final EditText reserve, final SwitchMaterial wifiOnly) {
      this.rootView = rootView;
      this.apps = apps;
      this.browser = browser;
      this.error = error;
      this.guard = guard;
      this.limits = limits;
      this.monitoring = monitoring;
      this.pin = pin;
      this.reserve = reserve;
      this.wifiOnly = wifiOnly;
   }

   @Override
   public ScrollView getRoot() {
      return this.rootView;
   }

   /**
    * Uses no parent, so the root is neither attached nor given LayoutParams from a container.
    */
   public static DialogPhoneConfigBinding inflate(final LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static DialogPhoneConfigBinding inflate(final LayoutInflater inflater, final ViewGroup parent, final boolean attachToParent) {
      // Passing false keeps the return value as the ScrollView root. When attaching is asked for,
      // addView does it, and parent must then be non-null.
      View root = inflater.inflate(R.layout.dialog_phone_config, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public static DialogPhoneConfigBinding bind(final View rootView) {
      // id tracks the lookup in progress. If apps, browser and error are found but guard is
      // missing, id is R.id.guard when the throw runs.
      int id = R.id.apps;
      LinearLayout apps = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
      if (apps != null) {
         id = R.id.browser;
         SwitchMaterial browser = (SwitchMaterial)ViewBindings.findChildViewById(rootView, id);
         if (browser != null) {
            id = R.id.error;
            TextView error = (TextView)ViewBindings.findChildViewById(rootView, id);
            if (error != null) {
               id = R.id.guard;
               SwitchMaterial guard = (SwitchMaterial)ViewBindings.findChildViewById(rootView, id);
               if (guard != null) {
                  id = R.id.limits;
                  SwitchMaterial limits = (SwitchMaterial)ViewBindings.findChildViewById(rootView, id);
                  if (limits != null) {
                     id = R.id.monitoring;
                     SwitchMaterial monitoring = (SwitchMaterial)ViewBindings.findChildViewById(rootView, id);
                     if (monitoring != null) {
                        id = R.id.pin;
                        EditText pin = (EditText)ViewBindings.findChildViewById(rootView, id);
                        if (pin != null) {
                           id = R.id.reserve;
                           EditText reserve = (EditText)ViewBindings.findChildViewById(rootView, id);
                           if (reserve != null) {
                              id = R.id.wifiOnly;
                              SwitchMaterial wifiOnly = (SwitchMaterial)ViewBindings.findChildViewById(rootView, id);
                              if (wifiOnly != null) {
                                 // The five SwitchMaterial arguments share a type, so only their
                                 // position ties each to its field; swapping two would still
                                 // compile.
                                 return new DialogPhoneConfigBinding((ScrollView)rootView, apps, browser, error, guard, limits, monitoring, pin, reserve, wifiOnly);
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
