/*
 * Binds the keyboard_view layout, a LinearLayout root with seven children (three Buttons, two
 * CheckBoxes and two TextViews), to public final fields. Either inflate overload inflates
 * R.layout.keyboard_view and hands the root to bind, which can also be called on a view inflated
 * by other code. bind resolves each ID in turn and builds the binding only when all seven exist;
 * the first ID that is missing is named in the NullPointerException it throws.
 */
package com.mitazo.mubr01.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mitazo.mubr01.demo.R;

public final class KeyboardViewBinding implements ViewBinding {
  /**
   * Set from a cast in bind, so keyboard_view must have a LinearLayout as its root.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Callers use these final fields directly, for example to set click listeners on the buttons or
   * read the checked state of kbDedupe and kbEnter; all are non-null after bind.
   */
  @NonNull
  public final Button kbConnect;

  @NonNull
  public final CheckBox kbDedupe;

  @NonNull
  public final CheckBox kbEnter;

  @NonNull
  public final TextView kbHint;

  @NonNull
  public final Button kbRead;

  @NonNull
  public final TextView kbStatus;

  @NonNull
  public final Button kbSwitch;

  /**
   * Private, so every instance comes through bind with all seven views already checked.
   */
  private KeyboardViewBinding(@NonNull LinearLayout rootView, @NonNull Button kbConnect,
      @NonNull CheckBox kbDedupe, @NonNull CheckBox kbEnter, @NonNull TextView kbHint,
      @NonNull Button kbRead, @NonNull TextView kbStatus, @NonNull Button kbSwitch) {
    this.rootView = rootView;
    this.kbConnect = kbConnect;
    this.kbDedupe = kbDedupe;
    this.kbEnter = kbEnter;
    this.kbHint = kbHint;
    this.kbRead = kbRead;
    this.kbStatus = kbStatus;
    this.kbSwitch = kbSwitch;
  }

  /**
   * Returns the root as a LinearLayout, the same object given to bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent and false, so the returned root is not attached to any container yet.
   */
  @NonNull
  public static KeyboardViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because addView is called on it.
   */
  @NonNull
  public static KeyboardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so LayoutInflater returns the keyboard layout root rather than parent,
    // which is what bind must receive.
    View root = inflater.inflate(R.layout.keyboard_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KeyboardViewBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    // Any break leaves this block with id set to the failed view; finishing the block returns the
    // binding.
    missingId: {
      // kbConnect is checked first and kbSwitch last, so with several views missing only the
      // earliest in this order is reported.
      id = R.id.kbConnect;
      Button kbConnect = ViewBindings.findChildViewById(rootView, id);
      if (kbConnect == null) {
        break missingId;
      }

      id = R.id.kbDedupe;
      CheckBox kbDedupe = ViewBindings.findChildViewById(rootView, id);
      if (kbDedupe == null) {
        break missingId;
      }

      id = R.id.kbEnter;
      CheckBox kbEnter = ViewBindings.findChildViewById(rootView, id);
      if (kbEnter == null) {
        break missingId;
      }

      id = R.id.kbHint;
      TextView kbHint = ViewBindings.findChildViewById(rootView, id);
      if (kbHint == null) {
        break missingId;
      }

      id = R.id.kbRead;
      Button kbRead = ViewBindings.findChildViewById(rootView, id);
      if (kbRead == null) {
        break missingId;
      }

      id = R.id.kbStatus;
      TextView kbStatus = ViewBindings.findChildViewById(rootView, id);
      if (kbStatus == null) {
        break missingId;
      }

      // Passing this last check means all seven views were found.
      id = R.id.kbSwitch;
      Button kbSwitch = ViewBindings.findChildViewById(rootView, id);
      if (kbSwitch == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, even when every
      // child exists.
      return new KeyboardViewBinding((LinearLayout) rootView, kbConnect, kbDedupe, kbEnter, kbHint,
          kbRead, kbStatus, kbSwitch);
    }
    // Resolves the failed integer ID to its resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
