/*
 * Holds typed references to the thirteen child views of the item_service_reminder card, so a
 * caller can fill in a reminder's name, status badge, progress bar, details and buttons without
 * repeated lookups. Both inflate overloads end in bind, which looks up each child in a fixed order
 * and either builds the binding from all of them or fails on the first one missing. The fields are
 * final and set once in the private constructor, so a binding instance never changes which views
 * it points to.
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
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.seltanex.app.R;

/**
 * A view binding class for the layout resource {@code item_service_reminder.xml}.
 */
public final class ItemServiceReminderBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot, which is typed as MaterialCardView so callers get
   * the card's methods without casting.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView badgeServiceStatus;

  @NonNull
  public final MaterialButton btnEditService;

  @NonNull
  public final MaterialButton btnResetService;

  /**
   * Bound as a LinearLayout container rather than a TextView; if the layout gives this id another
   * view type, bind fails at its assignment with ClassCastException.
   */
  @NonNull
  public final LinearLayout layoutBrandSpec;

  @NonNull
  public final LinearProgressIndicator progressService;

  @NonNull
  public final TextView txtBrandSpec;

  @NonNull
  public final TextView txtCapacity;

  @NonNull
  public final TextView txtDefaultRecommendation;

  @NonNull
  public final TextView txtNotInitialized;

  @NonNull
  public final TextView txtServiceDetails;

  @NonNull
  public final TextView txtServiceName;

  @NonNull
  public final TextView txtServiceNotes;

  @NonNull
  public final TextView txtWorkshop;

  private ItemServiceReminderBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView badgeServiceStatus, @NonNull MaterialButton btnEditService,
      @NonNull MaterialButton btnResetService, @NonNull LinearLayout layoutBrandSpec,
      @NonNull LinearProgressIndicator progressService, @NonNull TextView txtBrandSpec,
      @NonNull TextView txtCapacity, @NonNull TextView txtDefaultRecommendation,
      @NonNull TextView txtNotInitialized, @NonNull TextView txtServiceDetails,
      @NonNull TextView txtServiceName, @NonNull TextView txtServiceNotes,
      @NonNull TextView txtWorkshop) {
    this.rootView = rootView;
    this.badgeServiceStatus = badgeServiceStatus;
    this.btnEditService = btnEditService;
    this.btnResetService = btnResetService;
    this.layoutBrandSpec = layoutBrandSpec;
    this.progressService = progressService;
    this.txtBrandSpec = txtBrandSpec;
    this.txtCapacity = txtCapacity;
    this.txtDefaultRecommendation = txtDefaultRecommendation;
    this.txtNotInitialized = txtNotInitialized;
    this.txtServiceDetails = txtServiceDetails;
    this.txtServiceName = txtServiceName;
    this.txtServiceNotes = txtServiceNotes;
    this.txtWorkshop = txtWorkshop;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServiceReminderBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the card is inflated standalone and the
    // caller adds it to a hierarchy later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServiceReminderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so it returns the card itself rather than
    // the parent, which is what bind must receive.
    View root = inflater.inflate(R.layout.item_service_reminder, parent, false);
    if (attachToParent) {
      // Callers passing attachToParent as true must also pass a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose children carry these ids, so a card inflated elsewhere can be bound
   * after the fact.
   */
  @NonNull
  public static ItemServiceReminderBinding bind(@NonNull View rootView) {
    // On the first missing view, the block is left with its id still held in id.
    int id;
    missingId: {
      // Each id is assigned before its lookup, so at a break id names exactly the view that was
      // not found; the order of lookups only decides which absent view is reported when several
      // are missing.
      id = R.id.badgeServiceStatus;
      TextView badgeServiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (badgeServiceStatus == null) {
        break missingId;
      }

      id = R.id.btnEditService;
      MaterialButton btnEditService = ViewBindings.findChildViewById(rootView, id);
      if (btnEditService == null) {
        break missingId;
      }

      id = R.id.btnResetService;
      MaterialButton btnResetService = ViewBindings.findChildViewById(rootView, id);
      if (btnResetService == null) {
        break missingId;
      }

      id = R.id.layoutBrandSpec;
      LinearLayout layoutBrandSpec = ViewBindings.findChildViewById(rootView, id);
      if (layoutBrandSpec == null) {
        break missingId;
      }

      id = R.id.progressService;
      LinearProgressIndicator progressService = ViewBindings.findChildViewById(rootView, id);
      if (progressService == null) {
        break missingId;
      }

      id = R.id.txtBrandSpec;
      TextView txtBrandSpec = ViewBindings.findChildViewById(rootView, id);
      if (txtBrandSpec == null) {
        break missingId;
      }

      id = R.id.txtCapacity;
      TextView txtCapacity = ViewBindings.findChildViewById(rootView, id);
      if (txtCapacity == null) {
        break missingId;
      }

      id = R.id.txtDefaultRecommendation;
      TextView txtDefaultRecommendation = ViewBindings.findChildViewById(rootView, id);
      if (txtDefaultRecommendation == null) {
        break missingId;
      }

      id = R.id.txtNotInitialized;
      TextView txtNotInitialized = ViewBindings.findChildViewById(rootView, id);
      if (txtNotInitialized == null) {
        break missingId;
      }

      id = R.id.txtServiceDetails;
      TextView txtServiceDetails = ViewBindings.findChildViewById(rootView, id);
      if (txtServiceDetails == null) {
        break missingId;
      }

      id = R.id.txtServiceName;
      TextView txtServiceName = ViewBindings.findChildViewById(rootView, id);
      if (txtServiceName == null) {
        break missingId;
      }

      id = R.id.txtServiceNotes;
      TextView txtServiceNotes = ViewBindings.findChildViewById(rootView, id);
      if (txtServiceNotes == null) {
        break missingId;
      }

      id = R.id.txtWorkshop;
      TextView txtWorkshop = ViewBindings.findChildViewById(rootView, id);
      if (txtWorkshop == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded; the cast requires the layout's root to
      // be a MaterialCardView.
      return new ItemServiceReminderBinding((MaterialCardView) rootView, badgeServiceStatus,
          btnEditService, btnResetService, layoutBrandSpec, progressService, txtBrandSpec,
          txtCapacity, txtDefaultRecommendation, txtNotInitialized, txtServiceDetails,
          txtServiceName, txtServiceNotes, txtWorkshop);
    }
    // getResourceName turns the numeric id into its package:type/name form, for example
    // com.seltanex.app:id/txtWorkshop when the last lookup failed, which is appended to the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
