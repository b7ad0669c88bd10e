/*
 * Gives typed access to the seven text views of the dialog_transfer_statistics layout, whose top
 * view is a ScrollView. Both inflate overloads build the layout and pass its top view to bind.
 * bind finds each child by id in a fixed order before calling the private constructor, so an
 * instance exists only when all seven were found. Otherwise bind throws a NullPointerException
 * naming the first missing id.
 */
package family.mcd.admin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import family.mcd.admin.R;

public final class DialogTransferStatisticsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView coverage;

  @NonNull
  public final TextView last24Received;

  @NonNull
  public final TextView last24Sent;

  @NonNull
  public final TextView last30Received;

  @NonNull
  public final TextView last30Sent;

  @NonNull
  public final TextView last7Received;

  @NonNull
  public final TextView last7Sent;

  private DialogTransferStatisticsBinding(@NonNull ScrollView rootView, @NonNull TextView coverage,
      @NonNull TextView last24Received, @NonNull TextView last24Sent,
      @NonNull TextView last30Received, @NonNull TextView last30Sent,
      @NonNull TextView last7Received, @NonNull TextView last7Sent) {
    this.rootView = rootView;
    this.coverage = coverage;
    this.last24Received = last24Received;
    this.last24Sent = last24Sent;
    this.last30Received = last30Received;
    this.last30Sent = last30Sent;
    this.last7Received = last7Received;
    this.last7Sent = last7Sent;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTransferStatisticsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, layout params declared on the top view are dropped, and
    // the caller must place the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTransferStatisticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes inflate return the layout's own top view instead of
    // parent, which is the view bind needs; parent still supplies the layout params. A true
    // attachToParent with a null parent ends in a NullPointerException from addView.
    View root = inflater.inflate(R.layout.dialog_transfer_statistics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTransferStatisticsBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still set to the id that was not found,
    // and only the return inside it skips the throw. If last24Sent and last7Sent are both absent,
    // the message names last24Sent, the first one checked.
    missingId: {
      id = R.id.coverage;
      TextView coverage = ViewBindings.findChildViewById(rootView, id);
      if (coverage == null) {
        break missingId;
      }

      id = R.id.last24Received;
      TextView last24Received = ViewBindings.findChildViewById(rootView, id);
      if (last24Received == null) {
        break missingId;
      }

      id = R.id.last24Sent;
      TextView last24Sent = ViewBindings.findChildViewById(rootView, id);
      if (last24Sent == null) {
        break missingId;
      }

      id = R.id.last30Received;
      TextView last30Received = ViewBindings.findChildViewById(rootView, id);
      if (last30Received == null) {
        break missingId;
      }

      id = R.id.last30Sent;
      TextView last30Sent = ViewBindings.findChildViewById(rootView, id);
      if (last30Sent == null) {
        break missingId;
      }

      id = R.id.last7Received;
      TextView last7Received = ViewBindings.findChildViewById(rootView, id);
      if (last7Received == null) {
        break missingId;
      }

      id = R.id.last7Sent;
      TextView last7Sent = ViewBindings.findChildViewById(rootView, id);
      if (last7Sent == null) {
        break missingId;
      }

      return new DialogTransferStatisticsBinding((ScrollView) rootView, coverage, last24Received,
          last24Sent, last30Received, last30Sent, last7Received, last7Sent);
    }
    // getResourceName yields a package:id/name string, so in that example the message ends with
    // id/last24Sent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
