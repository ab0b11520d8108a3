/*
 * Holds typed references to the views of the activity_custom_server layout: a constraint-layout
 * root, three text input layouts, three text fields, two buttons and a title text view. The
 * inflate overloads build the view tree and hand its root to bind. bind looks up each required
 * child by id, then either constructs the binding or throws an exception that names the first
 * missing id. Every reference is final and set once in the private constructor, so a binding
 * instance always holds all nine views.
 */
package com.dalnelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dalnelin.android.R;

public final class ActivityCustomServerBinding implements ViewBinding {
  /**
   * Root of the inflated tree, reachable only through getRoot; bind casts the given view to
   * ConstraintLayout, so a root of another type fails there with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputLayout bindPort;

  @NonNull
  public final TextInputEditText etHost;

  @NonNull
  public final TextInputEditText etPort;

  @NonNull
  public final TextInputEditText etToken;

  @NonNull
  public final TextInputLayout host;

  @NonNull
  public final MaterialButton resetButton;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final TextInputLayout token;

  @NonNull
  public final TextView toolbar;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded; the arguments
   * follow the field order.
   */
  private ActivityCustomServerBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputLayout bindPort, @NonNull TextInputEditText etHost,
      @NonNull TextInputEditText etPort, @NonNull TextInputEditText etToken,
      @NonNull TextInputLayout host, @NonNull MaterialButton resetButton,
      @NonNull MaterialButton saveButton, @NonNull TextInputLayout token,
      @NonNull TextView toolbar) {
    this.rootView = rootView;
    this.bindPort = bindPort;
    this.etHost = etHost;
    this.etPort = etPort;
    this.etToken = etToken;
    this.host = host;
    this.resetButton = resetButton;
    this.saveButton = saveButton;
    this.token = token;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCustomServerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no parent layout params and is not attached anywhere;
    // placing getRoot, for example with setContentView, is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCustomServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached, so the parent only supplies layout params for the root. Attaching
    // is done by hand below, so with attachToParent true a null parent fails with a
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_custom_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCustomServerBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.bind_port;
      TextInputLayout bindPort = ViewBindings.findChildViewById(rootView, id);
      if (bindPort == null) {
        break missingId;
      }

      id = R.id.et_host;
      TextInputEditText etHost = ViewBindings.findChildViewById(rootView, id);
      if (etHost == null) {
        break missingId;
      }

      id = R.id.et_port;
      TextInputEditText etPort = ViewBindings.findChildViewById(rootView, id);
      if (etPort == null) {
        break missingId;
      }

      id = R.id.et_token;
      TextInputEditText etToken = ViewBindings.findChildViewById(rootView, id);
      if (etToken == null) {
        break missingId;
      }

      id = R.id.host;
      TextInputLayout host = ViewBindings.findChildViewById(rootView, id);
      if (host == null) {
        break missingId;
      }

      id = R.id.resetButton;
      MaterialButton resetButton = ViewBindings.findChildViewById(rootView, id);
      if (resetButton == null) {
        break missingId;
      }

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.token;
      TextInputLayout token = ViewBindings.findChildViewById(rootView, id);
      if (token == null) {
        break missingId;
      }

      id = R.id.toolbar;
      TextView toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned non-null. The check order decides which id is
      // reported: if et_host and token are both missing, the message names et_host.
      return new ActivityCustomServerBinding((ConstraintLayout) rootView, bindPort, etHost, etPort,
          etToken, host, resetButton, saveButton, token, toolbar);
    }
    // getResourceName turns the numeric id into a full name of the form package:id/entry, so the
    // exception text names the layout id rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
