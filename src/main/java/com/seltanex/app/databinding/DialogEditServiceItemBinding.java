/*
 * Bundles typed references to the eleven views of the service item edit dialog: two buttons, seven
 * text fields, a spinner and a label. inflate builds the layout without attaching it, adds it to
 * the given parent only when asked, and passes the root to bind. bind looks up every required view
 * in field order and builds the binding only when none is missing. Otherwise it throws a
 * NullPointerException naming the first missing resource. Fields are final and public, and getRoot
 * returns the ScrollView at the top of the layout.
 */
package com.seltanex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.seltanex.app.R;

public final class DialogEditServiceItemBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnDefaultKm;

  @NonNull
  public final MaterialButton btnDefaultMonths;

  @NonNull
  public final EditText etBrandSpec;

  @NonNull
  public final EditText etCapacity;

  @NonNull
  public final EditText etIntervalKm;

  @NonNull
  public final EditText etIntervalMonths;

  @NonNull
  public final EditText etLastOdo;

  @NonNull
  public final EditText etNotes;

  @NonNull
  public final EditText etWorkshop;

  @NonNull
  public final Spinner spMonthsAgo;

  @NonNull
  public final TextView txtOdoHint;

  /**
   * Reached only from bind, so a binding never holds a null view; each argument lands unchanged in
   * its field.
   */
  private DialogEditServiceItemBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnDefaultKm, @NonNull MaterialButton btnDefaultMonths,
      @NonNull EditText etBrandSpec, @NonNull EditText etCapacity, @NonNull EditText etIntervalKm,
      @NonNull EditText etIntervalMonths, @NonNull EditText etLastOdo, @NonNull EditText etNotes,
      @NonNull EditText etWorkshop, @NonNull Spinner spMonthsAgo, @NonNull TextView txtOdoHint) {
    this.rootView = rootView;
    this.btnDefaultKm = btnDefaultKm;
    this.btnDefaultMonths = btnDefaultMonths;
    this.etBrandSpec = etBrandSpec;
    this.etCapacity = etCapacity;
    this.etIntervalKm = etIntervalKm;
    this.etIntervalMonths = etIntervalMonths;
    this.etLastOdo = etLastOdo;
    this.etNotes = etNotes;
    this.etWorkshop = etWorkshop;
    this.spMonthsAgo = spMonthsAgo;
    this.txtOdoHint = txtOdoHint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditServiceItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditServiceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here, so attaching happens only through addView; attachToParent true
    // with a null parent throws a NullPointerException at that call.
    View root = inflater.inflate(R.layout.dialog_edit_service_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditServiceItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so the break on the first null leaves id pointing at that
    // view; with btnDefaultKm and txtOdoHint both missing, the message names btnDefaultKm.
    missingId: {
      id = R.id.btnDefaultKm;
      // A view found under this ID but of another class fails the assignment with a
      // ClassCastException rather than yielding null.
      MaterialButton btnDefaultKm = ViewBindings.findChildViewById(rootView, id);
      if (btnDefaultKm == null) {
        break missingId;
      }

      id = R.id.btnDefaultMonths;
      MaterialButton btnDefaultMonths = ViewBindings.findChildViewById(rootView, id);
      if (btnDefaultMonths == null) {
        break missingId;
      }

      id = R.id.etBrandSpec;
      EditText etBrandSpec = ViewBindings.findChildViewById(rootView, id);
      if (etBrandSpec == null) {
        break missingId;
      }

      id = R.id.etCapacity;
      EditText etCapacity = ViewBindings.findChildViewById(rootView, id);
      if (etCapacity == null) {
        break missingId;
      }

      id = R.id.etIntervalKm;
      EditText etIntervalKm = ViewBindings.findChildViewById(rootView, id);
      if (etIntervalKm == null) {
        break missingId;
      }

      id = R.id.etIntervalMonths;
      EditText etIntervalMonths = ViewBindings.findChildViewById(rootView, id);
      if (etIntervalMonths == null) {
        break missingId;
      }

      id = R.id.etLastOdo;
      EditText etLastOdo = ViewBindings.findChildViewById(rootView, id);
      if (etLastOdo == null) {
        break missingId;
      }

      id = R.id.etNotes;
      EditText etNotes = ViewBindings.findChildViewById(rootView, id);
      if (etNotes == null) {
        break missingId;
      }

      id = R.id.etWorkshop;
      EditText etWorkshop = ViewBindings.findChildViewById(rootView, id);
      if (etWorkshop == null) {
        break missingId;
      }

      id = R.id.spMonthsAgo;
      Spinner spMonthsAgo = ViewBindings.findChildViewById(rootView, id);
      if (spMonthsAgo == null) {
        break missingId;
      }

      id = R.id.txtOdoHint;
      TextView txtOdoHint = ViewBindings.findChildViewById(rootView, id);
      if (txtOdoHint == null) {
        break missingId;
      }

      // The ScrollView cast is checked last, after every child lookup has passed.
      return new DialogEditServiceItemBinding((ScrollView) rootView, btnDefaultKm, btnDefaultMonths,
          etBrandSpec, etCapacity, etIntervalKm, etIntervalMonths, etLastOdo, etNotes, etWorkshop,
          spMonthsAgo, txtOdoHint);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
