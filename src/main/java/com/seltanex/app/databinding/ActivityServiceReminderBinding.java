/*
 * Holds typed references to eight views of the activity_service_reminder layout: three buttons, a
 * card, a LinearLayout container, a toolbar and two text views. Callers either inflate, which
 * builds R.layout.activity_service_reminder and then calls bind, or call bind directly on an
 * existing tree. bind checks the eight ids in a fixed order. It returns a fully populated instance
 * or throws naming the first id it could not find. Fields are final and set only in the private
 * constructor.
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

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.seltanex.app.R;

public final class ActivityServiceReminderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAddService;

  @NonNull
  public final MaterialButton btnQuickInitAll;

  @NonNull
  public final MaterialButton btnUpdateOdo;

  @NonNull
  public final MaterialCardView cardInitialSetup;

  /**
   * Typed as LinearLayout rather than the root type, so callers can add or remove rows in it
   * through ViewGroup methods.
   */
  @NonNull
  public final LinearLayout containerServiceItems;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView txtCurrentOdo;

  @NonNull
  public final TextView txtOverallStatus;

  /**
   * Receives the views in the exact order bind passes them. Two MaterialButton parameters sit
   * beside each other, so a swap compiles but binds the wrong buttons.
   */
  private ActivityServiceReminderBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAddService, @NonNull MaterialButton btnQuickInitAll,
      @NonNull MaterialButton btnUpdateOdo, @NonNull MaterialCardView cardInitialSetup,
      @NonNull LinearLayout containerServiceItems, @NonNull MaterialToolbar toolbar,
      @NonNull TextView txtCurrentOdo, @NonNull TextView txtOverallStatus) {
    this.rootView = rootView;
    this.btnAddService = btnAddService;
    this.btnQuickInitAll = btnQuickInitAll;
    this.btnUpdateOdo = btnUpdateOdo;
    this.cardInitialSetup = cardInitialSetup;
    this.containerServiceItems = containerServiceItems;
    this.toolbar = toolbar;
    this.txtCurrentOdo = txtCurrentOdo;
    this.txtOverallStatus = txtOverallStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServiceReminderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServiceReminderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the root; attaching is left to the flag
    // checked below.
    View root = inflater.inflate(R.layout.activity_service_reminder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServiceReminderBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so after a break it holds the first id, in check order,
    // whose view is missing.
    missingId: {
      id = R.id.btnAddService;
      MaterialButton btnAddService = ViewBindings.findChildViewById(rootView, id);
      if (btnAddService == null) {
        break missingId;
      }

      id = R.id.btnQuickInitAll;
      MaterialButton btnQuickInitAll = ViewBindings.findChildViewById(rootView, id);
      if (btnQuickInitAll == null) {
        break missingId;
      }

      id = R.id.btnUpdateOdo;
      MaterialButton btnUpdateOdo = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateOdo == null) {
        break missingId;
      }

      id = R.id.cardInitialSetup;
      MaterialCardView cardInitialSetup = ViewBindings.findChildViewById(rootView, id);
      if (cardInitialSetup == null) {
        break missingId;
      }

      id = R.id.containerServiceItems;
      LinearLayout containerServiceItems = ViewBindings.findChildViewById(rootView, id);
      if (containerServiceItems == null) {
        break missingId;
      }

      // R.id.toolbar is also looked up in other layouts. The search is limited to children of this
      // rootView, so only this layout's toolbar can match.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txtCurrentOdo;
      TextView txtCurrentOdo = ViewBindings.findChildViewById(rootView, id);
      if (txtCurrentOdo == null) {
        break missingId;
      }

      id = R.id.txtOverallStatus;
      TextView txtOverallStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtOverallStatus == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a LinearLayout, or it throws ClassCastException.
      return new ActivityServiceReminderBinding((LinearLayout) rootView, btnAddService,
          btnQuickInitAll, btnUpdateOdo, cardInitialSetup, containerServiceItems, toolbar,
          txtCurrentOdo, txtOverallStatus);
    }
    // For example, a missing txtCurrentOdo makes getResourceName return a name ending in
    // id/txtCurrentOdo, which the exception message then carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
