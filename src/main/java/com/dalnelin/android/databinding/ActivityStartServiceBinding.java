/*
 * Wraps the activity_start_service layout, whose root is a ConstraintLayout, with no child view
 * references, so getRoot is its only accessor.
 */
package com.dalnelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.dalnelin.android.R;

public final class ActivityStartServiceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private ActivityStartServiceBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStartServiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStartServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated detached. With attachToParent true, the given parent must be non-null, since
    // the root is added to it by hand.
    View root = inflater.inflate(R.layout.activity_start_service, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStartServiceBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The null check above is the only validation; this cast still throws ClassCastException if
    // the root is not a ConstraintLayout.
    return new ActivityStartServiceBinding((ConstraintLayout) rootView);
  }
}
