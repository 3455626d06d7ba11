/*
 * Collects an email address, checks that it is not blank and that it matches the platform email
 * pattern, then sends a forgot-password request through the shared API service. The button is
 * disabled and relabelled before the request, and the callback receives both the button and this
 * activity.
 */
package com.example.GaberApp.activities

import android.os.Bundle
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.example.GaberApp.R
import com.example.GaberApp.api.ApiClient

class ForgotPasswordActivity : BaseActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        
        setupToolbar()
        
        val etEmail = findViewById<EditText>(R.id.etEmail)
        val btnKirim = findViewById<Button>(R.id.btnKirim)
        
        btnKirim.setOnClickListener {
            val email = etEmail.text.toString().trim()
            
            if (email.isEmpty()) {
                Toast.makeText(this, getString(R.string.forgot_alert_email_empty), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // Blank input is rejected first, so the pattern check only sees non-empty text; each
            // failed check shows a short toast and leaves the button enabled.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, getString(R.string.forgot_alert_email_invalid), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // Disabling the button before enqueueing stops repeated taps from sending a second
            // request while one is pending.
            btnKirim.isEnabled = false
            btnKirim.text = getString(R.string.forgot_btn_sending)
            
            ApiClient.apiService.forgotPassword(email).enqueue(ForgotPasswordCallback(btnKirim, this))
        }
    }
    
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }
}
