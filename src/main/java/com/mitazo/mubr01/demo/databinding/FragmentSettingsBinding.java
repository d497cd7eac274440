/*
 * Binds the settings screen layout to typed references for its 22 child views under a
 * NestedScrollView root, so screen code can reach its buttons, text fields, radio controls,
 * sliders, spinners and labels without repeated lookups. Callers get an instance from either
 * inflate overload, which inflates R.layout.fragment_settings and hands the root to bind, or by
 * calling bind on a view that is already inflated. bind resolves every child ID before it calls
 * the private constructor, so a returned object never holds a null reference. An instance holds no
 * state beyond these final references.
 */
package com.mitazo.mubr01.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.mitazo.mubr01.demo.R;

/**
 * Implementing ViewBinding lets code that only knows the ViewBinding interface still reach the
 * root view through getRoot.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot; bind casts the view it is given to
   * NestedScrollView, so the layout's top element must be of that type.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * The child view fields are public and final: callers read them directly to set listeners or
   * values, and none can be reassigned once the binding is built.
   */
  @NonNull
  public final MaterialButton btnApplyGen2;

  @NonNull
  public final MaterialButton btnApplyMode;

  @NonNull
  public final MaterialButton btnApplyPower;

  @NonNull
  public final MaterialButton btnApplyRegion;

  @NonNull
  public final MaterialButton btnChooseKeyboard;

  @NonNull
  public final MaterialButton btnEnableKeyboard;

  @NonNull
  public final MaterialButton btnReadName;

  @NonNull
  public final MaterialButton btnSavePermanent;

  @NonNull
  public final MaterialButton btnSetName;

  @NonNull
  public final EditText edDeviceName;

  @NonNull
  public final EditText edStaticQ;

  @NonNull
  public final RadioButton rbActive;

  @NonNull
  public final RadioButton rbPassive;

  @NonNull
  public final RadioGroup rgMode;

  @NonNull
  public final Slider sliderRead;

  @NonNull
  public final Slider sliderWrite;

  @NonNull
  public final Spinner spQ;

  @NonNull
  public final Spinner spRegion;

  @NonNull
  public final Spinner spSession;

  @NonNull
  public final Spinner spTarget;

  @NonNull
  public final TextView txtReadPower;

  @NonNull
  public final TextView txtWritePower;

  /**
   * Private so that bind is the only way to build an instance; bind passes the views in the same
   * order as this parameter list, each one already checked for null.
   */
  private FragmentSettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnApplyGen2, @NonNull MaterialButton btnApplyMode,
      @NonNull MaterialButton btnApplyPower, @NonNull MaterialButton btnApplyRegion,
      @NonNull MaterialButton btnChooseKeyboard, @NonNull MaterialButton btnEnableKeyboard,
      @NonNull MaterialButton btnReadName, @NonNull MaterialButton btnSavePermanent,
      @NonNull MaterialButton btnSetName, @NonNull EditText edDeviceName,
      @NonNull EditText edStaticQ, @NonNull RadioButton rbActive, @NonNull RadioButton rbPassive,
      @NonNull RadioGroup rgMode, @NonNull Slider sliderRead, @NonNull Slider sliderWrite,
      @NonNull Spinner spQ, @NonNull Spinner spRegion, @NonNull Spinner spSession,
      @NonNull Spinner spTarget, @NonNull TextView txtReadPower, @NonNull TextView txtWritePower) {
    this.rootView = rootView;
    this.btnApplyGen2 = btnApplyGen2;
    this.btnApplyMode = btnApplyMode;
    this.btnApplyPower = btnApplyPower;
    this.btnApplyRegion = btnApplyRegion;
    this.btnChooseKeyboard = btnChooseKeyboard;
    this.btnEnableKeyboard = btnEnableKeyboard;
    this.btnReadName = btnReadName;
    this.btnSavePermanent = btnSavePermanent;
    this.btnSetName = btnSetName;
    this.edDeviceName = edDeviceName;
    this.edStaticQ = edStaticQ;
    this.rbActive = rbActive;
    this.rbPassive = rbPassive;
    this.rgMode = rgMode;
    this.sliderRead = sliderRead;
    this.sliderWrite = sliderWrite;
    this.spQ = spQ;
    this.spRegion = spRegion;
    this.spSession = spSession;
    this.spTarget = spTarget;
    this.txtReadPower = txtReadPower;
    this.txtWritePower = txtWritePower;
  }

  /**
   * Returns NestedScrollView rather than plain View, so callers that need scroll methods avoid a
   * cast; it is the same view object that was passed to bind.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Shortcut for a detached tree: it passes a null parent and false, so the root's layout_
   * attributes from the XML are not turned into layout params until the caller adds the view to a
   * container.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Combines inflating and binding; when attachToParent is true, parent must be non-null because
   * addView is called on it.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, because LayoutInflater would otherwise
    // return parent instead of the layout's own root, and bind needs that root; a non-null parent
    // still supplies layout params for it.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs bind on the layout root in both cases, so a missing child fails here even after the
    // root has already been added to parent.
    return bind(root);
  }

  /**
   * Works on any view whose subtree holds this layout's IDs; lookups run in the order written and
   * stop at the first absent ID, so if btnApplyGen2 and btnApplyMode were both missing only
   * btnApplyGen2 would be reported.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    // The labeled block is the only path that succeeds: reaching its end builds the binding, and
    // any break skips that return and falls through to the error code below with id still set.
    missingId: {
      // id is set before each lookup so that after a break it names exactly the view that failed.
      id = R.id.btnApplyGen2;
      // findChildViewById searches the descendants of rootView by ID and yields null when nothing
      // matches, which is what each check below relies on.
      MaterialButton btnApplyGen2 = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyGen2 == null) {
        break missingId;
      }

      id = R.id.btnApplyMode;
      MaterialButton btnApplyMode = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyMode == null) {
        break missingId;
      }

      id = R.id.btnApplyPower;
      MaterialButton btnApplyPower = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyPower == null) {
        break missingId;
      }

      id = R.id.btnApplyRegion;
      MaterialButton btnApplyRegion = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyRegion == null) {
        break missingId;
      }

      id = R.id.btnChooseKeyboard;
      MaterialButton btnChooseKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseKeyboard == null) {
        break missingId;
      }

      id = R.id.btnEnableKeyboard;
      MaterialButton btnEnableKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (btnEnableKeyboard == null) {
        break missingId;
      }

      id = R.id.btnReadName;
      MaterialButton btnReadName = ViewBindings.findChildViewById(rootView, id);
      if (btnReadName == null) {
        break missingId;
      }

      id = R.id.btnSavePermanent;
      MaterialButton btnSavePermanent = ViewBindings.findChildViewById(rootView, id);
      if (btnSavePermanent == null) {
        break missingId;
      }

      id = R.id.btnSetName;
      MaterialButton btnSetName = ViewBindings.findChildViewById(rootView, id);
      if (btnSetName == null) {
        break missingId;
      }

      id = R.id.edDeviceName;
      EditText edDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (edDeviceName == null) {
        break missingId;
      }

      id = R.id.edStaticQ;
      EditText edStaticQ = ViewBindings.findChildViewById(rootView, id);
      if (edStaticQ == null) {
        break missingId;
      }

      id = R.id.rbActive;
      RadioButton rbActive = ViewBindings.findChildViewById(rootView, id);
      if (rbActive == null) {
        break missingId;
      }

      id = R.id.rbPassive;
      RadioButton rbPassive = ViewBindings.findChildViewById(rootView, id);
      if (rbPassive == null) {
        break missingId;
      }

      // The radio group and its two buttons are looked up as separate IDs, so each of the three
      // must be present in the layout.
      id = R.id.rgMode;
      RadioGroup rgMode = ViewBindings.findChildViewById(rootView, id);
      if (rgMode == null) {
        break missingId;
      }

      id = R.id.sliderRead;
      Slider sliderRead = ViewBindings.findChildViewById(rootView, id);
      if (sliderRead == null) {
        break missingId;
      }

      id = R.id.sliderWrite;
      Slider sliderWrite = ViewBindings.findChildViewById(rootView, id);
      if (sliderWrite == null) {
        break missingId;
      }

      id = R.id.spQ;
      Spinner spQ = ViewBindings.findChildViewById(rootView, id);
      if (spQ == null) {
        break missingId;
      }

      id = R.id.spRegion;
      Spinner spRegion = ViewBindings.findChildViewById(rootView, id);
      if (spRegion == null) {
        break missingId;
      }

      id = R.id.spSession;
      Spinner spSession = ViewBindings.findChildViewById(rootView, id);
      if (spSession == null) {
        break missingId;
      }

      id = R.id.spTarget;
      Spinner spTarget = ViewBindings.findChildViewById(rootView, id);
      if (spTarget == null) {
        break missingId;
      }

      id = R.id.txtReadPower;
      TextView txtReadPower = ViewBindings.findChildViewById(rootView, id);
      if (txtReadPower == null) {
        break missingId;
      }

      // txtWritePower is the last required view; passing this check means all 22 lookups
      // succeeded.
      id = R.id.txtWritePower;
      TextView txtWritePower = ViewBindings.findChildViewById(rootView, id);
      if (txtWritePower == null) {
        break missingId;
      }

      // The cast assumes the root is a NestedScrollView; a root of another type throws
      // ClassCastException here even when every child was found.
      return new FragmentSettingsBinding((NestedScrollView) rootView, btnApplyGen2, btnApplyMode,
          btnApplyPower, btnApplyRegion, btnChooseKeyboard, btnEnableKeyboard, btnReadName,
          btnSavePermanent, btnSetName, edDeviceName, edStaticQ, rbActive, rbPassive, rgMode,
          sliderRead, sliderWrite, spQ, spRegion, spSession, spTarget, txtReadPower, txtWritePower);
    }
    // Turns the numeric ID of the failed lookup into its resource name, so the message shows a
    // readable identifier rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The error is thrown as NullPointerException and no partial binding is returned, so a caller
    // never receives an object with any view absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
