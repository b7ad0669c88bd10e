/*
 * Inflates the activity_main layout, or wraps one already inflated, and holds typed references to
 * its FrameLayout root and nine child views: three MaterialButtons, a LinearLayout, three
 * FrameLayouts, a BottomNavigationView and a TextView. Both inflate overloads end in bind, and
 * bind is the only caller of the private constructor, so each view field of a built binding is
 * non-null. bind looks the views up one at a time under the root and throws NullPointerException
 * naming the first one it cannot find.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;

import family.mcd.admin.R;

public final class ActivityMainBinding implements ViewBinding {
   /**
    * Kept private and reached through getRoot; bind casts the view it is given to FrameLayout, so
    * a root of any other type fails with ClassCastException.
    */
   private final FrameLayout rootView;
   public final MaterialButton allowNetwork;
   public final LinearLayout appContent;
   public final FrameLayout content;
   public final MaterialButton entityBack;
   public final BottomNavigationView navigation;
   public final FrameLayout qrContainer;
   public final FrameLayout qrOverlay;
   public final TextView status;
   public final MaterialButton updateAvailable;

   private ActivityMainBinding(final FrameLayout rootView, final MaterialButton allowNetwork, final LinearLayout appContent, final FrameLayout content, final MaterialButton entityBack, final BottomNavigationView navigation, final FrameLayout qrContainer, final FrameLayout qrOverlay, final TextView status, final MaterialButton updateAvailable) {
      this.rootView = rootView;
      this.allowNetwork = allowNetwork;
      this.appContent = appContent;
      this.content = content;
      this.entityBack = entityBack;
      this.navigation = navigation;
      this.qrContainer = qrContainer;
      this.qrOverlay = qrOverlay;
      this.status = status;
      this.updateAvailable = updateAvailable;
   }

   @Override
   public FrameLayout getRoot() {
      return this.rootView;
   }

   /**
    * With a null parent, LayoutInflater makes no LayoutParams for the root from a container, so
    * the root's layout_ attributes have no effect until it is added somewhere.
    */
   public static ActivityMainBinding inflate(final LayoutInflater inflater) {
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static ActivityMainBinding inflate(final LayoutInflater inflater, final ViewGroup parent, final boolean attachToParent) {
      // Passes false even when attaching, because inflating with true would return the parent
      // rather than the layout root. The parent is still given so the root gets LayoutParams
      // suited to it. With attachToParent true, parent must be non-null or addView throws.
      View root = inflater.inflate(R.layout.activity_main, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public static ActivityMainBinding bind(final View rootView) {
      // id always holds the ID last looked up, and lookups run in alphabetical order of field
      // name. If allowNetwork and appContent are found but content is not, id is R.id.content when
      // the throw is reached.
      int id = R.id.allowNetwork;
      MaterialButton allowNetwork = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
      if (allowNetwork != null) {
         id = R.id.appContent;
         LinearLayout appContent = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
         if (appContent != null) {
            id = R.id.content;
            FrameLayout content = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
            if (content != null) {
               id = R.id.entityBack;
               MaterialButton entityBack = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
               if (entityBack != null) {
                  id = R.id.navigation;
                  BottomNavigationView navigation = (BottomNavigationView)ViewBindings.findChildViewById(rootView, id);
                  if (navigation != null) {
                     id = R.id.qrContainer;
                     FrameLayout qrContainer = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
                     if (qrContainer != null) {
                        id = R.id.qrOverlay;
                        FrameLayout qrOverlay = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
                        if (qrOverlay != null) {
                           id = R.id.status;
                           TextView status = (TextView)ViewBindings.findChildViewById(rootView, id);
                           if (status != null) {
                              id = R.id.updateAvailable;
                              MaterialButton updateAvailable = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
                              if (updateAvailable != null) {
                                 return new ActivityMainBinding((FrameLayout)rootView, allowNetwork, appContent, content, entityBack, navigation, qrContainer, qrOverlay, status, updateAvailable);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // getResourceName turns the int ID into its package:type/entry name, so the message shows
      // the view's name, not a raw number.
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
   }
}
