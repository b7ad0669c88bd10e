/*
 * Binds the screen_scan layout, whose whole view tree is a single DecoratedBarcodeView. bind looks
 * up no children: it checks the root for null and casts it, and then stores the same view as both
 * root and scanner.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import family.mcd.admin.R;

public final class ScreenScanBinding implements ViewBinding {
  @NonNull
  private final DecoratedBarcodeView rootView;

  /**
   * Same object as rootView, because the scanner is the layout root.
   */
  @NonNull
  public final DecoratedBarcodeView scanner;

  private ScreenScanBinding(@NonNull DecoratedBarcodeView rootView,
      @NonNull DecoratedBarcodeView scanner) {
    this.rootView = rootView;
    this.scanner = scanner;
  }

  @NonNull
  @Override
  public DecoratedBarcodeView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.screen_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenScanBinding bind(@NonNull View rootView) {
    // Fails at once, with the parameter name as the message, rather than at the later cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the view passed in is not a DecoratedBarcodeView.
    DecoratedBarcodeView scanner = (DecoratedBarcodeView) rootView;

    return new ScreenScanBinding((DecoratedBarcodeView) rootView, scanner);
  }
}
