/*
 * Binds the tag operations layout, a NestedScrollView holding 14 child views (four buttons, six
 * text fields, three spinners and one text view), to typed final references. Both inflate
 * overloads inflate R.layout.fragment_tagops and pass the root to bind, which is also public for
 * views inflated elsewhere. bind checks every ID in a fixed order and builds the binding only when
 * all are found; otherwise it throws with the name of the first missing ID.
 */
package com.mitazo.mubr01.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.mitazo.mubr01.demo.R;

/**
 * Implementing ViewBinding exposes the root through getRoot for code that only knows that
 * interface.
 */
public final class FragmentTagopsBinding implements ViewBinding {
  /**
   * Private and reached through getRoot; it is set from a cast in bind, so the layout root must be
   * a NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Public final fields let callers wire the buttons, read the text fields and spinners and update
   * txtReadResult directly; each is non-null once bind returns.
   */
  @NonNull
  public final MaterialButton btnKill;

  @NonNull
  public final MaterialButton btnLock;

  @NonNull
  public final MaterialButton btnRead;

  @NonNull
  public final MaterialButton btnWrite;

  @NonNull
  public final EditText edAccessPwd;

  @NonNull
  public final EditText edData;

  @NonNull
  public final EditText edEpcFilter;

  @NonNull
  public final EditText edKillPwd;

  @NonNull
  public final EditText edWordAddr;

  @NonNull
  public final EditText edWordCount;

  @NonNull
  public final Spinner spBank;

  @NonNull
  public final Spinner spLockOp;

  @NonNull
  public final Spinner spLockRegion;

  @NonNull
  public final TextView txtReadResult;

  /**
   * Reachable only from bind, which passes the 14 views after each has passed its null check.
   */
  private FragmentTagopsBinding(@NonNull NestedScrollView rootView, @NonNull MaterialButton btnKill,
      @NonNull MaterialButton btnLock, @NonNull MaterialButton btnRead,
      @NonNull MaterialButton btnWrite, @NonNull EditText edAccessPwd, @NonNull EditText edData,
      @NonNull EditText edEpcFilter, @NonNull EditText edKillPwd, @NonNull EditText edWordAddr,
      @NonNull EditText edWordCount, @NonNull Spinner spBank, @NonNull Spinner spLockOp,
      @NonNull Spinner spLockRegion, @NonNull TextView txtReadResult) {
    this.rootView = rootView;
    this.btnKill = btnKill;
    this.btnLock = btnLock;
    this.btnRead = btnRead;
    this.btnWrite = btnWrite;
    this.edAccessPwd = edAccessPwd;
    this.edData = edData;
    this.edEpcFilter = edEpcFilter;
    this.edKillPwd = edKillPwd;
    this.edWordAddr = edWordAddr;
    this.edWordCount = edWordCount;
    this.spBank = spBank;
    this.spLockOp = spLockOp;
    this.spLockRegion = spLockRegion;
    this.txtReadResult = txtReadResult;
  }

  /**
   * Narrows the return type to NestedScrollView, the same object given to bind.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent and false, leaving the returned root unattached for the caller to place.
   */
  @NonNull
  public static FragmentTagopsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, since addView is then called on it.
   */
  @NonNull
  public static FragmentTagopsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false here because a true value would make LayoutInflater return parent,
    // not the layout root that bind expects.
    View root = inflater.inflate(R.layout.fragment_tagops, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up btnKill first and txtReadResult last; the first absent ID stops the search, so only
   * that one is named in the error.
   */
  @NonNull
  public static FragmentTagopsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its ID can be reported.
    int id;
    // Leaving this block by break is the failure path; completing it returns the finished binding.
    missingId: {
      // Storing the ID before the lookup keeps it available for the error message after a break.
      id = R.id.btnKill;
      MaterialButton btnKill = ViewBindings.findChildViewById(rootView, id);
      if (btnKill == null) {
        break missingId;
      }

      id = R.id.btnLock;
      MaterialButton btnLock = ViewBindings.findChildViewById(rootView, id);
      if (btnLock == null) {
        break missingId;
      }

      id = R.id.btnRead;
      MaterialButton btnRead = ViewBindings.findChildViewById(rootView, id);
      if (btnRead == null) {
        break missingId;
      }

      id = R.id.btnWrite;
      MaterialButton btnWrite = ViewBindings.findChildViewById(rootView, id);
      if (btnWrite == null) {
        break missingId;
      }

      id = R.id.edAccessPwd;
      EditText edAccessPwd = ViewBindings.findChildViewById(rootView, id);
      if (edAccessPwd == null) {
        break missingId;
      }

      id = R.id.edData;
      EditText edData = ViewBindings.findChildViewById(rootView, id);
      if (edData == null) {
        break missingId;
      }

      id = R.id.edEpcFilter;
      EditText edEpcFilter = ViewBindings.findChildViewById(rootView, id);
      if (edEpcFilter == null) {
        break missingId;
      }

      id = R.id.edKillPwd;
      EditText edKillPwd = ViewBindings.findChildViewById(rootView, id);
      if (edKillPwd == null) {
        break missingId;
      }

      id = R.id.edWordAddr;
      EditText edWordAddr = ViewBindings.findChildViewById(rootView, id);
      if (edWordAddr == null) {
        break missingId;
      }

      id = R.id.edWordCount;
      EditText edWordCount = ViewBindings.findChildViewById(rootView, id);
      if (edWordCount == null) {
        break missingId;
      }

      id = R.id.spBank;
      Spinner spBank = ViewBindings.findChildViewById(rootView, id);
      if (spBank == null) {
        break missingId;
      }

      id = R.id.spLockOp;
      Spinner spLockOp = ViewBindings.findChildViewById(rootView, id);
      if (spLockOp == null) {
        break missingId;
      }

      id = R.id.spLockRegion;
      Spinner spLockRegion = ViewBindings.findChildViewById(rootView, id);
      if (spLockRegion == null) {
        break missingId;
      }

      // txtReadResult is the final check; passing it means all 14 views exist.
      id = R.id.txtReadResult;
      TextView txtReadResult = ViewBindings.findChildViewById(rootView, id);
      if (txtReadResult == null) {
        break missingId;
      }

      // Casting to NestedScrollView throws ClassCastException if the root is another type, even
      // when every child was found.
      return new FragmentTagopsBinding((NestedScrollView) rootView, btnKill, btnLock, btnRead,
          btnWrite, edAccessPwd, edData, edEpcFilter, edKillPwd, edWordAddr, edWordCount, spBank,
          spLockOp, spLockRegion, txtReadResult);
    }
    // Resolves the failing integer ID to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is returned; the exception stops the caller from using any of the views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
