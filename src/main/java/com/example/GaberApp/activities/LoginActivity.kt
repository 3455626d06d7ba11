/*
 * Signs a customer in by one of two paths. The first sends username and password to the API and
 * accepts only accounts whose role is "nasabah"; it saves the session, calls
 * MyFirebaseMessagingService.updateTokenToServer and opens the main screen. The second uses a
 * fingerprint prompt that restores a session saved earlier, with no network call. Both paths end
 * in openMain.
 */
package com.example.GaberApp.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.example.GaberApp.R
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.helpers.SharedPrefHelper
import com.example.GaberApp.models.LoginResponse
import com.example.GaberApp.services.MyFirebaseMessagingService
import com.google.android.material.textfield.TextInputEditText
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : BaseActivity() {

    private lateinit var etUsername: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var btnLogin: Button
    private lateinit var btnFingerprint: Button
    private lateinit var tvRegister: TextView
    private lateinit var tvForgotPassword: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        btnFingerprint = findViewById(R.id.btnFingerprint)
        tvRegister = findViewById(R.id.tvRegister)
        tvForgotPassword = findViewById(R.id.tvForgotPassword)

        // Tombol sidik jari hanya bila diaktifkan di profil dan sesinya tersimpan
        val fingerprintReady = SharedPrefHelper.isFingerprintEnabled(this) && SharedPrefHelper.hasFingerprintSession(this)
        // GONE rather than INVISIBLE, so the button takes no space when fingerprint login is
        // unavailable.
        btnFingerprint.visibility = if (fingerprintReady) View.VISIBLE else View.GONE

        btnLogin.setOnClickListener { login() }
        btnFingerprint.setOnClickListener { showBiometricPromptToLogin() }
        tvRegister.setOnClickListener { startActivity(Intent(this, RegisterActivity::class.java)) }
        tvForgotPassword.setOnClickListener { startActivity(Intent(this, ForgotPasswordActivity::class.java)) }
    }

    private fun login() {
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString().trim()

        // Both inputs are trimmed first, so whitespace-only input counts as empty.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, getString(R.string.login_alert_fields_empty), Toast.LENGTH_SHORT).show()
            return
        }

        // The button stays disabled until either callback runs, so repeated taps cannot send
        // overlapping login requests.
        btnLogin.isEnabled = false
        ApiClient.apiService.login(username, password).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                btnLogin.isEnabled = true
                val body = response.body()
                // A non-2xx response has a null body in Retrofit, so it takes the else branch and
                // shows the server message or the default text.
                if (response.isSuccessful && body?.success == true) {
                    val data = body.data
                    // A successful answer with no data or with another role is refused, and no
                    // session is saved.
                    if (data != null && data.role == "nasabah") {
                        // The session is stored before the token update and before navigation.
                        SharedPrefHelper.saveLoginSession(this@LoginActivity, data)
                        MyFirebaseMessagingService.updateTokenToServer(this@LoginActivity)
                        openMain()
                    } else {
                        Toast.makeText(this@LoginActivity, getString(R.string.login_alert_not_nasabah), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@LoginActivity, body?.message ?: getString(R.string.login_alert_failed_default), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                btnLogin.isEnabled = true
                Toast.makeText(this@LoginActivity, getString(R.string.transaksi_error_network, t.message), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Callbacks run on the main executor, so they can show toasts and start activities directly.
     */
    private fun showBiometricPromptToLogin() {
        val executor = ContextCompat.getMainExecutor(this)
        val biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                // Opens the main screen after restoring the saved fingerprint session from local
                // storage.
                SharedPrefHelper.restoreFingerprintSession(this@LoginActivity)
                openMain()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // Cancelling or pressing the negative button closes the prompt silently. Any other
                // error shows the message the system supplied.
                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    Toast.makeText(this@LoginActivity, getString(R.string.profil_alert_fp_error, errString), Toast.LENGTH_SHORT).show()
                }
            }

            // Called for each unrecognised attempt while the prompt stays open, so this toast can
            // appear several times in one prompt.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Toast.makeText(this@LoginActivity, getString(R.string.profil_alert_fp_failed), Toast.LENGTH_SHORT).show()
            }
        })

        // The negative button text is required because this prompt offers no device-credential
        // fallback.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.login_fp_prompt_title))
            .setSubtitle(getString(R.string.login_fp_prompt_subtitle))
            .setNegativeButtonText(getString(R.string.batal))
            .build()
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Shared by both login paths. FLAG_ACTIVITY_CLEAR_TASK only takes effect together with
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private fun openMain() {
        val intent = Intent(this, MainActivity::class.java)
        // Login tidak tersisa di back stack
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
