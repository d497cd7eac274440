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
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.mitazo.mubr01.demo.R;

/**
 * Binding for R.layout.activity_main: the connection bar, the tabs and the pager. All fields are
 * non-null once bind returns.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final TextView txtConn;

  @NonNull
  public final TextView txtConnSub;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnConnect,
      @NonNull ViewPager2 pager, @NonNull TabLayout tabs, @NonNull TextView txtConn,
      @NonNull TextView txtConnSub) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.pager = pager;
    this.tabs = tabs;
    this.txtConn = txtConn;
    this.txtConnSub = txtConnSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      id = R.id.btnConnect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.txtConn;
      TextView txtConn = ViewBindings.findChildViewById(rootView, id);
      if (txtConn == null) {
        break missingId;
      }

      id = R.id.txtConnSub;
      TextView txtConnSub = ViewBindings.findChildViewById(rootView, id);
      if (txtConnSub == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, btnConnect, pager, tabs, txtConn,
          txtConnSub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
