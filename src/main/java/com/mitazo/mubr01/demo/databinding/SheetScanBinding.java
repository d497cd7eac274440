/*
 * Binds the sheet_scan layout, a LinearLayout root with a RecyclerView listDevices and a TextView
 * txtScanStatus, to final typed fields. inflate reads R.layout.sheet_scan and passes the root to
 * bind, which returns a binding only when both IDs resolve; otherwise it throws
 * NullPointerException naming the first missing ID.
 */
package com.mitazo.mubr01.demo.databinding;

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

import com.mitazo.mubr01.demo.R;

public final class SheetScanBinding implements ViewBinding {
  /**
   * Comes from a cast in bind, so sheet_scan's root must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Callers use this list view directly, for example to set its adapter and layout manager.
   */
  @NonNull
  public final RecyclerView listDevices;

  @NonNull
  public final TextView txtScanStatus;

  private SheetScanBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView listDevices,
      @NonNull TextView txtScanStatus) {
    this.rootView = rootView;
    this.listDevices = listDevices;
    this.txtScanStatus = txtScanStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Returns the sheet detached because the parent is null and attachToParent is false.
   */
  @NonNull
  public static SheetScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the sheet root, not parent, reaches bind; when
    // attaching, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.sheet_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * listDevices is checked before txtScanStatus, and the first missing ID ends the search.
   */
  @NonNull
  public static SheetScanBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      id = R.id.listDevices;
      RecyclerView listDevices = ViewBindings.findChildViewById(rootView, id);
      if (listDevices == null) {
        break missingId;
      }

      id = R.id.txtScanStatus;
      TextView txtScanStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtScanStatus == null) {
        break missingId;
      }

      // Reached only when both views exist; the cast fails if the root is not a LinearLayout.
      return new SheetScanBinding((LinearLayout) rootView, listDevices, txtScanStatus);
    }
    // Turns the failed integer ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
