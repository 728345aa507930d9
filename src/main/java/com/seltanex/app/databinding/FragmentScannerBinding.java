/*
 * Binds the views of the fragment_scanner layout to typed fields so callers reach them without
 * repeated id lookups. Callers either inflate the layout through one of the inflate overloads,
 * which pass the new tree to bind, or call bind directly on a tree they already hold. bind looks
 * up each of the 24 child views by id in a fixed order. It builds the binding only when every
 * lookup succeeds and otherwise throws, so a returned binding never holds a missing view.
 */
package com.seltanex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.seltanex.app.R;

/** ViewBinding for the fragment_scanner layout. */
public final class FragmentScannerBinding implements ViewBinding {
  /**
   * The same object that was passed to bind, after bind has cast it to LinearLayout; it is exposed
   * only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field is final and set once in the constructor, so it points to the same view
   * for the life of this binding. None is null, because bind creates an instance only after every
   * lookup has returned a view.
   */
  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final MaterialButton btnConsole;

  @NonNull
  public final MaterialButton btnFreeze;

  @NonNull
  public final MaterialButton btnIdleLearn;

  @NonNull
  public final MaterialButton btnInfo;

  @NonNull
  public final MaterialButton btnPending;

  @NonNull
  public final MaterialButton btnPermanent;

  @NonNull
  public final MaterialButton btnReadiness;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final MaterialButton btnStored;

  @NonNull
  public final MaterialButton btnSupported;

  @NonNull
  public final MaterialButton chip0100;

  @NonNull
  public final MaterialButton chip0500;

  @NonNull
  public final MaterialButton chip0600;

  @NonNull
  public final MaterialButton chip0902;

  @NonNull
  public final MaterialButton chip221101;

  @NonNull
  public final MaterialButton chip221201;

  @NonNull
  public final MaterialButton chipAti;

  @NonNull
  public final MaterialButton chipAtrv;

  @NonNull
  public final LinearLayout consoleBar;

  @NonNull
  public final EditText etCommand;

  @NonNull
  public final TextView txtInfo;

  @NonNull
  public final TextView txtResult;

  @NonNull
  public final TextView txtStatus;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null;
   * the constructor stores the references as given and checks nothing itself.
   */
  private FragmentScannerBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnClear,
      @NonNull MaterialButton btnConsole, @NonNull MaterialButton btnFreeze,
      @NonNull MaterialButton btnIdleLearn, @NonNull MaterialButton btnInfo,
      @NonNull MaterialButton btnPending, @NonNull MaterialButton btnPermanent,
      @NonNull MaterialButton btnReadiness, @NonNull MaterialButton btnSend,
      @NonNull MaterialButton btnStored, @NonNull MaterialButton btnSupported,
      @NonNull MaterialButton chip0100, @NonNull MaterialButton chip0500,
      @NonNull MaterialButton chip0600, @NonNull MaterialButton chip0902,
      @NonNull MaterialButton chip221101, @NonNull MaterialButton chip221201,
      @NonNull MaterialButton chipAti, @NonNull MaterialButton chipAtrv,
      @NonNull LinearLayout consoleBar, @NonNull EditText etCommand, @NonNull TextView txtInfo,
      @NonNull TextView txtResult, @NonNull TextView txtStatus) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnConsole = btnConsole;
    this.btnFreeze = btnFreeze;
    this.btnIdleLearn = btnIdleLearn;
    this.btnInfo = btnInfo;
    this.btnPending = btnPending;
    this.btnPermanent = btnPermanent;
    this.btnReadiness = btnReadiness;
    this.btnSend = btnSend;
    this.btnStored = btnStored;
    this.btnSupported = btnSupported;
    this.chip0100 = chip0100;
    this.chip0500 = chip0500;
    this.chip0600 = chip0600;
    this.chip0902 = chip0902;
    this.chip221101 = chip221101;
    this.chip221201 = chip221201;
    this.chipAti = chipAti;
    this.chipAtrv = chipAtrv;
    this.consoleBar = consoleBar;
    this.etCommand = etCommand;
    this.txtInfo = txtInfo;
    this.txtResult = txtResult;
    this.txtStatus = txtStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Narrows the View return type of the interface to LinearLayout, so callers get the root's
    // real type without casting.
    return rootView;
  }

  @NonNull
  public static FragmentScannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build the root's layout params from
    // parent without adding it. The inflater therefore returns the layout's own root rather than
    // parent, and attaching is left to the next lines.
    View root = inflater.inflate(R.layout.fragment_scanner, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so if a lookup fails, the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentScannerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, which is reported below.
    int id;
    // Labeled block used as a jump target: every failed lookup breaks to the error path below, and
    // reaching the return at its end means all 24 views were found. For example, if btnClear and
    // btnConsole are found but btnFreeze is not, the break happens with id equal to R.id.btnFreeze
    // and no later lookup runs.
    missingId: {
      // id is assigned before each search, so at any break it names the view that was just looked
      // for.
      id = R.id.btnClear;
      // findChildViewById searches the children of rootView and their subtrees. Its generic result
      // is cast to the declared type on assignment, so a view with this id but a different class
      // throws ClassCastException instead of breaking out of the block.
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnConsole;
      MaterialButton btnConsole = ViewBindings.findChildViewById(rootView, id);
      if (btnConsole == null) {
        break missingId;
      }

      id = R.id.btnFreeze;
      MaterialButton btnFreeze = ViewBindings.findChildViewById(rootView, id);
      if (btnFreeze == null) {
        break missingId;
      }

      id = R.id.btnIdleLearn;
      MaterialButton btnIdleLearn = ViewBindings.findChildViewById(rootView, id);
      if (btnIdleLearn == null) {
        break missingId;
      }

      id = R.id.btnInfo;
      MaterialButton btnInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnInfo == null) {
        break missingId;
      }

      id = R.id.btnPending;
      MaterialButton btnPending = ViewBindings.findChildViewById(rootView, id);
      if (btnPending == null) {
        break missingId;
      }

      id = R.id.btnPermanent;
      MaterialButton btnPermanent = ViewBindings.findChildViewById(rootView, id);
      if (btnPermanent == null) {
        break missingId;
      }

      id = R.id.btnReadiness;
      MaterialButton btnReadiness = ViewBindings.findChildViewById(rootView, id);
      if (btnReadiness == null) {
        break missingId;
      }

      id = R.id.btnSend;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnStored;
      MaterialButton btnStored = ViewBindings.findChildViewById(rootView, id);
      if (btnStored == null) {
        break missingId;
      }

      id = R.id.btnSupported;
      MaterialButton btnSupported = ViewBindings.findChildViewById(rootView, id);
      if (btnSupported == null) {
        break missingId;
      }

      id = R.id.chip0100;
      MaterialButton chip0100 = ViewBindings.findChildViewById(rootView, id);
      if (chip0100 == null) {
        break missingId;
      }

      id = R.id.chip0500;
      MaterialButton chip0500 = ViewBindings.findChildViewById(rootView, id);
      if (chip0500 == null) {
        break missingId;
      }

      id = R.id.chip0600;
      MaterialButton chip0600 = ViewBindings.findChildViewById(rootView, id);
      if (chip0600 == null) {
        break missingId;
      }

      id = R.id.chip0902;
      MaterialButton chip0902 = ViewBindings.findChildViewById(rootView, id);
      if (chip0902 == null) {
        break missingId;
      }

      id = R.id.chip221101;
      MaterialButton chip221101 = ViewBindings.findChildViewById(rootView, id);
      if (chip221101 == null) {
        break missingId;
      }

      id = R.id.chip221201;
      MaterialButton chip221201 = ViewBindings.findChildViewById(rootView, id);
      if (chip221201 == null) {
        break missingId;
      }

      id = R.id.chipAti;
      MaterialButton chipAti = ViewBindings.findChildViewById(rootView, id);
      if (chipAti == null) {
        break missingId;
      }

      id = R.id.chipAtrv;
      MaterialButton chipAtrv = ViewBindings.findChildViewById(rootView, id);
      if (chipAtrv == null) {
        break missingId;
      }

      id = R.id.consoleBar;
      LinearLayout consoleBar = ViewBindings.findChildViewById(rootView, id);
      if (consoleBar == null) {
        break missingId;
      }

      id = R.id.etCommand;
      EditText etCommand = ViewBindings.findChildViewById(rootView, id);
      if (etCommand == null) {
        break missingId;
      }

      id = R.id.txtInfo;
      TextView txtInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtInfo == null) {
        break missingId;
      }

      id = R.id.txtResult;
      TextView txtResult = ViewBindings.findChildViewById(rootView, id);
      if (txtResult == null) {
        break missingId;
      }

      id = R.id.txtStatus;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here, after all child lookups have passed.
      return new FragmentScannerBinding((LinearLayout) rootView, btnClear, btnConsole, btnFreeze,
          btnIdleLearn, btnInfo, btnPending, btnPermanent, btnReadiness, btnSend, btnStored,
          btnSupported, chip0100, chip0500, chip0600, chip0902, chip221101, chip221201, chipAti,
          chipAtrv, consoleBar, etCommand, txtInfo, txtResult, txtStatus);
    }
    // getResourceName turns the numeric id into a "package:type/entry" name, such as
    // "com.seltanex.app:id/btnSend", so the message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // No value is returned on this path, so a caller either gets a fully populated binding or this
    // exception, never a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
