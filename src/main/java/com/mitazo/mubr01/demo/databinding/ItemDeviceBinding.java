/*
 * Binds the item_device layout, a LinearLayout root with two TextView children, txtAddr and
 * txtName, to final typed references. inflate reads R.layout.item_device and passes the root to
 * bind, which checks both IDs before building the binding and otherwise throws with the missing
 * ID's name.
 */
package com.mitazo.mubr01.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mitazo.mubr01.demo.R;

public final class ItemDeviceBinding implements ViewBinding {
  /**
   * Set from a cast in bind, so the layout root must be a LinearLayout or bind throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtAddr;

  @NonNull
  public final TextView txtName;

  private ItemDeviceBinding(@NonNull LinearLayout rootView, @NonNull TextView txtAddr,
      @NonNull TextView txtName) {
    this.rootView = rootView;
    this.txtAddr = txtAddr;
    this.txtName = txtName;
  }

  /**
   * Returns the LinearLayout root, the same object passed to bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent requires a non-null parent because addView is called on it.
   */
  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so the layout root, not parent, is returned; a non-null parent
    // still supplies its layout params.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * txtAddr is checked before txtName, so if both are missing the error names txtAddr.
   */
  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      id = R.id.txtAddr;
      TextView txtAddr = ViewBindings.findChildViewById(rootView, id);
      if (txtAddr == null) {
        break missingId;
      }

      id = R.id.txtName;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      // Reached only when both lookups return non-null views.
      return new ItemDeviceBinding((LinearLayout) rootView, txtAddr, txtName);
    }
    // Converts the failing ID into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
