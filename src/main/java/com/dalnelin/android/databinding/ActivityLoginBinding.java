/*
 * Binds the activity_login layout: a constraint-layout root holding buttons, status and traffic
 * text views, several LinearLayout cards and a status dot view. inflate builds the tree and hands
 * the root to bind. bind resolves nineteen child ids one after another and constructs the binding
 * only if every one is found; otherwise it throws, naming the first id that was missing. The
 * linear field is not looked up by id: bind sets it to the root view itself, so linear and getRoot
 * return the same object. All fields are final and assigned once in the private constructor.
 */
package com.dalnelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.dalnelin.android.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Root returned by getRoot; the same object is also stored in linear.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton changeIp;

  @NonNull
  public final MaterialButton connect;

  @NonNull
  public final TextView connection;

  @NonNull
  public final TextView connectionLabelTextView;

  @NonNull
  public final TextView connectionTextView;

  @NonNull
  public final MaterialButton copyButton;

  @NonNull
  public final TextView currentSpeed;

  @NonNull
  public final MaterialButton customServer;

  @NonNull
  public final TextView downloadTotal;

  /**
   * Same ConstraintLayout as rootView, not a separate child, so changes made through either
   * reference affect one view.
   */
  @NonNull
  public final ConstraintLayout linear;

  @NonNull
  public final LinearLayout networkCard;

  @NonNull
  public final TextView networkConnections;

  @NonNull
  public final LinearLayout proxyDetailsCard;

  @NonNull
  public final LinearLayout statusCard;

  /**
   * Typed as plain View, so bind accepts any view class at this id, and callers get only View
   * methods unless they cast.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView stop;

  @NonNull
  public final TextView toolbar;

  @NonNull
  public final LinearLayout trafficCard;

  @NonNull
  public final TextView uploadTotal;

  @NonNull
  public final TextView wbsiteLink;

  /**
   * Private; reached only from bind after all nineteen lookups succeed, with the arguments in the
   * same order as the fields.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton changeIp, @NonNull MaterialButton connect,
      @NonNull TextView connection, @NonNull TextView connectionLabelTextView,
      @NonNull TextView connectionTextView, @NonNull MaterialButton copyButton,
      @NonNull TextView currentSpeed, @NonNull MaterialButton customServer,
      @NonNull TextView downloadTotal, @NonNull ConstraintLayout linear,
      @NonNull LinearLayout networkCard, @NonNull TextView networkConnections,
      @NonNull LinearLayout proxyDetailsCard, @NonNull LinearLayout statusCard,
      @NonNull View statusDot, @NonNull TextView stop, @NonNull TextView toolbar,
      @NonNull LinearLayout trafficCard, @NonNull TextView uploadTotal,
      @NonNull TextView wbsiteLink) {
    this.rootView = rootView;
    this.changeIp = changeIp;
    this.connect = connect;
    this.connection = connection;
    this.connectionLabelTextView = connectionLabelTextView;
    this.connectionTextView = connectionTextView;
    this.copyButton = copyButton;
    this.currentSpeed = currentSpeed;
    this.customServer = customServer;
    this.downloadTotal = downloadTotal;
    this.linear = linear;
    this.networkCard = networkCard;
    this.networkConnections = networkConnections;
    this.proxyDetailsCard = proxyDetailsCard;
    this.statusCard = statusCard;
    this.statusDot = statusDot;
    this.stop = stop;
    this.toolbar = toolbar;
    this.trafficCard = trafficCard;
    this.uploadTotal = uploadTotal;
    this.wbsiteLink = wbsiteLink;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root detached, for callers that set it as content
    // themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached even when attachToParent is true, using the parent only for the root's
    // layout params. The manual addView below then needs a non-null parent, or it throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    missingId: {
      // Lookups follow this fixed order, which also decides the error: if both connect and toolbar
      // are missing, the exception names connect because its check breaks out first.
      id = R.id.changeIp;
      MaterialButton changeIp = ViewBindings.findChildViewById(rootView, id);
      if (changeIp == null) {
        break missingId;
      }

      id = R.id.connect;
      MaterialButton connect = ViewBindings.findChildViewById(rootView, id);
      if (connect == null) {
        break missingId;
      }

      id = R.id.connection;
      TextView connection = ViewBindings.findChildViewById(rootView, id);
      if (connection == null) {
        break missingId;
      }

      id = R.id.connectionLabelTextView;
      TextView connectionLabelTextView = ViewBindings.findChildViewById(rootView, id);
      if (connectionLabelTextView == null) {
        break missingId;
      }

      id = R.id.connectionTextView;
      TextView connectionTextView = ViewBindings.findChildViewById(rootView, id);
      if (connectionTextView == null) {
        break missingId;
      }

      id = R.id.copyButton;
      MaterialButton copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.currentSpeed;
      TextView currentSpeed = ViewBindings.findChildViewById(rootView, id);
      if (currentSpeed == null) {
        break missingId;
      }

      id = R.id.customServer;
      MaterialButton customServer = ViewBindings.findChildViewById(rootView, id);
      if (customServer == null) {
        break missingId;
      }

      id = R.id.downloadTotal;
      TextView downloadTotal = ViewBindings.findChildViewById(rootView, id);
      if (downloadTotal == null) {
        break missingId;
      }

      // Takes the root itself rather than searching by id, so this step cannot fail and sets no
      // id. A root of another type throws ClassCastException here, before the remaining lookups
      // run.
      ConstraintLayout linear = (ConstraintLayout) rootView;

      id = R.id.networkCard;
      LinearLayout networkCard = ViewBindings.findChildViewById(rootView, id);
      if (networkCard == null) {
        break missingId;
      }

      id = R.id.networkConnections;
      TextView networkConnections = ViewBindings.findChildViewById(rootView, id);
      if (networkConnections == null) {
        break missingId;
      }

      id = R.id.proxyDetailsCard;
      LinearLayout proxyDetailsCard = ViewBindings.findChildViewById(rootView, id);
      if (proxyDetailsCard == null) {
        break missingId;
      }

      id = R.id.statusCard;
      LinearLayout statusCard = ViewBindings.findChildViewById(rootView, id);
      if (statusCard == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.stop;
      TextView stop = ViewBindings.findChildViewById(rootView, id);
      if (stop == null) {
        break missingId;
      }

      id = R.id.toolbar;
      TextView toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.trafficCard;
      LinearLayout trafficCard = ViewBindings.findChildViewById(rootView, id);
      if (trafficCard == null) {
        break missingId;
      }

      id = R.id.uploadTotal;
      TextView uploadTotal = ViewBindings.findChildViewById(rootView, id);
      if (uploadTotal == null) {
        break missingId;
      }

      id = R.id.wbsiteLink;
      TextView wbsiteLink = ViewBindings.findChildViewById(rootView, id);
      if (wbsiteLink == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null. rootView is cast again and passed along
      // with linear, which is the same instance.
      return new ActivityLoginBinding((ConstraintLayout) rootView, changeIp, connect, connection,
          connectionLabelTextView, connectionTextView, copyButton, currentSpeed, customServer,
          downloadTotal, linear, networkCard, networkConnections, proxyDetailsCard, statusCard,
          statusDot, stop, toolbar, trafficCard, uploadTotal, wbsiteLink);
    }
    // Maps the last id set before the break to its full resource name, package:id/entry, so the
    // message states which layout id is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
