/*
 * Shows a registration form with four text fields and two agreement checkboxes, and sends the
 * entries to the server. A tap on the register button checks both boxes first, then checks that no
 * trimmed field is empty; the first failed check shows a dialog and stops. Only after both checks
 * pass is the request enqueued, and its Call is stored in registerCall. The server's answer and a
 * network failure each end in a dialog, and only a confirmed success closes the screen when OK is
 * tapped. setupCheckboxes turns part of each checkbox label into a link that opens
 * LegalDocumentActivity.
 */
package com.example.GaberApp.activities

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.widget.Toolbar
import com.example.GaberApp.R
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.models.ApiResponse
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : BaseActivity() {

    /**
     * These views are bound in onCreate right after the layout is set, so nothing may read them
     * before that point.
     */
    private lateinit var etUsername: TextInputEditText
    private lateinit var etNomorCif: TextInputEditText
    private lateinit var etEmail: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var btnRegister: Button

    /**
     * Both boxes must be checked before any request is sent; their labels are replaced in
     * setupCheckboxes.
     */
    private lateinit var checkboxSyarat: CheckBox
    private lateinit var checkboxPrivasi: CheckBox
    /** Cancelled when the screen is destroyed, so that no result dialog is shown on a dead screen. */
    private var registerCall: Call<ApiResponse>? = null

    /**
     * setContentView has to come before setupToolbar and every findViewById, because those look up
     * views in the inflated layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        setupToolbar()

        etUsername = findViewById(R.id.etUsername)
        etNomorCif = findViewById(R.id.etNomorCif)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        btnRegister = findViewById(R.id.btnRegister)

        checkboxSyarat = findViewById(R.id.checkboxSyarat)
        checkboxPrivasi = findViewById(R.id.checkboxPrivasi)

        setupCheckboxes()

        // Values are read and trimmed on each tap, so an entry of only spaces, such as "   ",
        // becomes "" and counts as empty.
        btnRegister.setOnClickListener {
            val username = etUsername.text.toString().trim()
            val nomorCif = etNomorCif.text.toString().trim()
            val email = etEmail.text.toString().trim()
            val password = etPassword.text.toString().trim()

            // The agreement check runs before the empty-field check, so a blank form with an
            // unchecked box shows only the agreement dialog.
            if (!checkboxSyarat.isChecked || !checkboxPrivasi.isChecked) {
                MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.reg_alert_title_agreement))
                    .setMessage(getString(R.string.reg_alert_msg_agreement))
                    .setIcon(R.drawable.ic_peringatan)
                    .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                    .show()
                return@setOnClickListener
            }

            if (username.isEmpty() || nomorCif.isEmpty() || email.isEmpty() || password.isEmpty()) {
                MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.reg_alert_title_incomplete))
                    .setMessage(getString(R.string.reg_alert_msg_incomplete))
                    .setIcon(R.drawable.ic_info)
                    .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                    .show()
                return@setOnClickListener
            }

            // The call is asynchronous, and Retrofit delivers these callbacks on the Android main
            // thread, which is why the dialogs can be built here directly. The button stays
            // disabled until the answer comes, so a second tap sends no second registration.
            btnRegister.isEnabled = false
            // The four values go to registerNasabah by position in this order. The Call is stored
            // before enqueue, so onDestroy can cancel it even when no callback has arrived yet.
            ApiClient.apiService.registerNasabah(username, nomorCif, email, password)
                .also { registerCall = it }.enqueue(object : Callback<ApiResponse> {
                    override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                        btnRegister.isEnabled = true
                        // Success needs both a 2xx status and a body whose success flag is true. A
                        // 200 answer with success false goes to the failure dialog below.
                        if (response.isSuccessful && response.body()?.success == true) {
                            MaterialAlertDialogBuilder(this@RegisterActivity)
                                .setTitle(getString(R.string.reg_alert_title_success))
                                .setMessage(getString(R.string.reg_alert_msg_success))
                                .setIcon(R.drawable.ic_success)
                                .setPositiveButton("OK") { dialog, _ ->
                                    dialog.dismiss()
                                    finish() // kembali ke halaman sebelumnya setelah klik OK
                                }
                                .show()
                        } else {
                            // For a non-2xx status body() is null, so the default message is
                            // shown. For a 200 answer with success false, the server's message is
                            // shown when it is not null.
                            MaterialAlertDialogBuilder(this@RegisterActivity)
                                .setTitle(getString(R.string.reg_alert_title_failed))
                                .setMessage(response.body()?.message ?: getString(R.string.reg_alert_msg_failed_default))
                                .setIcon(R.drawable.ic_error)
                                .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                                .show()
                        }
                    }

                    override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                        // Cancelling in onDestroy also ends in onFailure, and this early return
                        // keeps that case from touching the button or building a dialog for a
                        // closing screen.
                        if (call.isCanceled) return
                        btnRegister.isEnabled = true
                        MaterialAlertDialogBuilder(this@RegisterActivity)
                            .setTitle(getString(R.string.reg_alert_title_connection))
                            .setMessage(getString(R.string.reg_alert_msg_connection, t.message))
                            .setIcon(R.drawable.ic_error)
                            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                            .show()
                    }
                })
        }
    }

    override fun onDestroy() {
        // registerCall is null if the button was never tapped, hence the safe call; it is
        // cancelled before super.onDestroy runs.
        registerCall?.cancel()
        super.onDestroy()
    }

    private fun setupCheckboxes() {

        // The link text must appear word for word inside the label text, or no part of the label
        // becomes clickable.
        val syaratText = getString(R.string.register_check_syarat)
        val syaratLinkText = getString(R.string.link_syarat)
        val spannableSyarat = SpannableString(syaratText)

        val clickableSyarat = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@RegisterActivity, LegalDocumentActivity::class.java)
                // The title and the address travel as extras under the keys title and url, so the
                // receiving screen must read those same keys.
                intent.putExtra("title", syaratLinkText)
                intent.putExtra("url", "https://company.example/dokumen/syarat_ketentuan.php")
                startActivity(intent)
            }

            // super applies the default link look, and the two lines after it then force underline
            // and fake bold text.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
                ds.isFakeBoldText = true
            }
        }

        val startIndexSyarat = syaratText.indexOf(syaratLinkText)
        if (startIndexSyarat != -1) {
            spannableSyarat.setSpan(
                clickableSyarat,
                startIndexSyarat,
                startIndexSyarat + syaratLinkText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        checkboxSyarat.text = spannableSyarat
        // Without LinkMovementMethod, a ClickableSpan inside the checkbox text gets no taps.
        checkboxSyarat.movementMethod = LinkMovementMethod.getInstance()
        // A highlight color of 0 is fully transparent, so tapping the link draws no selection
        // background.
        checkboxSyarat.highlightColor = 0


        // The privacy checkbox gets the same treatment, with its own label, link text and document
        // address.
        val privasiText = getString(R.string.register_check_privasi)
        val privasiLinkText = getString(R.string.link_privasi)
        val spannablePrivasi = SpannableString(privasiText)

        val clickablePrivasi = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@RegisterActivity, LegalDocumentActivity::class.java)
                intent.putExtra("title", privasiLinkText)
                intent.putExtra("url", "https://company.example/dokumen/kebijakan_privasi.php")
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
                ds.isFakeBoldText = true
            }
        }

        val startIndexPrivasi = privasiText.indexOf(privasiLinkText)
        if (startIndexPrivasi != -1) {
            spannablePrivasi.setSpan(
                clickablePrivasi,
                startIndexPrivasi,
                startIndexPrivasi + privasiLinkText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        checkboxPrivasi.text = spannablePrivasi
        checkboxPrivasi.movementMethod = LinkMovementMethod.getInstance()
        checkboxPrivasi.highlightColor = 0
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up arrow simply finishes this screen, which also triggers the cancel in onDestroy.
        toolbar.setNavigationOnClickListener { finish() }
    }
}
