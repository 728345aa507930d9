/*
 * Gives typed, final references to the six input views of the alarm edit dialog layout, so callers
 * need not look them up by ID. Either inflate overload builds the layout and passes its root to
 * bind. bind looks up each required child and hands them to the private constructor only when all
 * are found. A missing view ends in a NullPointerException that names its resource, and getRoot
 * returns the ScrollView at the top of the layout.
 */
package com.seltanex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltanex.app.R;

public final class DialogAlarmEditBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText etHysteresis;

  @NonNull
  public final EditText etMessage;

  @NonNull
  public final EditText etSustain;

  @NonNull
  public final EditText etThreshold;

  @NonNull
  public final Spinner spDirection;

  @NonNull
  public final Spinner spPid;

  /**
   * Private, so every instance comes from bind after all six views were found.
   */
  private DialogAlarmEditBinding(@NonNull ScrollView rootView, @NonNull EditText etHysteresis,
      @NonNull EditText etMessage, @NonNull EditText etSustain, @NonNull EditText etThreshold,
      @NonNull Spinner spDirection, @NonNull Spinner spPid) {
    this.rootView = rootView;
    this.etHysteresis = etHysteresis;
    this.etMessage = etMessage;
    this.etSustain = etSustain;
    this.etThreshold = etThreshold;
    this.spDirection = spDirection;
    this.spPid = spPid;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAlarmEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAlarmEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false still lets parent supply layout params, and addView then
    // attaches the root, so attachToParent true with a null parent throws at that call.
    View root = inflater.inflate(R.layout.dialog_alarm_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAlarmEditBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before its lookup, so breaking out on the first null leaves id at that
    // view's ID; if etMessage and spPid are both absent, only etMessage is reported.
    missingId: {
      id = R.id.etHysteresis;
      EditText etHysteresis = ViewBindings.findChildViewById(rootView, id);
      if (etHysteresis == null) {
        break missingId;
      }

      id = R.id.etMessage;
      EditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.etSustain;
      EditText etSustain = ViewBindings.findChildViewById(rootView, id);
      if (etSustain == null) {
        break missingId;
      }

      id = R.id.etThreshold;
      EditText etThreshold = ViewBindings.findChildViewById(rootView, id);
      if (etThreshold == null) {
        break missingId;
      }

      id = R.id.spDirection;
      Spinner spDirection = ViewBindings.findChildViewById(rootView, id);
      if (spDirection == null) {
        break missingId;
      }

      id = R.id.spPid;
      Spinner spPid = ViewBindings.findChildViewById(rootView, id);
      if (spPid == null) {
        break missingId;
      }

      // The ScrollView cast runs only after all lookups succeed, and it throws ClassCastException
      // for any other root type.
      return new DialogAlarmEditBinding((ScrollView) rootView, etHysteresis, etMessage, etSustain,
          etThreshold, spDirection, spPid);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
