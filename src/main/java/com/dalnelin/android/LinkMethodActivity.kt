package com.dalnelin.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dalnelin.android.databinding.ActivityLinkMethodBinding
import kotlinx.coroutines.launch

/**
 * The launcher. Links the phone to an account in the browser (OAuth) and receives the redirect that
 * ends it; a phone already linked goes straight to the dashboard.
 */
class LinkMethodActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLinkMethodBinding
    private val deviceApiClient by lazy { DeviceApiClient(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLinkMethodBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.connectAccountButton.setOnClickListener {
            beginAccountLogin()
        }

        // The redirect starts this screen anew when the app was closed while the browser was open.
        val callbackUri = intent?.data
        lifecycleScope.launch {
            if (callbackUri != null) {
                completeAccountLogin(callbackUri)
            } else if (deviceApiClient.hasLinkedSession()) {
                openDashboard()
            }
        }
    }

    /**
     * The redirect reaches the running screen here, as the activity is single-task.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        lifecycleScope.launch {
            completeAccountLogin(intent.data)
        }
    }

    private fun beginAccountLogin() {
        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = deviceApiClient.beginAccountLogin(
                this@LinkMethodActivity,
                BuildConfig.DEFAULT_PUBLIC_SERVER_URL,
                binding.deviceNameInput.text?.toString()
            )
            binding.progressBar.visibility = View.GONE
            binding.statusText.text = result.fold(
                onSuccess = { getString(R.string.account_login_browser_hint) },
                onFailure = { it.message }
            )
        }
    }

    private suspend fun completeAccountLogin(callbackUri: Uri?) {
        binding.progressBar.visibility = View.VISIBLE
        val result = deviceApiClient.completeAccountLogin(callbackUri)
        binding.progressBar.visibility = View.GONE
        when (result) {
            is AccountLinkResult.Success -> {
                Toast.makeText(this, getString(R.string.account_login_complete_message), Toast.LENGTH_LONG).show()
                openDashboard()
            }

            is AccountLinkResult.Failure -> binding.statusText.text = result.message
        }
    }

    private fun openDashboard() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
