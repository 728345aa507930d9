/*
 * Holds typed references to six views of the activity_service_alert layout: two buttons, a card, a
 * nested LinearLayout and two text views. inflate creates the layout from
 * R.layout.activity_service_alert and forwards the root to bind. bind resolves each id in order
 * and returns an instance only when all six exist.
 */
package com.seltanex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.seltanex.app.R;

public final class ActivityServiceAlertBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnDismiss;

  @NonNull
  public final MaterialButton btnOpenService;

  @NonNull
  public final MaterialCardView cardServiceAlert;

  /**
   * A child LinearLayout distinct from the root; it is looked up like any other view, while the
   * root is only cast.
   */
  @NonNull
  public final LinearLayout containerDueItems;

  @NonNull
  public final TextView txtAlertSubtitle;

  @NonNull
  public final TextView txtAlertTitle;

  private ActivityServiceAlertBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnDismiss, @NonNull MaterialButton btnOpenService,
      @NonNull MaterialCardView cardServiceAlert, @NonNull LinearLayout containerDueItems,
      @NonNull TextView txtAlertSubtitle, @NonNull TextView txtAlertTitle) {
    this.rootView = rootView;
    this.btnDismiss = btnDismiss;
    this.btnOpenService = btnOpenService;
    this.cardServiceAlert = cardServiceAlert;
    this.containerDueItems = containerDueItems;
    this.txtAlertSubtitle = txtAlertSubtitle;
    this.txtAlertTitle = txtAlertTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServiceAlertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServiceAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params; attaching happens in the branch below, and
    // only when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_service_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServiceAlertBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out with id still set to that view's id. The check order, starting
    // with btnDismiss, decides which id is named when more than one is absent.
    missingId: {
      id = R.id.btnDismiss;
      MaterialButton btnDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnDismiss == null) {
        break missingId;
      }

      id = R.id.btnOpenService;
      MaterialButton btnOpenService = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenService == null) {
        break missingId;
      }

      id = R.id.cardServiceAlert;
      MaterialCardView cardServiceAlert = ViewBindings.findChildViewById(rootView, id);
      if (cardServiceAlert == null) {
        break missingId;
      }

      id = R.id.containerDueItems;
      LinearLayout containerDueItems = ViewBindings.findChildViewById(rootView, id);
      if (containerDueItems == null) {
        break missingId;
      }

      id = R.id.txtAlertSubtitle;
      TextView txtAlertSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (txtAlertSubtitle == null) {
        break missingId;
      }

      id = R.id.txtAlertTitle;
      TextView txtAlertTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtAlertTitle == null) {
        break missingId;
      }

      // Every local here is non-null, since each lookup was checked above. The cast requires the
      // layout's root to be a LinearLayout.
      return new ActivityServiceAlertBinding((LinearLayout) rootView, btnDismiss, btnOpenService,
          cardServiceAlert, containerDueItems, txtAlertSubtitle, txtAlertTitle);
    }
    // For example, if containerDueItems is missing, getResourceName yields a name ending in
    // id/containerDueItems, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
