/*
 * Binds the activity_main layout: a RelativeLayout root with an app name text view, a logo image
 * view and a slogan text view. inflate builds the tree and passes its root to bind. bind finds the
 * three children by id in order and builds the binding only if all exist; otherwise it throws with
 * the name of the first missing id.
 */
package com.dalnelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnelin.android.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView appName;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView slogan1;

  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull TextView appName,
      @NonNull ImageView logo, @NonNull TextView slogan1) {
    this.rootView = rootView;
    this.appName = appName;
    this.logo = logo;
    this.slogan1 = slogan1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller decides where getRoot goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, is used only for layout params; when attachToParent is true it must be
    // non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.appName;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.slogan1;
      TextView slogan1 = ViewBindings.findChildViewById(rootView, id);
      if (slogan1 == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root; a root of another type fails with
      // ClassCastException even after all three lookups succeed.
      return new ActivityMainBinding((RelativeLayout) rootView, appName, logo, slogan1);
    }
    // getResourceName gives the package:id/entry name of the id that broke out, for example the
    // logo id if only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
