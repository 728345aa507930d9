/*
 * Collects typed references to the twelve views of the dashboard fragment layout: two buttons, two
 * cards, a status dot view, the gauges RecyclerView and six text views. inflate builds the layout
 * without attaching it, adds it to a parent only on request, and hands the root to bind. bind
 * resolves every view in field order and creates the binding only when all exist. The first
 * missing one becomes a NullPointerException carrying its resource name. Instances are immutable,
 * and getRoot returns the LinearLayout at the top of the layout.
 */
package com.seltanex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.seltanex.app.R;

public final class FragmentDashboardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAlarmOk;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final MaterialCardView cardAlarm;

  @NonNull
  public final MaterialCardView cardServiceBanner;

  /**
   * Typed as plain View, so whatever view class carries this ID in the layout passes the lookup.
   */
  @NonNull
  public final View dotStatus;

  @NonNull
  public final RecyclerView rvGauges;

  @NonNull
  public final TextView txtAlarm;

  @NonNull
  public final TextView txtExtra;

  @NonNull
  public final TextView txtServiceBanner;

  @NonNull
  public final TextView txtStatus;

  @NonNull
  public final TextView txtStatusDetail;

  @NonNull
  public final TextView txtVoltage;

  /**
   * Private, so the only way to get an instance is bind, which guarantees that every argument is
   * non-null.
   */
  private FragmentDashboardBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAlarmOk, @NonNull MaterialButton btnConnect,
      @NonNull MaterialCardView cardAlarm, @NonNull MaterialCardView cardServiceBanner,
      @NonNull View dotStatus, @NonNull RecyclerView rvGauges, @NonNull TextView txtAlarm,
      @NonNull TextView txtExtra, @NonNull TextView txtServiceBanner, @NonNull TextView txtStatus,
      @NonNull TextView txtStatusDetail, @NonNull TextView txtVoltage) {
    this.rootView = rootView;
    this.btnAlarmOk = btnAlarmOk;
    this.btnConnect = btnConnect;
    this.cardAlarm = cardAlarm;
    this.cardServiceBanner = cardServiceBanner;
    this.dotStatus = dotStatus;
    this.rvGauges = rvGauges;
    this.txtAlarm = txtAlarm;
    this.txtExtra = txtExtra;
    this.txtServiceBanner = txtServiceBanner;
    this.txtStatus = txtStatus;
    this.txtStatusDetail = txtStatusDetail;
    this.txtVoltage = txtVoltage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is fixed at false so that addView below does the attaching; a true attachToParent
    // with a null parent fails there with a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Because id is assigned before each lookup, the break leaves id at the first missing view; if
    // cardAlarm and txtVoltage are both absent, only cardAlarm is named.
    missingId: {
      id = R.id.btnAlarmOk;
      MaterialButton btnAlarmOk = ViewBindings.findChildViewById(rootView, id);
      if (btnAlarmOk == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.cardAlarm;
      // A view with this ID that isn't a MaterialCardView causes a ClassCastException at this
      // assignment instead of a null result.
      MaterialCardView cardAlarm = ViewBindings.findChildViewById(rootView, id);
      if (cardAlarm == null) {
        break missingId;
      }

      id = R.id.cardServiceBanner;
      MaterialCardView cardServiceBanner = ViewBindings.findChildViewById(rootView, id);
      if (cardServiceBanner == null) {
        break missingId;
      }

      id = R.id.dotStatus;
      View dotStatus = ViewBindings.findChildViewById(rootView, id);
      if (dotStatus == null) {
        break missingId;
      }

      id = R.id.rvGauges;
      RecyclerView rvGauges = ViewBindings.findChildViewById(rootView, id);
      if (rvGauges == null) {
        break missingId;
      }

      id = R.id.txtAlarm;
      TextView txtAlarm = ViewBindings.findChildViewById(rootView, id);
      if (txtAlarm == null) {
        break missingId;
      }

      id = R.id.txtExtra;
      TextView txtExtra = ViewBindings.findChildViewById(rootView, id);
      if (txtExtra == null) {
        break missingId;
      }

      id = R.id.txtServiceBanner;
      TextView txtServiceBanner = ViewBindings.findChildViewById(rootView, id);
      if (txtServiceBanner == null) {
        break missingId;
      }

      id = R.id.txtStatus;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      id = R.id.txtStatusDetail;
      TextView txtStatusDetail = ViewBindings.findChildViewById(rootView, id);
      if (txtStatusDetail == null) {
        break missingId;
      }

      id = R.id.txtVoltage;
      TextView txtVoltage = ViewBindings.findChildViewById(rootView, id);
      if (txtVoltage == null) {
        break missingId;
      }

      // The LinearLayout cast is the last check; any other root type throws ClassCastException
      // even when all twelve children were found.
      return new FragmentDashboardBinding((LinearLayout) rootView, btnAlarmOk, btnConnect, cardAlarm,
          cardServiceBanner, dotStatus, rvGauges, txtAlarm, txtExtra, txtServiceBanner, txtStatus,
          txtStatusDetail, txtVoltage);
    }
    // getResourceName maps the numeric ID to its package:type/name text for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
