/*
 * Shows an early-settlement summary for one pawn loan and sends a settlement request with optional
 * transfer proof. onCreate reads the loan figures from the launching intent, computes a fee and
 * the total, and fills the summary views. It then wires a method dropdown, an image picker and the
 * submit button. The picker copies the chosen image into the cache directory and stores its path
 * in filePath, which submitData later reads to build the multipart upload. The in-flight call is
 * kept in uploadCall so onDestroy can cancel it before the dialog is dismissed.
 */
package com.example.GaberApp.activities

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.example.GaberApp.R
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.databinding.ActivityFormPelunasanAngsuranBinding
import com.example.GaberApp.helpers.RupiahHelper
import java.io.File
import kotlin.math.roundToLong
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FormPelunasanAngsuranActivity : BaseActivity() {

    private lateinit var binding: ActivityFormPelunasanAngsuranBinding
    /**
     * Holds the most recent dialog from showLoading, and hideLoading dismisses it.
     */
    private var loadingDialog: AlertDialog? = null

    private lateinit var noSbg: String
    private lateinit var cif: String
    /**
     * Stays null until the picker has copied a file, and validateAndSubmit treats null as no proof
     * uploaded.
     */
    private var filePath: String? = null
    /** The upload in flight, cancelled when the screen is destroyed. */
    private var uploadCall: Call<Map<String, String>>? = null

    // Values from intent
    private var pinjamanAwal = 0.0
    private var sisaPokok = 0.0
    private var denda = 0.0
    private var sewaModal = 0.0
    private var sisaTenor = 0
    /**
     * Derived in setupIntentData and only displayed, since the request sends identifiers rather
     * than amounts.
     */
    private var totalPelunasan = 0.0

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started.
     */
    private val pickFileLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // The copy is named after the picked file's display name, so picking another file with
            // the same name overwrites the earlier cached copy.
            val file = File(cacheDir, getFileName(it))
            contentResolver.openInputStream(it)?.use { input ->
                file.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            filePath = file.absolutePath
            binding.tvNamaFile.text = file.name
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFormPelunasanAngsuranBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        // Must run after the binding is inflated, because it writes straight into the binding's
        // views.
        setupIntentData()
        setupUI()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Pelunasan Dipercepat"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupIntentData() {
        // A missing extra becomes an empty string rather than leaving the lateinit unset, so later
        // uploads never throw on access.
        noSbg = intent.getStringExtra("no_sbg") ?: ""
        cif = intent.getStringExtra("cif") ?: ""
        pinjamanAwal = intent.getDoubleExtra("pinjaman_awal", 0.0)
        sisaPokok = intent.getDoubleExtra("sisa_pokok", 0.0)
        sewaModal = intent.getDoubleExtra("sewa_modal", 0.0)
        denda = intent.getDoubleExtra("denda", 0.0)
        sisaTenor = intent.getIntExtra("sisa_tenor", 0)
        
        // Calculate early settlement fee (0.5% of sisaPokok)
        val calculatedPenalti = (sisaPokok * 0.005).roundToLong().toDouble()
        
        // The fee is 0.5% of sisaPokok, rounded to whole rupiah. For example, sisaPokok 1,000,000
        // gives a fee of 5,000, and with sewaModal 50,000 and denda 0 the total is 1,055,000,
        // while 1,234,567 gives 6,172.835 and rounds to 6,173.
        totalPelunasan = sisaPokok + sewaModal + denda + calculatedPenalti

        binding.tvNoSbg.text = noSbg
        binding.tvJenisBarang.text = intent.getStringExtra("barang_jaminan") ?: "-"
        binding.tvPinjamanAwal.text = RupiahHelper.formatRupiah(pinjamanAwal)
        binding.tvSisaAngsuran.text = "$sisaTenor ${getString(R.string.unit_bulan)}"
        binding.tvSisaPokok.text = RupiahHelper.formatRupiah(sisaPokok)
        binding.tvSewaModal.text = RupiahHelper.formatRupiah(sewaModal)
        // A zero or negative denda shows the text "Tidak Ada" instead of an amount.
        binding.tvDenda.text = if (denda > 0) RupiahHelper.formatRupiah(denda) else "Tidak Ada"
        binding.tvPenalti.text = RupiahHelper.formatRupiah(calculatedPenalti)
        binding.tvTotalPelunasan.text = RupiahHelper.formatRupiah(totalPelunasan)
    }

    private fun setupUI() {
        val metodeList = arrayOf("Transfer", "Tunai di Kantor")
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, metodeList)
        binding.spinnerMetode.setAdapter(adapter)
        // The dropdown field only opens its list when tapped, so a click listener forces the list
        // to show.
        binding.spinnerMetode.setOnClickListener {
            binding.spinnerMetode.showDropDown()
        }
        binding.spinnerMetode.setOnItemClickListener { _, _, position, _ ->
            val selected = metodeList[position]
            // Any choice other than "Transfer" hides the sender name and proof fields.
            binding.layoutTransferFields.visibility = if (selected == "Transfer") View.VISIBLE else View.GONE
        }

        binding.btnUploadBukti.setOnClickListener {
            pickFileLauncher.launch("image/*")
        }

        binding.btnAjukan.setOnClickListener {
            validateAndSubmit()
        }
    }

    private fun validateAndSubmit() {
        val metode = binding.spinnerMetode.text.toString()
        // The method is read from the field's text, so an empty field means no option was picked.
        if (metode.isEmpty()) {
            Toast.makeText(this, getString(R.string.alert_pilih_metode), Toast.LENGTH_SHORT).show()
            return
        }

        val namaPengirim = binding.etNamaPengirim.text.toString().trim()
        if (metode == "Transfer") {
            if (namaPengirim.isEmpty()) {
                Toast.makeText(this, getString(R.string.alert_nama_pengirim_wajib), Toast.LENGTH_SHORT).show()
                return
            }
            // The proof and sender name are only required for "Transfer". For cash, the name may
            // be empty, and a file picked earlier is still attached.
            if (filePath == null) {
                Toast.makeText(this, getString(R.string.alert_bukti_belum_unggah), Toast.LENGTH_SHORT).show()
                return
            }
        }

        // The dialog is shown before the request is queued, and every callback path that doesn't
        // return early dismisses it.
        showLoading()
        submitData(metode, namaPengirim)
    }

    private fun submitData(metode: String, namaPengirim: String) {
        // With no file picked this stays null, and the part is sent as null.
        val filePart = filePath?.let {
            val file = File(it)
            val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
            MultipartBody.Part.createFormData("bukti_bayar", file.name, requestFile)
        }

        // The returned call is stored before enqueue so that onDestroy can cancel it.
        ApiClient.apiService.uploadBuktiPelunasanAngsuran(
            noSbg.toRequestBody("text/plain".toMediaTypeOrNull()),
            cif.toRequestBody("text/plain".toMediaTypeOrNull()),
            metode.toRequestBody("text/plain".toMediaTypeOrNull()),
            namaPengirim.toRequestBody("text/plain".toMediaTypeOrNull()),
            filePart
        ).also { uploadCall = it }.enqueue(object : Callback<Map<String, String>> {
            override fun onResponse(
                call: Call<Map<String, String>>,
                response: Response<Map<String, String>>
            ) {
                hideLoading()
                // Success needs both an HTTP success code and a body whose "status" equals
                // "success".
                if (response.isSuccessful && response.body()?.get("status") == "success") {
                    Toast.makeText(this@FormPelunasanAngsuranActivity, "Pengajuan pelunasan berhasil dikirim", Toast.LENGTH_LONG).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    // The server's "message" is shown when present, otherwise a generic text,
                    // which also covers HTTP errors that have no parsed body.
                    val msg = response.body()?.get("message") ?: "Gagal mengirim pengajuan"
                    Toast.makeText(this@FormPelunasanAngsuranActivity, msg, Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
                // A cancelled call can only come from onDestroy, so the dialog and toast are
                // skipped for a finishing screen.
                if (call.isCanceled) return // the screen was destroyed
                hideLoading()
                Toast.makeText(this@FormPelunasanAngsuranActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Every call builds a new non-cancelable dialog and replaces the stored reference, so the user
     * can't close it while the upload runs.
     */
    private fun showLoading(message: String = getString(R.string.loading_message)) {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_loading, null)
        builder.setView(view)
        builder.setCancelable(false)
        val textView = view.findViewById<TextView>(R.id.loading_message)
        textView.text = message
        loadingDialog = builder.create()
        loadingDialog?.show()
    }

    override fun onDestroy() {
        // The call is cancelled first so its callback takes the cancelled branch, then the dialog
        // is dismissed while the window still exists.
        uploadCall?.cancel()
        hideLoading()
        super.onDestroy()
    }

    private fun hideLoading() {
        // Only dismisses when the dialog is showing, so calling it twice, or before any dialog
        // exists, does nothing.
        loadingDialog?.let { if (it.isShowing) it.dismiss() }
    }

    private fun getFileName(uri: Uri): String {
        // This name is kept when the query returns no cursor, no row or no display-name column.
        var name = "file_upload"
        contentResolver.query(uri, null, null, null, null)?.use {
            val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (it.moveToFirst() && nameIndex >= 0) {
                name = it.getString(nameIndex) ?: name
            }
        }
        // Keeps only the last path segment, so a name like "a/b.jpg" becomes "b.jpg" and the copy
        // lands directly in cacheDir. An empty name, "." or ".." falls back to "file_upload".
        val baseName = File(name).name
        return if (baseName.isEmpty() || baseName == "." || baseName == "..") "file_upload" else baseName
    }
}
