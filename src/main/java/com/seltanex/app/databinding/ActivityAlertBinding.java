/*
 * Holds typed references to six views of the activity_alert layout so callers skip repeated
 * lookups. Both inflate overloads build R.layout.activity_alert and pass the new root to bind.
 * bind can also wrap a tree inflated elsewhere. It finds each child by id and stores them, with
 * the root, in final fields set once by the private constructor.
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

public final class ActivityAlertBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnDismiss;

  @NonNull
  public final MaterialCardView cardAlert;

  @NonNull
  public final TextView txtAlertMessage;

  @NonNull
  public final TextView txtHeader;

  @NonNull
  public final TextView txtSensorName;

  @NonNull
  public final TextView txtSensorValue;

  private ActivityAlertBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnDismiss,
      @NonNull MaterialCardView cardAlert, @NonNull TextView txtAlertMessage,
      @NonNull TextView txtHeader, @NonNull TextView txtSensorName,
      @NonNull TextView txtSensorValue) {
    this.rootView = rootView;
    this.btnDismiss = btnDismiss;
    this.cardAlert = cardAlert;
    this.txtAlertMessage = txtAlertMessage;
    this.txtHeader = txtHeader;
    this.txtSensorName = txtSensorName;
    this.txtSensorValue = txtSensorValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAlertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater take layout params from parent without attaching
    // the view, so the addView below is the only attach step.
    View root = inflater.inflate(R.layout.activity_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAlertBinding bind(@NonNull View rootView) {
    int id;
    // Each step assigns id before its lookup, so a break leaves id holding the id that failed.
    // When several views are missing, the order of the checks decides which one is reported.
    missingId: {
      id = R.id.btnDismiss;
      MaterialButton btnDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnDismiss == null) {
        break missingId;
      }

      id = R.id.cardAlert;
      MaterialCardView cardAlert = ViewBindings.findChildViewById(rootView, id);
      if (cardAlert == null) {
        break missingId;
      }

      id = R.id.txtAlertMessage;
      TextView txtAlertMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtAlertMessage == null) {
        break missingId;
      }

      id = R.id.txtHeader;
      TextView txtHeader = ViewBindings.findChildViewById(rootView, id);
      if (txtHeader == null) {
        break missingId;
      }

      id = R.id.txtSensorName;
      TextView txtSensorName = ViewBindings.findChildViewById(rootView, id);
      if (txtSensorName == null) {
        break missingId;
      }

      id = R.id.txtSensorValue;
      TextView txtSensorValue = ViewBindings.findChildViewById(rootView, id);
      if (txtSensorValue == null) {
        break missingId;
      }

      // The cast throws ClassCastException when rootView is not a LinearLayout; bind does not test
      // for this first.
      return new ActivityAlertBinding((LinearLayout) rootView, btnDismiss, cardAlert,
          txtAlertMessage, txtHeader, txtSensorName, txtSensorValue);
    }
    // getResourceName turns the int into its full name. For example, a missing card gives
    // com.seltanex.app:id/cardAlert in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
