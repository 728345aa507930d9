/*
 * Holds typed references to eighteen views of the activity_idle_learning layout: text views, three
 * buttons, a toolbar and a LinearProgressIndicator. Inflation goes through inflate, which hands
 * the root to bind. bind looks up every child by id, in a fixed order, before building the
 * instance. If any lookup fails, no binding is returned and an exception names the first missing
 * id. An instance only holds references that are set once, so its state is whatever the views
 * themselves hold.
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
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.seltanex.app.R;

public final class ActivityIdleLearningBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badgeBattery;

  @NonNull
  public final TextView badgeCoolant;

  @NonNull
  public final TextView badgeRpm;

  @NonNull
  public final TextView badgeThrottle;

  @NonNull
  public final MaterialButton btnResetPedalGuide;

  @NonNull
  public final MaterialButton btnSendEcuCommand;

  @NonNull
  public final MaterialButton btnStartPedalGuide;

  /**
   * Typed as LinearProgressIndicator rather than View, so callers reach its progress methods
   * without a cast. If the layout's view is of another type, that surfaces as a ClassCastException
   * at the lookup in bind.
   */
  @NonNull
  public final LinearProgressIndicator progressStep;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView txtCountdown;

  @NonNull
  public final TextView txtEcuCommandLog;

  @NonNull
  public final TextView txtLiveBattery;

  @NonNull
  public final TextView txtLiveCoolant;

  @NonNull
  public final TextView txtLiveRpm;

  @NonNull
  public final TextView txtLiveThrottle;

  @NonNull
  public final TextView txtPrereqBanner;

  @NonNull
  public final TextView txtStepInstruction;

  @NonNull
  public final TextView txtStepTitle;

  /**
   * Takes the root plus eighteen views in the same order as bind passes them. Most parameters
   * share the TextView type, so two swapped arguments still compile and would silently bind the
   * wrong views.
   */
  private ActivityIdleLearningBinding(@NonNull LinearLayout rootView,
      @NonNull TextView badgeBattery, @NonNull TextView badgeCoolant, @NonNull TextView badgeRpm,
      @NonNull TextView badgeThrottle, @NonNull MaterialButton btnResetPedalGuide,
      @NonNull MaterialButton btnSendEcuCommand, @NonNull MaterialButton btnStartPedalGuide,
      @NonNull LinearProgressIndicator progressStep, @NonNull MaterialToolbar toolbar,
      @NonNull TextView txtCountdown, @NonNull TextView txtEcuCommandLog,
      @NonNull TextView txtLiveBattery, @NonNull TextView txtLiveCoolant,
      @NonNull TextView txtLiveRpm, @NonNull TextView txtLiveThrottle,
      @NonNull TextView txtPrereqBanner, @NonNull TextView txtStepInstruction,
      @NonNull TextView txtStepTitle) {
    this.rootView = rootView;
    this.badgeBattery = badgeBattery;
    this.badgeCoolant = badgeCoolant;
    this.badgeRpm = badgeRpm;
    this.badgeThrottle = badgeThrottle;
    this.btnResetPedalGuide = btnResetPedalGuide;
    this.btnSendEcuCommand = btnSendEcuCommand;
    this.btnStartPedalGuide = btnStartPedalGuide;
    this.progressStep = progressStep;
    this.toolbar = toolbar;
    this.txtCountdown = txtCountdown;
    this.txtEcuCommandLog = txtEcuCommandLog;
    this.txtLiveBattery = txtLiveBattery;
    this.txtLiveCoolant = txtLiveCoolant;
    this.txtLiveRpm = txtLiveRpm;
    this.txtLiveThrottle = txtLiveThrottle;
    this.txtPrereqBanner = txtPrereqBanner;
    this.txtStepInstruction = txtStepInstruction;
    this.txtStepTitle = txtStepTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflater has no parent to build layout params from, so the layout_
   * attributes on the root element are dropped.
   */
  @NonNull
  public static ActivityIdleLearningBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIdleLearningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false here stops the inflater from attaching; attaching is left to the explicit addView
    // so that one flag controls it.
    View root = inflater.inflate(R.layout.activity_idle_learning, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIdleLearningBinding bind(@NonNull View rootView) {
    int id;
    // All eighteen lookups share this one exit. Reaching the constructor call means every id
    // resolved to a non-null view.
    missingId: {
      // ViewBindings.findChildViewById searches the children of rootView, so an id set on rootView
      // itself is not found here.
      id = R.id.badgeBattery;
      TextView badgeBattery = ViewBindings.findChildViewById(rootView, id);
      if (badgeBattery == null) {
        break missingId;
      }

      id = R.id.badgeCoolant;
      TextView badgeCoolant = ViewBindings.findChildViewById(rootView, id);
      if (badgeCoolant == null) {
        break missingId;
      }

      id = R.id.badgeRpm;
      TextView badgeRpm = ViewBindings.findChildViewById(rootView, id);
      if (badgeRpm == null) {
        break missingId;
      }

      id = R.id.badgeThrottle;
      TextView badgeThrottle = ViewBindings.findChildViewById(rootView, id);
      if (badgeThrottle == null) {
        break missingId;
      }

      id = R.id.btnResetPedalGuide;
      MaterialButton btnResetPedalGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnResetPedalGuide == null) {
        break missingId;
      }

      id = R.id.btnSendEcuCommand;
      MaterialButton btnSendEcuCommand = ViewBindings.findChildViewById(rootView, id);
      if (btnSendEcuCommand == null) {
        break missingId;
      }

      id = R.id.btnStartPedalGuide;
      MaterialButton btnStartPedalGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnStartPedalGuide == null) {
        break missingId;
      }

      id = R.id.progressStep;
      LinearProgressIndicator progressStep = ViewBindings.findChildViewById(rootView, id);
      if (progressStep == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txtCountdown;
      TextView txtCountdown = ViewBindings.findChildViewById(rootView, id);
      if (txtCountdown == null) {
        break missingId;
      }

      id = R.id.txtEcuCommandLog;
      TextView txtEcuCommandLog = ViewBindings.findChildViewById(rootView, id);
      if (txtEcuCommandLog == null) {
        break missingId;
      }

      id = R.id.txtLiveBattery;
      TextView txtLiveBattery = ViewBindings.findChildViewById(rootView, id);
      if (txtLiveBattery == null) {
        break missingId;
      }

      id = R.id.txtLiveCoolant;
      TextView txtLiveCoolant = ViewBindings.findChildViewById(rootView, id);
      if (txtLiveCoolant == null) {
        break missingId;
      }

      id = R.id.txtLiveRpm;
      TextView txtLiveRpm = ViewBindings.findChildViewById(rootView, id);
      if (txtLiveRpm == null) {
        break missingId;
      }

      id = R.id.txtLiveThrottle;
      TextView txtLiveThrottle = ViewBindings.findChildViewById(rootView, id);
      if (txtLiveThrottle == null) {
        break missingId;
      }

      id = R.id.txtPrereqBanner;
      TextView txtPrereqBanner = ViewBindings.findChildViewById(rootView, id);
      if (txtPrereqBanner == null) {
        break missingId;
      }

      id = R.id.txtStepInstruction;
      TextView txtStepInstruction = ViewBindings.findChildViewById(rootView, id);
      if (txtStepInstruction == null) {
        break missingId;
      }

      id = R.id.txtStepTitle;
      TextView txtStepTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtStepTitle == null) {
        break missingId;
      }

      // The argument list mirrors the constructor's parameter order. Any view added to the layout
      // needs a matching lookup above and a new slot here and there.
      return new ActivityIdleLearningBinding((LinearLayout) rootView, badgeBattery, badgeCoolant,
          badgeRpm, badgeThrottle, btnResetPedalGuide, btnSendEcuCommand, btnStartPedalGuide,
          progressStep, toolbar, txtCountdown, txtEcuCommandLog, txtLiveBattery, txtLiveCoolant,
          txtLiveRpm, txtLiveThrottle, txtPrereqBanner, txtStepInstruction, txtStepTitle);
    }
    // id still holds the value assigned just before the failed lookup. For example, if
    // txtCountdown is missing, the message ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
