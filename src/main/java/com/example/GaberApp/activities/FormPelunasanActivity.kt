/*
 * A repayment form screen that reads a loan amount and a fee from its intent extras, shows their
 * sum as the total, and uploads a transfer proof with the payment details. Shared state links the
 * steps: hitungTotal sets totalTebus, which is read by the prefilled amount, the auto-fill button,
 * the submit check and the upload. The file picker sets filePath, and submit refuses to go on
 * without it. showLoading and hideLoading share loadingDialog. onDestroy cancels uploadCall so
 * that a late callback returns early.
 */
package com.example.GaberApp.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.example.GaberApp.R
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.helpers.RupiahHelper
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FormPelunasanActivity : BaseActivity() {

    private lateinit var tvUmurPinjaman: TextView
    private lateinit var tvBiayaTitip: TextView
    private lateinit var tvPinjaman: TextView
    private lateinit var tvTotalTebus: TextView
    private lateinit var spinnerMetode: MaterialAutoCompleteTextView
    private lateinit var tvNamaFile: TextView
    private lateinit var btnUploadBukti: Button
    private lateinit var tvRekeningPerusahaan: TextView
    private lateinit var btnAjukan: Button
    private lateinit var etNominalTransfer: EditText

    // Komponen untuk Berita Pengirim
    private lateinit var etNamaPengirim: EditText

    /**
     * Absolute path of the cache copy of the picked proof file. It stays null until a pick
     * succeeds.
     */
    private var filePath: String? = null
    /** The upload in flight, cancelled when the screen is destroyed. */
    private var uploadCall: Call<Any>? = null
    private lateinit var noSbg: String
    private lateinit var cif: String

    /**
     * These are set once in onCreate. totalTebus is derived by hitungTotal and is both the minimum
     * accepted transfer and the total_tebus field sent.
     */
    private var nilaiPinjaman: Double = 0.0
    private var nilaiBiayaTitip: Double = 0.0
    private var totalTebus: Double = 0.0

    /**
     * showLoading replaces this with a new dialog on each call. Because it is lateinit,
     * hideLoading checks isInitialized before touching it.
     */
    private lateinit var loadingDialog: AlertDialog

    private lateinit var btnAutoIsiTransfer: ImageButton

    /**
     * This is registered as a property so it exists before the activity starts. The upload builds
     * its body from a File path, so the picked content is copied into cacheDir first.
     */
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let { fileUri ->
                // Keep only the last path segment so the copy stays inside the cache dir
                val fileName = File(getFileName(fileUri)).name
                // A later pick with the same display name overwrites the earlier copy.
                val file = File(cacheDir, fileName)
                try {
                    contentResolver.openInputStream(fileUri)?.use { inputStream ->
                        FileOutputStream(file).use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                    filePath = file.absolutePath
                    tvNamaFile.text = file.name
                } catch (e: Exception) {
                    Toast.makeText(this, getString(R.string.error_process_file, e.message), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_pelunasan)

        setupToolbar()

        tvUmurPinjaman = findViewById(R.id.tvUmurKredit)
        tvBiayaTitip = findViewById(R.id.tvBunga)
        tvPinjaman = findViewById(R.id.tvPokok)
        tvTotalTebus = findViewById(R.id.tvTotalPelunasan)
        spinnerMetode = findViewById(R.id.spinnerMetode)
        tvNamaFile = findViewById(R.id.tvNamaFile)
        btnUploadBukti = findViewById(R.id.btnUploadBukti)
        tvRekeningPerusahaan = findViewById(R.id.tvRekeningPerusahaan)
        btnAjukan = findViewById(R.id.btnAjukanPelunasan)
        etNominalTransfer = findViewById(R.id.etNominalTransfer)

        // Hubungkan View
        etNamaPengirim = findViewById(R.id.etNamaPengirim)

        btnAutoIsiTransfer = findViewById(R.id.btnAutoIsiTransfer)

        // Both fall back to "-" when the extra is absent. noSbg is what gets sent as the transaksi
        // id.
        noSbg = intent.getStringExtra("no_sbg") ?: "-"
        cif = intent.getStringExtra("cif") ?: "-"
        // This is only displayed, with a unit suffix, and is 0 when the extra is missing.
        val umurPinjaman = intent.getIntExtra("umur_pinjaman", 0)

        // The amounts arrive as strings. "1500000" gives 1500000.0, and a missing or non-numeric
        // extra gives 0.0.
        nilaiPinjaman = intent.getStringExtra("pinjaman")?.toDoubleOrNull() ?: 0.0
        nilaiBiayaTitip = intent.getStringExtra("biaya_titip")?.toDoubleOrNull() ?: 0.0

        // Must run before the amount field is filled below, which reads totalTebus.
        hitungTotal()

        tvUmurPinjaman.text = "$umurPinjaman ${getString(R.string.unit_hari)}"
        tvBiayaTitip.text = RupiahHelper.formatRupiah(nilaiBiayaTitip)
        tvPinjaman.text = RupiahHelper.formatRupiah(nilaiPinjaman)

        // The watcher is attached only after this line, so this prefill is not passed through it.
        etNominalTransfer.setText(RupiahHelper.formatRupiah(totalTebus))

        // The destination account is fixed text in the code, not loaded from anywhere.
        tvRekeningPerusahaan.text = "BANK MANDIRI\n000-00-0000000-0\na.n. Contoh Usaha Sentosa"

        // Each edit is reformatted as rupiah: non-digits are stripped, the rest is parsed and
        // formatted, and the cursor moves to the end. The watcher removes itself around its own
        // setText so it does not run again on that change. current holds the last text it wrote,
        // so an identical pass is skipped.
        etNominalTransfer.addTextChangedListener(object : TextWatcher {
            private var current = ""
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.toString() != current) {
                    etNominalTransfer.removeTextChangedListener(this)
                    // Every non-digit is dropped, decimal separators included. For example, "Rp
                    // 12,50" becomes "1250".
                    val cleanString = s.toString().replace("[^\\d]".toRegex(), "")
                    if (cleanString.isNotEmpty()) {
                        try {
                            val parsed = cleanString.toDouble()
                            val formatted = RupiahHelper.formatRupiah(parsed)
                            current = formatted
                            etNominalTransfer.setText(formatted)
                            etNominalTransfer.setSelection(formatted.length)
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }
                    } else {
                        current = ""
                        etNominalTransfer.setText("")
                    }
                    etNominalTransfer.addTextChangedListener(this)
                }
            }
        })

        // Only one method is offered. Tapping the field opens the list.
        val metodeOptions = listOf("Transfer")
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, metodeOptions)
        spinnerMetode.setAdapter(adapter)
        spinnerMetode.setOnClickListener { spinnerMetode.showDropDown() }

        // Formatted strings are compared, so the "already matches" toast shows only when the field
        // text equals the formatted total exactly.
        btnAutoIsiTransfer.setOnClickListener {
            val currentInput = etNominalTransfer.text.toString()
            val currentOutstandingFormatted = RupiahHelper.formatRupiah(totalTebus)
            if (currentInput != currentOutstandingFormatted) {
                etNominalTransfer.setText(currentOutstandingFormatted)
                Toast.makeText(this, getString(R.string.toast_nominal_auto), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, getString(R.string.toast_nominal_match), Toast.LENGTH_SHORT).show()
            }
        }

        btnUploadBukti.setOnClickListener {
            // Any MIME type can be chosen. filePickerLauncher handles the result.
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "*/*" }
            filePickerLauncher.launch(Intent.createChooser(intent, "Pilih file"))
        }

        // Checks run in this order and stop at the first failure: method chosen, file picked,
        // amount present, amount at least the total, sender name present. Only after all of them
        // pass is the loading dialog shown and the upload started.
        btnAjukan.setOnClickListener {
            val metodePembayaran = spinnerMetode.text.toString()
            if (metodePembayaran.isEmpty()) {
                Toast.makeText(this, getString(R.string.alert_pilih_metode), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (filePath == null) {
                Toast.makeText(this, getString(R.string.alert_bukti_belum_unggah), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val nominalInput = etNominalTransfer.text.toString()
            if (nominalInput.isBlank()) {
                etNominalTransfer.error = getString(R.string.alert_nominal_wajib)
                etNominalTransfer.requestFocus()
                return@setOnClickListener
            }

            // This uses the same stripping as the watcher. For example, "Rp 1.525.000" becomes
            // "1525000" and is compared as 1525000.0.
            val cleanNominal = nominalInput.replace("[^\\d]".toRegex(), "")
            // Input with no digits becomes 0.0, which fails the check below unless totalTebus is
            // 0.
            val nominalDouble = cleanNominal.toDoubleOrNull() ?: 0.0

            if (nominalDouble < totalTebus) {
                Toast.makeText(this, getString(R.string.alert_nominal_kurang, getString(R.string.label_total_tebus)), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Validasi Nama Pengirim
            val namaPengirim = etNamaPengirim.text.toString()
            if (namaPengirim.isBlank()) {
                Toast.makeText(this, getString(R.string.alert_nama_pengirim_wajib), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Panggil fungsi upload
            filePath?.let {
                showLoading()
                // The fee is sent in whole units because toInt truncates toward zero, so 2500.75
                // goes as "2500". The amount goes as the digit string itself.
                uploadBuktiTebus(it, noSbg, metodePembayaran, nilaiBiayaTitip.toInt().toString(), cleanNominal)
            }
        }
    }

    /**
     * The dialog is non-cancelable, so Back cannot close it. Only hideLoading does.
     */
    private fun showLoading(message: String = getString(R.string.loading_message)) {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_loading, null)
        builder.setView(view)
        builder.setCancelable(false)
        view.findViewById<TextView>(R.id.loading_message).text = message
        loadingDialog = builder.create()
        loadingDialog.show()
    }

    /**
     * Cancelling before anything else means onFailure sees isCanceled and returns without touching
     * this screen. The dialog is then dismissed if it is showing.
     */
    override fun onDestroy() {
        uploadCall?.cancel()
        hideLoading()
        super.onDestroy()
    }

    private fun hideLoading() {
        // This check lets the method be called when no dialog was ever created or it is already
        // closed.
        if (::loadingDialog.isInitialized && loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = getString(R.string.title_form_tebus)
            setDisplayHomeAsUpEnabled(true)
        }
        // The up arrow closes this screen without setting a result.
        toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * For example, a 1500000 loan plus a 25000 fee gives 1525000. That value is both displayed and
     * used as the minimum transfer.
     */
    private fun hitungTotal() {
        totalTebus = nilaiPinjaman + nilaiBiayaTitip
        tvTotalTebus.text = RupiahHelper.formatRupiah(totalTebus)
    }

    /**
     * The request is multipart: the file goes as the bukti_bayar part and each other value as a
     * text/plain part, in the argument order the api service method takes. It is enqueued, and
     * Retrofit delivers the callbacks on the Android main thread.
     */
    private fun uploadBuktiTebus(
        filePath: String,
        transaksiId: String,
        metode: String,
        biayaTitip: String,
        nominalTransfer: String
    ) {
        val file = File(filePath)
        // If the cache copy no longer exists, the user is told and nothing is sent.
        if (!file.exists()) {
            Toast.makeText(this, getString(R.string.alert_file_not_found), Toast.LENGTH_SHORT).show()
            return
        }

        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
        val body = MultipartBody.Part.createFormData("bukti_bayar", file.name, requestFile)

        val rbTransaksiId = transaksiId.toRequestBody("text/plain".toMediaTypeOrNull())
        val rbMetode = metode.toRequestBody("text/plain".toMediaTypeOrNull())

        // The sender name is read from the field here rather than passed in.
        val rbNamaPengirim = etNamaPengirim.text.toString().toRequestBody("text/plain".toMediaTypeOrNull())

        val rbBiayaTitip = biayaTitip.toRequestBody("text/plain".toMediaTypeOrNull())
        // totalTebus is truncated to an Int, so 1525000.9 is sent as "1525000".
        val rbTotalTebus = totalTebus.toInt().toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val rbNominalTransfer = nominalTransfer.toRequestBody("text/plain".toMediaTypeOrNull())

        ApiClient.apiService.uploadBuktiTebus(
            rbTransaksiId,
            rbMetode,
            rbNamaPengirim,
            rbBiayaTitip,
            rbTotalTebus,
            rbNominalTransfer,
            body
        ).also { uploadCall = it }.enqueue(object : Callback<Any> {
            // Success needs both an HTTP 2xx and a body map whose status equals "success" in any
            // letter case. Otherwise the server's message, or the HTTP code, is shown and the form
            // stays open for another try.
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                hideLoading()
                if (response.isSuccessful) {
                    val responseMap = response.body() as? Map<*, *>
                    val status = (responseMap?.get("status") as? String)?.lowercase()
                    val message = responseMap?.get("message") as? String ?: "No message from server"

                    if (status == "success") {
                        Toast.makeText(this@FormPelunasanActivity, getString(R.string.toast_tebus_success), Toast.LENGTH_SHORT).show()
                        // This tells the calling screen that the repayment was submitted before
                        // this screen closes.
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        Toast.makeText(this@FormPelunasanActivity, getString(R.string.toast_upload_failed, message), Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this@FormPelunasanActivity, getString(R.string.toast_upload_failed, response.code().toString()),
                        Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                if (call.isCanceled) return // the screen was destroyed
                hideLoading()
                Toast.makeText(this@FormPelunasanActivity, getString(R.string.toast_upload_failed, t.localizedMessage), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * The display-name column of the first row is read. The picker then keeps only the last path
     * segment of the result.
     */
    private fun getFileName(uri: Uri): String {
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && nameIndex >= 0) {
                cursor.getString(nameIndex)?.let { return it }
            }
        }
        // Used when the query returns no cursor, no rows, no display-name column or no name.
        return "file_upload"
    }
}
