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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mitazo.mubr01.demo.R;

/**
 * Binding for R.layout.fragment_inventory: the inventory buttons, the sound switch, the summary
 * and the tag list. All fields are non-null once bind returns.
 */
public final class FragmentInventoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final MaterialButton btnExportExcel;

  @NonNull
  public final MaterialButton btnExportPdf;

  @NonNull
  public final MaterialButton btnInventory;

  @NonNull
  public final RecyclerView listTags;

  @NonNull
  public final SwitchMaterial swSound;

  @NonNull
  public final TextView txtSummary;

  private FragmentInventoryBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnClear, @NonNull MaterialButton btnExportExcel,
      @NonNull MaterialButton btnExportPdf, @NonNull MaterialButton btnInventory,
      @NonNull RecyclerView listTags, @NonNull SwitchMaterial swSound,
      @NonNull TextView txtSummary) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnExportExcel = btnExportExcel;
    this.btnExportPdf = btnExportPdf;
    this.btnInventory = btnInventory;
    this.listTags = listTags;
    this.swSound = swSound;
    this.txtSummary = txtSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInventoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInventoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_inventory, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInventoryBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      id = R.id.btnClear;
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnExportExcel;
      MaterialButton btnExportExcel = ViewBindings.findChildViewById(rootView, id);
      if (btnExportExcel == null) {
        break missingId;
      }

      id = R.id.btnExportPdf;
      MaterialButton btnExportPdf = ViewBindings.findChildViewById(rootView, id);
      if (btnExportPdf == null) {
        break missingId;
      }

      id = R.id.btnInventory;
      MaterialButton btnInventory = ViewBindings.findChildViewById(rootView, id);
      if (btnInventory == null) {
        break missingId;
      }

      id = R.id.listTags;
      RecyclerView listTags = ViewBindings.findChildViewById(rootView, id);
      if (listTags == null) {
        break missingId;
      }

      id = R.id.swSound;
      SwitchMaterial swSound = ViewBindings.findChildViewById(rootView, id);
      if (swSound == null) {
        break missingId;
      }

      id = R.id.txtSummary;
      TextView txtSummary = ViewBindings.findChildViewById(rootView, id);
      if (txtSummary == null) {
        break missingId;
      }

      return new FragmentInventoryBinding((LinearLayout) rootView, btnClear, btnExportExcel,
          btnExportPdf, btnInventory, listTags, swSound, txtSummary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
