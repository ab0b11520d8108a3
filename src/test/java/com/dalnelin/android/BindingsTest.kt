/*
 * Inflates every generated view binding of the app's layouts once under the app theme. A layout
 * that no longer matches its binding then fails here rather than when an activity opens.
 */
package com.dalnelin.android

import android.view.LayoutInflater
import android.view.ContextThemeWrapper
import com.dalnelin.android.databinding.ActivityCustomServerBinding
import com.dalnelin.android.databinding.ActivityLinkMethodBinding
import com.dalnelin.android.databinding.ActivityLogBinding
import com.dalnelin.android.databinding.ActivityLoginBinding
import com.dalnelin.android.databinding.ActivityMainBinding
import com.dalnelin.android.databinding.ActivityStartServiceBinding
import com.dalnelin.android.databinding.LogLayoutBinding
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    /** Each bind throws when its layout lacks a view, or holds one of another class. */
    @Test
    fun eachBindingInflatesItsLayout() {
        // The layouts are inflated under the app's own theme rather than the bare application
        // context, so the theme attribute references in them resolve.
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_DalnelinAndroid))
        ActivityCustomServerBinding.inflate(inflater)
        ActivityLinkMethodBinding.inflate(inflater)
        ActivityLogBinding.inflate(inflater)
        ActivityLoginBinding.inflate(inflater)
        ActivityMainBinding.inflate(inflater)
        ActivityStartServiceBinding.inflate(inflater)
        LogLayoutBinding.inflate(inflater)
    }
}
