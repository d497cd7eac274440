/*
 * Binds the item_tag layout, a LinearLayout root with the TextViews txtEpc and txtMeta, to final
 * typed fields. inflate reads R.layout.item_tag and hands the root to bind; bind builds the
 * binding only when both IDs resolve and otherwise throws NullPointerException naming the first
 * missing one.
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

public final class ItemTagBinding implements ViewBinding {
  /**
   * Comes from a cast in bind, so the root of item_tag must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtEpc;

  @NonNull
  public final TextView txtMeta;

  private ItemTagBinding(@NonNull LinearLayout rootView, @NonNull TextView txtEpc,
      @NonNull TextView txtMeta) {
    this.rootView = rootView;
    this.txtEpc = txtEpc;
    this.txtMeta = txtMeta;
  }

  /**
   * Gives the LinearLayout type, so callers need no cast to use the root as a layout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the row is returned detached and the caller attaches it.
   */
  @NonNull
  public static ItemTagBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so that LayoutInflater returns the row root and not parent;
    // when attaching, parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.item_tag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookup order is txtEpc, then txtMeta; the first that is missing ends the search.
   */
  @NonNull
  public static ItemTagBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    missingId: {
      id = R.id.txtEpc;
      TextView txtEpc = ViewBindings.findChildViewById(rootView, id);
      if (txtEpc == null) {
        break missingId;
      }

      id = R.id.txtMeta;
      TextView txtMeta = ViewBindings.findChildViewById(rootView, id);
      if (txtMeta == null) {
        break missingId;
      }

      // Only reached when both text views were found.
      return new ItemTagBinding((LinearLayout) rootView, txtEpc, txtMeta);
    }
    // Turns the integer ID of the failed lookup into a resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
