/*
 * Binds the activity_link_method layout: a constraint-layout root plus a button, a text field, a
 * progress bar and a status text view. inflate creates the tree and passes its root to bind. bind
 * checks the four required ids in turn and builds the binding only when all are present; otherwise
 * it throws a NullPointerException naming the first absent id.
 */
package com.dalnelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.dalnelin.android.R;

public final class ActivityLinkMethodBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton connectAccountButton;

  @NonNull
  public final TextInputEditText deviceNameInput;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView statusText;

  private ActivityLinkMethodBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton connectAccountButton, @NonNull TextInputEditText deviceNameInput,
      @NonNull ProgressBar progressBar, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.connectAccountButton = connectAccountButton;
    this.deviceNameInput = deviceNameInput;
    this.progressBar = progressBar;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLinkMethodBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent and no attaching; placing getRoot is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLinkMethodBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater. When it is true, the root is added by hand,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_link_method, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLinkMethodBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.connectAccountButton;
      // Lookups run in field order, so if several ids are missing only the first one, starting
      // here, appears in the error.
      MaterialButton connectAccountButton = ViewBindings.findChildViewById(rootView, id);
      if (connectAccountButton == null) {
        break missingId;
      }

      id = R.id.deviceNameInput;
      TextInputEditText deviceNameInput = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameInput == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type throws
      // ClassCastException here even when all children were found.
      return new ActivityLinkMethodBinding((ConstraintLayout) rootView, connectAccountButton,
          deviceNameInput, progressBar, statusText);
    }
    // Converts the failing id to its resource name so the error message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
