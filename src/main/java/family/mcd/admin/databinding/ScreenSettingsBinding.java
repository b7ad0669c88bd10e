/*
 * Binds the settings screen layout: it inflates R.layout.screen_settings, looks up each required
 * child view by id, and keeps them in public final fields so screen code can use them without
 * repeated lookups. The inflate overloads only create the view tree and pass its root to bind,
 * which checks the views in a fixed order and throws on the first missing one. A returned instance
 * therefore has every field set. The root must be a SwipeRefreshLayout, and it is held twice, as
 * the private root and as pullRefresh.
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
import com.google.android.material.switchmaterial.SwitchMaterial;

import family.mcd.admin.R;

public final class ScreenSettingsBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind sets it to the same object as pullRefresh.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final MaterialButton advancedTools;

  @NonNull
  public final MaterialButton agentDownloadQr;

  @NonNull
  public final SwitchMaterial automaticUpdates;

  @NonNull
  public final MaterialButton checkUpdate;

  @NonNull
  public final LinearLayout childDevices;

  @NonNull
  public final MaterialButton childSetup;

  @NonNull
  public final TextView connection;

  @NonNull
  public final TextView connectionBadge;

  @NonNull
  public final MaterialButton connectionDiagnostics;

  @NonNull
  public final MaterialButton forget;

  @NonNull
  public final MaterialButton importCode;

  @NonNull
  public final MaterialButton installSource;

  @NonNull
  public final MaterialButton installUpdate;

  @NonNull
  public final TextView installedVersion;

  @NonNull
  public final MaterialButton moveDevice;

  @NonNull
  public final MaterialButton parentDownloadQr;

  @NonNull
  public final MaterialButton permission;

  @NonNull
  public final TextView permissionHelp;

  @NonNull
  public final MaterialButton permissionSettings;

  /**
   * Not found by id: bind casts the root view itself, so this is the same reference that getRoot
   * returns.
   */
  @NonNull
  public final SwipeRefreshLayout pullRefresh;

  @NonNull
  public final MaterialButton scan;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final MaterialButton showQr;

  @NonNull
  public final MaterialButton updateNotifications;

  @NonNull
  public final TextView updateStatus;

  @NonNull
  public final MaterialButton windowsSetup;

  /**
   * Does no null checks of its own; fields are non-null only because bind, the only caller,
   * returns before reaching here if any lookup fails.
   */
  private ScreenSettingsBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull MaterialButton advancedTools, @NonNull MaterialButton agentDownloadQr,
      @NonNull SwitchMaterial automaticUpdates, @NonNull MaterialButton checkUpdate,
      @NonNull LinearLayout childDevices, @NonNull MaterialButton childSetup,
      @NonNull TextView connection, @NonNull TextView connectionBadge,
      @NonNull MaterialButton connectionDiagnostics, @NonNull MaterialButton forget,
      @NonNull MaterialButton importCode, @NonNull MaterialButton installSource,
      @NonNull MaterialButton installUpdate, @NonNull TextView installedVersion,
      @NonNull MaterialButton moveDevice, @NonNull MaterialButton parentDownloadQr,
      @NonNull MaterialButton permission, @NonNull TextView permissionHelp,
      @NonNull MaterialButton permissionSettings, @NonNull SwipeRefreshLayout pullRefresh,
      @NonNull MaterialButton scan, @NonNull ScrollView scroll, @NonNull MaterialButton showQr,
      @NonNull MaterialButton updateNotifications, @NonNull TextView updateStatus,
      @NonNull MaterialButton windowsSetup) {
    this.rootView = rootView;
    this.advancedTools = advancedTools;
    this.agentDownloadQr = agentDownloadQr;
    this.automaticUpdates = automaticUpdates;
    this.checkUpdate = checkUpdate;
    this.childDevices = childDevices;
    this.childSetup = childSetup;
    this.connection = connection;
    this.connectionBadge = connectionBadge;
    this.connectionDiagnostics = connectionDiagnostics;
    this.forget = forget;
    this.importCode = importCode;
    this.installSource = installSource;
    this.installUpdate = installUpdate;
    this.installedVersion = installedVersion;
    this.moveDevice = moveDevice;
    this.parentDownloadQr = parentDownloadQr;
    this.permission = permission;
    this.permissionHelp = permissionHelp;
    this.permissionSettings = permissionSettings;
    this.pullRefresh = pullRefresh;
    this.scan = scan;
    this.scroll = scroll;
    this.showQr = showQr;
    this.updateNotifications = updateNotifications;
    this.updateStatus = updateStatus;
    this.windowsSetup = windowsSetup;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the inflated root gets no layout params from a parent
    // and must be added to a view tree by the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, because LayoutInflater returns the parent rather
    // than the new view when it attaches. The root would then be the parent, and bind's lookups
    // and cast would run on the wrong view.
    View root = inflater.inflate(R.layout.screen_settings, parent, false);
    // A true flag needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects the layout's root view. A view tree missing any required id ends in a
   * NullPointerException, and a root that is not a SwipeRefreshLayout ends in a ClassCastException
   * at the pullRefresh cast. That cast is reached only if the earlier lookups succeed.
   */
  @NonNull
  public static ScreenSettingsBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id kept for the error message.
    int id;
    // The block ends in a return, so the code after it runs only through a break. At that point id
    // still holds the id whose lookup just returned null.
    missingId: {
      id = R.id.advancedTools;
      // findChildViewById returns null when no descendant has the id. A view that has the id but
      // is of another type fails the generic cast here with a ClassCastException, not the
      // missing-view error.
      MaterialButton advancedTools = ViewBindings.findChildViewById(rootView, id);
      if (advancedTools == null) {
        break missingId;
      }

      id = R.id.agentDownloadQr;
      MaterialButton agentDownloadQr = ViewBindings.findChildViewById(rootView, id);
      if (agentDownloadQr == null) {
        break missingId;
      }

      id = R.id.automaticUpdates;
      SwitchMaterial automaticUpdates = ViewBindings.findChildViewById(rootView, id);
      if (automaticUpdates == null) {
        break missingId;
      }

      id = R.id.checkUpdate;
      MaterialButton checkUpdate = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdate == null) {
        break missingId;
      }

      id = R.id.childDevices;
      LinearLayout childDevices = ViewBindings.findChildViewById(rootView, id);
      if (childDevices == null) {
        break missingId;
      }

      id = R.id.childSetup;
      MaterialButton childSetup = ViewBindings.findChildViewById(rootView, id);
      if (childSetup == null) {
        break missingId;
      }

      id = R.id.connection;
      TextView connection = ViewBindings.findChildViewById(rootView, id);
      if (connection == null) {
        break missingId;
      }

      id = R.id.connectionBadge;
      TextView connectionBadge = ViewBindings.findChildViewById(rootView, id);
      if (connectionBadge == null) {
        break missingId;
      }

      id = R.id.connectionDiagnostics;
      MaterialButton connectionDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (connectionDiagnostics == null) {
        break missingId;
      }

      id = R.id.forget;
      MaterialButton forget = ViewBindings.findChildViewById(rootView, id);
      if (forget == null) {
        break missingId;
      }

      id = R.id.importCode;
      MaterialButton importCode = ViewBindings.findChildViewById(rootView, id);
      if (importCode == null) {
        break missingId;
      }

      id = R.id.installSource;
      MaterialButton installSource = ViewBindings.findChildViewById(rootView, id);
      if (installSource == null) {
        break missingId;
      }

      id = R.id.installUpdate;
      MaterialButton installUpdate = ViewBindings.findChildViewById(rootView, id);
      if (installUpdate == null) {
        break missingId;
      }

      id = R.id.installedVersion;
      TextView installedVersion = ViewBindings.findChildViewById(rootView, id);
      if (installedVersion == null) {
        break missingId;
      }

      id = R.id.moveDevice;
      MaterialButton moveDevice = ViewBindings.findChildViewById(rootView, id);
      if (moveDevice == null) {
        break missingId;
      }

      id = R.id.parentDownloadQr;
      MaterialButton parentDownloadQr = ViewBindings.findChildViewById(rootView, id);
      if (parentDownloadQr == null) {
        break missingId;
      }

      id = R.id.permission;
      MaterialButton permission = ViewBindings.findChildViewById(rootView, id);
      if (permission == null) {
        break missingId;
      }

      id = R.id.permissionHelp;
      TextView permissionHelp = ViewBindings.findChildViewById(rootView, id);
      if (permissionHelp == null) {
        break missingId;
      }

      id = R.id.permissionSettings;
      MaterialButton permissionSettings = ViewBindings.findChildViewById(rootView, id);
      if (permissionSettings == null) {
        break missingId;
      }

      // No id is assigned here, so a cast failure leaves id holding R.id.permissionSettings.
      // Because this is a cast and not a lookup, it can't take the break path.
      SwipeRefreshLayout pullRefresh = (SwipeRefreshLayout) rootView;

      // Lookups run in a fixed order and stop at the first failure. If both scan and showQr are
      // missing, only scan is named in the message.
      id = R.id.scan;
      MaterialButton scan = ViewBindings.findChildViewById(rootView, id);
      if (scan == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.showQr;
      MaterialButton showQr = ViewBindings.findChildViewById(rootView, id);
      if (showQr == null) {
        break missingId;
      }

      id = R.id.updateNotifications;
      MaterialButton updateNotifications = ViewBindings.findChildViewById(rootView, id);
      if (updateNotifications == null) {
        break missingId;
      }

      id = R.id.updateStatus;
      TextView updateStatus = ViewBindings.findChildViewById(rootView, id);
      if (updateStatus == null) {
        break missingId;
      }

      id = R.id.windowsSetup;
      MaterialButton windowsSetup = ViewBindings.findChildViewById(rootView, id);
      if (windowsSetup == null) {
        break missingId;
      }

      // Casts the root again for the private root field, so pullRefresh and getRoot refer to the
      // same object.
      return new ScreenSettingsBinding((SwipeRefreshLayout) rootView, advancedTools,
          agentDownloadQr, automaticUpdates, checkUpdate, childDevices, childSetup, connection,
          connectionBadge, connectionDiagnostics, forget, importCode, installSource, installUpdate,
          installedVersion, moveDevice, parentDownloadQr, permission, permissionHelp,
          permissionSettings, pullRefresh, scan, scroll, showQr, updateNotifications, updateStatus,
          windowsSetup);
    }
    // getResourceName turns the int id into a readable name in package:type/entry form. For
    // example, a missing scan button is reported as family.mcd.admin:id/scan.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so callers that want to recover from a layout that lacks a
    // view must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
