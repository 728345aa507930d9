/*
 * Gives typed access to the three views of the item_alarm layout, whose root is a
 * MaterialCardView. The inflate overloads inflate that layout and pass the tree to bind. bind
 * finds each view by id and throws a NullPointerException naming the first one that is absent, so
 * callers never get a partly bound row.
 */
package com.seltanex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.seltanex.app.R;

/** ViewBinding for the item_alarm layout. */
public final class ItemAlarmBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final SwitchMaterial swEnabled;

  @NonNull
  public final TextView txtCondition;

  @NonNull
  public final TextView txtName;

  /**
   * Private, so every instance comes from bind with three non-null views already found.
   */
  private ItemAlarmBinding(@NonNull MaterialCardView rootView, @NonNull SwitchMaterial swEnabled,
      @NonNull TextView txtCondition, @NonNull TextView txtName) {
    this.rootView = rootView;
    this.swEnabled = swEnabled;
    this.txtCondition = txtCondition;
    this.txtName = txtName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlarmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the card layout params from parent; when
    // attachToParent is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.item_alarm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlarmBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, which is reported below.
    int id;
    // Each failed lookup breaks here with id already set to the missing view; for example, a
    // layout without txtCondition leaves the block with id equal to R.id.txtCondition.
    missingId: {
      id = R.id.swEnabled;
      SwitchMaterial swEnabled = ViewBindings.findChildViewById(rootView, id);
      if (swEnabled == null) {
        break missingId;
      }

      id = R.id.txtCondition;
      TextView txtCondition = ViewBindings.findChildViewById(rootView, id);
      if (txtCondition == null) {
        break missingId;
      }

      id = R.id.txtName;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      // The root must be a MaterialCardView; another root type throws ClassCastException.
      return new ItemAlarmBinding((MaterialCardView) rootView, swEnabled, txtCondition, txtName);
    }
    // The numeric id is turned into its full resource name so the exception message names the view
    // instead of printing a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
