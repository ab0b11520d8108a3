package com.dalnelin.android.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * THE START, with Robolectric as the host in place of a phone: launches the activity that the
 * manifest names as the launcher, with the keystore stand-in installed and the device-API stand-in
 * running, and prints what its first screen shows. `mvn -q test -Dtest=AppStart` runs it; the test
 * run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        DeviceApiServer().use { server ->
            val app = RuntimeEnvironment.getApplication()
            val launcher = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "no launcher" }
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(launcher.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, launcher).setup().get()
            // Lets the screen's first work, such as the linked-session check, finish.
            repeat(50) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            println("Device-API stand-in: ${server.baseUrl}")
            println("Launched ${type.simpleName}; the screen shows:")
            printViews(activity.window.decorView)
            shadowOf(app).nextStartedActivity?.let { println("It opened: $it") }
        }
    }

    private fun printViews(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) {
            val text = if (view.text.isNotEmpty()) view.text else "(hint) ${view.hint}"
            println("  [${view.javaClass.simpleName}] $text")
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) printViews(view.getChildAt(index))
        }
    }
}
