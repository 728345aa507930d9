/*
 * Gives typed access to the 29 views of the fragment_settings layout, whose root is a ScrollView.
 * Both inflate overloads inflate that layout and pass the new tree to bind. bind can also be
 * called on its own for an existing tree. bind finds every view by id, one after another, and
 * returns a binding only when all of them exist; the first missing id ends the search and is
 * reported in a NullPointerException. The binding keeps references only: text, checked states,
 * spinner selections and seek bar progress stay in the views themselves.
 */
package com.seltanex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.seltanex.app.R;

/** ViewBinding for the fragment_settings layout. */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Set from the view given to bind after a cast to ScrollView. A ScrollView accepts only one
   * direct child, so every lookup in bind goes through that single child's subtree.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The public fields are final and never null once bind returns; reassigning views is impossible,
   * but each view's own state stays mutable.
   */
  @NonNull
  public final MaterialButton btnCustomPids;

  @NonNull
  public final MaterialButton btnPickDevice;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnServiceReminder;

  @NonNull
  public final EditText etHost;

  @NonNull
  public final EditText etMac;

  @NonNull
  public final EditText etPort;

  @NonNull
  public final LinearLayout layoutVolumeSettings;

  /**
   * rbBt, rbWifi and rgAdapter are looked up by separate ids and stored as independent fields; the
   * binding itself records no link between the group and the two buttons.
   */
  @NonNull
  public final RadioButton rbBt;

  @NonNull
  public final RadioButton rbWifi;

  @NonNull
  public final RadioGroup rgAdapter;

  @NonNull
  public final SeekBar sbVolume;

  @NonNull
  public final Spinner spLanguage;

  @NonNull
  public final Spinner spOdoSource;

  @NonNull
  public final Spinner spProtocol;

  @NonNull
  public final SwitchMaterial swAutoConnect;

  @NonNull
  public final SwitchMaterial swAutoVolume;

  @NonNull
  public final SwitchMaterial swBoot;

  @NonNull
  public final SwitchMaterial swKeepScreen;

  @NonNull
  public final SwitchMaterial swLog;

  @NonNull
  public final SwitchMaterial swLowPower;

  @NonNull
  public final SwitchMaterial swOpenDashboard;

  @NonNull
  public final SwitchMaterial swRestoreVolume;

  @NonNull
  public final SwitchMaterial swServicePrompt;

  @NonNull
  public final SwitchMaterial swSound;

  @NonNull
  public final SwitchMaterial swTts;

  @NonNull
  public final TextView txtVersion;

  @NonNull
  public final TextView txtVolumeLabel;

  @NonNull
  public final TextView txtVolumePercent;

  /**
   * Reached only from bind, which has already found and null-checked every argument; the
   * constructor copies the references and adds no checks.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnCustomPids, @NonNull MaterialButton btnPickDevice,
      @NonNull MaterialButton btnSave, @NonNull MaterialButton btnServiceReminder,
      @NonNull EditText etHost, @NonNull EditText etMac, @NonNull EditText etPort,
      @NonNull LinearLayout layoutVolumeSettings, @NonNull RadioButton rbBt,
      @NonNull RadioButton rbWifi, @NonNull RadioGroup rgAdapter, @NonNull SeekBar sbVolume,
      @NonNull Spinner spLanguage, @NonNull Spinner spOdoSource, @NonNull Spinner spProtocol,
      @NonNull SwitchMaterial swAutoConnect, @NonNull SwitchMaterial swAutoVolume,
      @NonNull SwitchMaterial swBoot, @NonNull SwitchMaterial swKeepScreen,
      @NonNull SwitchMaterial swLog, @NonNull SwitchMaterial swLowPower,
      @NonNull SwitchMaterial swOpenDashboard, @NonNull SwitchMaterial swRestoreVolume,
      @NonNull SwitchMaterial swServicePrompt, @NonNull SwitchMaterial swSound,
      @NonNull SwitchMaterial swTts, @NonNull TextView txtVersion,
      @NonNull TextView txtVolumeLabel, @NonNull TextView txtVolumePercent) {
    this.rootView = rootView;
    this.btnCustomPids = btnCustomPids;
    this.btnPickDevice = btnPickDevice;
    this.btnSave = btnSave;
    this.btnServiceReminder = btnServiceReminder;
    this.etHost = etHost;
    this.etMac = etMac;
    this.etPort = etPort;
    this.layoutVolumeSettings = layoutVolumeSettings;
    this.rbBt = rbBt;
    this.rbWifi = rbWifi;
    this.rgAdapter = rgAdapter;
    this.sbVolume = sbVolume;
    this.spLanguage = spLanguage;
    this.spOdoSource = spOdoSource;
    this.spProtocol = spProtocol;
    this.swAutoConnect = swAutoConnect;
    this.swAutoVolume = swAutoVolume;
    this.swBoot = swBoot;
    this.swKeepScreen = swKeepScreen;
    this.swLog = swLog;
    this.swLowPower = swLowPower;
    this.swOpenDashboard = swOpenDashboard;
    this.swRestoreVolume = swRestoreVolume;
    this.swServicePrompt = swServicePrompt;
    this.swSound = swSound;
    this.swTts = swTts;
    this.txtVersion = txtVersion;
    this.txtVolumeLabel = txtVolumeLabel;
    this.txtVolumePercent = txtVolumePercent;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the ScrollView held in rootView, using a covariant override of the View-typed
    // interface method.
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the returned root has no layout params
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching it lets the inflater derive the root's layout
    // params from parent while still returning the root itself. The next lines handle attaching
    // separately.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // attachToParent true is only valid with a non-null parent, since addView is called on parent
    // with no check.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so a missing view throws while the root is already a child of
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, which is reported below.
    int id;
    // Labeled block whose end is a jump target. A break skips the remaining lookups and the
    // constructor call and lands on the error path. For instance, if etHost is found but etMac is
    // not, the block is left with id holding R.id.etMac and etPort is never searched for.
    missingId: {
      // id is updated before each search so that, when a break happens, it already names the view
      // that failed.
      id = R.id.btnCustomPids;
      // The lookup searches the children of rootView and their descendants, not rootView itself.
      // The result is cast to the variable's type on assignment, so a view with this id but of the
      // wrong class throws ClassCastException rather than taking the break.
      MaterialButton btnCustomPids = ViewBindings.findChildViewById(rootView, id);
      if (btnCustomPids == null) {
        break missingId;
      }

      id = R.id.btnPickDevice;
      MaterialButton btnPickDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnPickDevice == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnServiceReminder;
      MaterialButton btnServiceReminder = ViewBindings.findChildViewById(rootView, id);
      if (btnServiceReminder == null) {
        break missingId;
      }

      id = R.id.etHost;
      EditText etHost = ViewBindings.findChildViewById(rootView, id);
      if (etHost == null) {
        break missingId;
      }

      id = R.id.etMac;
      EditText etMac = ViewBindings.findChildViewById(rootView, id);
      if (etMac == null) {
        break missingId;
      }

      id = R.id.etPort;
      EditText etPort = ViewBindings.findChildViewById(rootView, id);
      if (etPort == null) {
        break missingId;
      }

      id = R.id.layoutVolumeSettings;
      LinearLayout layoutVolumeSettings = ViewBindings.findChildViewById(rootView, id);
      if (layoutVolumeSettings == null) {
        break missingId;
      }

      id = R.id.rbBt;
      RadioButton rbBt = ViewBindings.findChildViewById(rootView, id);
      if (rbBt == null) {
        break missingId;
      }

      id = R.id.rbWifi;
      RadioButton rbWifi = ViewBindings.findChildViewById(rootView, id);
      if (rbWifi == null) {
        break missingId;
      }

      id = R.id.rgAdapter;
      RadioGroup rgAdapter = ViewBindings.findChildViewById(rootView, id);
      if (rgAdapter == null) {
        break missingId;
      }

      id = R.id.sbVolume;
      SeekBar sbVolume = ViewBindings.findChildViewById(rootView, id);
      if (sbVolume == null) {
        break missingId;
      }

      id = R.id.spLanguage;
      Spinner spLanguage = ViewBindings.findChildViewById(rootView, id);
      if (spLanguage == null) {
        break missingId;
      }

      id = R.id.spOdoSource;
      Spinner spOdoSource = ViewBindings.findChildViewById(rootView, id);
      if (spOdoSource == null) {
        break missingId;
      }

      id = R.id.spProtocol;
      Spinner spProtocol = ViewBindings.findChildViewById(rootView, id);
      if (spProtocol == null) {
        break missingId;
      }

      id = R.id.swAutoConnect;
      SwitchMaterial swAutoConnect = ViewBindings.findChildViewById(rootView, id);
      if (swAutoConnect == null) {
        break missingId;
      }

      id = R.id.swAutoVolume;
      SwitchMaterial swAutoVolume = ViewBindings.findChildViewById(rootView, id);
      if (swAutoVolume == null) {
        break missingId;
      }

      id = R.id.swBoot;
      SwitchMaterial swBoot = ViewBindings.findChildViewById(rootView, id);
      if (swBoot == null) {
        break missingId;
      }

      id = R.id.swKeepScreen;
      SwitchMaterial swKeepScreen = ViewBindings.findChildViewById(rootView, id);
      if (swKeepScreen == null) {
        break missingId;
      }

      id = R.id.swLog;
      SwitchMaterial swLog = ViewBindings.findChildViewById(rootView, id);
      if (swLog == null) {
        break missingId;
      }

      id = R.id.swLowPower;
      SwitchMaterial swLowPower = ViewBindings.findChildViewById(rootView, id);
      if (swLowPower == null) {
        break missingId;
      }

      id = R.id.swOpenDashboard;
      SwitchMaterial swOpenDashboard = ViewBindings.findChildViewById(rootView, id);
      if (swOpenDashboard == null) {
        break missingId;
      }

      id = R.id.swRestoreVolume;
      SwitchMaterial swRestoreVolume = ViewBindings.findChildViewById(rootView, id);
      if (swRestoreVolume == null) {
        break missingId;
      }

      id = R.id.swServicePrompt;
      SwitchMaterial swServicePrompt = ViewBindings.findChildViewById(rootView, id);
      if (swServicePrompt == null) {
        break missingId;
      }

      id = R.id.swSound;
      SwitchMaterial swSound = ViewBindings.findChildViewById(rootView, id);
      if (swSound == null) {
        break missingId;
      }

      id = R.id.swTts;
      SwitchMaterial swTts = ViewBindings.findChildViewById(rootView, id);
      if (swTts == null) {
        break missingId;
      }

      id = R.id.txtVersion;
      TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtVersion == null) {
        break missingId;
      }

      id = R.id.txtVolumeLabel;
      TextView txtVolumeLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtVolumeLabel == null) {
        break missingId;
      }

      id = R.id.txtVolumePercent;
      TextView txtVolumePercent = ViewBindings.findChildViewById(rootView, id);
      if (txtVolumePercent == null) {
        break missingId;
      }

      // Casting the root to ScrollView is the last step; a root of another type fails here with
      // ClassCastException even though all 29 child lookups succeeded.
      return new FragmentSettingsBinding((ScrollView) rootView, btnCustomPids, btnPickDevice,
          btnSave, btnServiceReminder, etHost, etMac, etPort, layoutVolumeSettings, rbBt, rbWifi,
          rgAdapter, sbVolume, spLanguage, spOdoSource, spProtocol, swAutoConnect, swAutoVolume,
          swBoot, swKeepScreen, swLog, swLowPower, swOpenDashboard, swRestoreVolume,
          swServicePrompt, swSound, swTts, txtVersion, txtVolumeLabel, txtVolumePercent);
    }
    // The id is turned into its full resource name, such as "com.seltanex.app:id/etPort", so the
    // failure points to the view by name.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so callers can rely on every field of a returned binding
    // being non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
