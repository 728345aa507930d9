/*
 * Wraps the inflated item_gauge layout, a MaterialCardView root holding one GaugeView, so callers
 * reach the gauge through a field instead of looking it up each time. Both inflate overloads end
 * in bind, which finds the child by id and throws when it is absent.
 */
package com.seltanex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.seltanex.app.R;
import com.seltanex.app.ui.GaugeView;

/**
 * A view binding class for the layout resource {@code item_gauge.xml}.
 */
public final class ItemGaugeBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final GaugeView gauge;

  private ItemGaugeBinding(@NonNull MaterialCardView rootView, @NonNull GaugeView gauge) {
    this.rootView = rootView;
    this.gauge = gauge;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGaugeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGaugeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes the inflater return the card itself, which bind needs;
    // attaching is done separately on the next line.
    View root = inflater.inflate(R.layout.item_gauge, parent, false);
    if (attachToParent) {
      // Passing attachToParent as true requires a non-null parent; the one-argument overload
      // passes null with false, so it skips this branch.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGaugeBinding bind(@NonNull View rootView) {
    // On a missing view, the block is left with its id still held in id.
    int id;
    missingId: {
      id = R.id.gauge;
      GaugeView gauge = ViewBindings.findChildViewById(rootView, id);
      if (gauge == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a MaterialCardView; any other root type throws
      // ClassCastException here.
      return new ItemGaugeBinding((MaterialCardView) rootView, gauge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
