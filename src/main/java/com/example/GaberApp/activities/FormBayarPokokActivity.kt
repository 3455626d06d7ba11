/*
 * Collects a principal payment ("bayar pokok") for one loan and uploads it as a multipart form
 * together with a transfer proof file; the loan is identified by the no_sbg and cif extras.
 * onCreate binds views, reads the loan figures from the intent, wires the listeners and shows the
 * first total. Every edit to either amount field passes through CurrencyTextWatcher, which
 * reformats the text and calls hitungTotal, so bayarPokok and total stay current. The submit
 * button checks the inputs against those fields, shows a blocking loader and starts the upload.
 * The upload call is kept so onDestroy can cancel it.
 */
package com.example.GaberApp.activities

import android.net.Uri
import android.os.Bundle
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

class FormBayarPokokActivity : BaseActivity() {

    private lateinit var tvPokok: TextView
    private lateinit var tvBunga: TextView
    private lateinit var tvMinimalCicil: TextView
    private lateinit var tvUmurKredit: TextView
    private lateinit var tvTotalBayar: TextView
    private lateinit var etBayarPokok: EditText
    private lateinit var spinnerMetode: MaterialAutoCompleteTextView
    private lateinit var etNamaPengirim: EditText
    private lateinit var etNominalTransfer: EditText
    private lateinit var btnAutoIsiTransfer: ImageButton
    private lateinit var tvRekeningPerusahaan: TextView
    private lateinit var btnUploadBukti: Button
    private lateinit var tvNamaFile: TextView
    private lateinit var btnAjukan: Button

    /**
     * The loan principal and storage fee come from string extras, and the minimum comes from a
     * Double extra. Any missing or unparsable value stays 0.0.
     */
    private var pinjaman: Double = 0.0
    private var biayaTitip: Double = 0.0
    private var minimalCicil: Double = 0.0
    /**
     * Only hitungTotal writes bayarPokok and total. At submit time they reflect the last text a
     * watcher saw, not a fresh read of the field.
     */
    private var bayarPokok: Double = 0.0
    private var total: Double = 0.0

    /**
     * Absolute path of the cached copy of the chosen proof. It stays null until a file is picked,
     * and the submit check relies on that.
     */
    private var filePath: String? = null
    /** The upload in flight, cancelled when the screen is destroyed. */
    private var uploadCall: Call<Map<String, String>>? = null
    private lateinit var noSbg: String
    private lateinit var cif: String

    /**
     * A new dialog is built on each showLoading call, and hideLoading dismisses only the most
     * recent one.
     */
    private var loadingDialog: AlertDialog? = null

    /**
     * The dialog is non-cancelable, so back presses cannot dismiss it while the upload runs. It is
     * hidden by the upload callbacks, by the empty-file check or by onDestroy.
     */
    private fun showLoading(message: String = getString(R.string.loading_message)) {
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_loading, null)
        builder.setView(dialogView)
        builder.setCancelable(false)
        dialogView.findViewById<TextView>(R.id.loading_message).text = message
        loadingDialog = builder.create()
        loadingDialog?.show()
    }

    /**
     * Cancelling makes the callback's onFailure see isCanceled and return early, so the loader is
     * hidden here instead.
     */
    override fun onDestroy() {
        uploadCall?.cancel()
        hideLoading()
        super.onDestroy()
    }

    private fun hideLoading() { if (loadingDialog?.isShowing == true) loadingDialog?.dismiss() }

    /**
     * The launcher is registered as a property initializer because activity result launchers must
     * be registered before the activity is started. A cancelled pick delivers null and keeps the
     * previous file. Picking another file with the same display name overwrites the same cache
     * file.
     */
    private val pickFileLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            // Disalin ke cacheDir agar bisa diunggah sebagai File
            val file = File(cacheDir, getFileName(it))
            val inputStream = contentResolver.openInputStream(it)
            val outputStream = FileOutputStream(file)
            inputStream?.copyTo(outputStream)
            inputStream?.close(); outputStream.close()
            filePath = file.absolutePath
            tvNamaFile.text = file.name
        }
    }

    /**
     * The order matters. Views must be bound before any lateinit view is used, and the intent data
     * must be read before hitungTotal so the first total already includes biayaTitip. With the
     * amount field empty, the first total equals biayaTitip.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_bayar_pokok)
        initViews()
        setupToolbar()
        setupIntentData()
        setupUI()
        hitungTotal()
    }

    private fun initViews() {
        tvPokok = findViewById(R.id.tvPokok)
        tvBunga = findViewById(R.id.tvBunga)
        tvMinimalCicil = findViewById(R.id.tvMinimalCicil)
        tvUmurKredit = findViewById(R.id.tvUmurKredit)
        tvTotalBayar = findViewById(R.id.tvTotalBayar)
        etBayarPokok = findViewById(R.id.etBayarPokok)
        spinnerMetode = findViewById(R.id.spinnerMetode)
        etNamaPengirim = findViewById(R.id.etNamaPengirim)
        etNominalTransfer = findViewById(R.id.etNominalTransfer)
        btnAutoIsiTransfer = findViewById(R.id.btnAutoIsiTransfer)
        tvRekeningPerusahaan = findViewById(R.id.tvRekeningPerusahaan)
        btnUploadBukti = findViewById(R.id.btnUploadBukti)
        tvNamaFile = findViewById(R.id.tvNamaFile)
        btnAjukan = findViewById(R.id.btnAjukan)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.title_form_bayar_pokok)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * Missing string extras become "-" and missing numbers become 0. With minimal_cicil absent,
     * the minimum check never rejects. With pinjaman absent, any positive bayar pokok exceeds the
     * maximum.
     */
    private fun setupIntentData() {
        val umurPinjaman = intent.getIntExtra("umur_pinjaman", 0)

        noSbg = intent.getStringExtra("no_sbg") ?: "-"
        cif = intent.getStringExtra("cif") ?: "-"
        pinjaman = intent.getStringExtra("pinjaman")?.toDoubleOrNull() ?: 0.0
        biayaTitip = intent.getStringExtra("biaya_titip")?.toDoubleOrNull() ?: 0.0
        minimalCicil = intent.getDoubleExtra("minimal_cicil", 0.0)

        tvUmurKredit.text = "$umurPinjaman ${getString(R.string.unit_hari)}"
        tvPokok.text = RupiahHelper.formatRupiah(pinjaman)
        tvBunga.text = RupiahHelper.formatRupiah(biayaTitip)
        tvMinimalCicil.text = RupiahHelper.formatRupiah(minimalCicil)
        // The transfer destination shown to the user is fixed text; it is not read from the intent
        // or the server.
        tvRekeningPerusahaan.text = "BANK MANDIRI\n123-00-4567890-1\na.n. PT CONTOH SENTOSA"
    }

    private fun setupUI() {
        val metodePembayaran = arrayOf("Transfer")

        spinnerMetode.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, metodePembayaran))
        // Satu-satunya metode langsung terpilih
        spinnerMetode.setText(metodePembayaran[0], false)
        // A plain click opens the list, so the user does not have to type to see the choices.
        spinnerMetode.setOnClickListener { spinnerMetode.showDropDown() }

        // Each watcher reformats its own field and recomputes the total on every edit. This
        // includes edits to the transfer amount, even though that field does not change the total.
        etBayarPokok.addTextChangedListener(CurrencyTextWatcher(etBayarPokok))
        etNominalTransfer.addTextChangedListener(CurrencyTextWatcher(etNominalTransfer))
        btnUploadBukti.setOnClickListener { pickFileLauncher.launch("*/*") }

        // Fills the transfer amount with the current total, formatted the same way the watcher
        // formats it. If the text already matches, only a notice is shown. Setting the text also
        // runs that field's watcher.
        btnAutoIsiTransfer.setOnClickListener {
            val saran = RupiahHelper.formatRupiah(total)
            if (etNominalTransfer.text.toString() == saran) {
                Toast.makeText(this, getString(R.string.toast_nominal_match), Toast.LENGTH_SHORT).show()
            } else {
                etNominalTransfer.setText(saran)
                Toast.makeText(this, getString(R.string.toast_nominal_auto), Toast.LENGTH_SHORT).show()
            }
        }

        // The checks run in order, and the first one that fails shows its message and stops. The
        // order is: proof file, sender name, bayar pokok within minimalCicil..pinjaman, then
        // transfer amount at least total. Example: bayar pokok 500000 and biaya titip 50000 give a
        // total of 550000, so a transfer of 500000 is rejected.
        btnAjukan.setOnClickListener {
            val metodeBayar = spinnerMetode.text.toString()
            val namaPengirim = etNamaPengirim.text.toString().trim()
            // Hanya digit yang dipakai, misalnya "Rp550.000" menjadi "550000"
            val nominalTransfer = etNominalTransfer.text.toString().replace("[^\\d]".toRegex(), "").ifEmpty { "0" }

            if (filePath == null) {
                Toast.makeText(this, getString(R.string.alert_bukti_belum_unggah), Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            if (namaPengirim.isEmpty()) {
                Toast.makeText(this, getString(R.string.alert_nama_pengirim_wajib), Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            if (bayarPokok < minimalCicil) {
                Toast.makeText(this, getString(R.string.bayar_pokok_alert_minimal, RupiahHelper.formatRupiah(minimalCicil)), Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            if (bayarPokok > pinjaman) {
                Toast.makeText(this, getString(R.string.bayar_pokok_alert_maksimal, RupiahHelper.formatRupiah(pinjaman)), Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            // Only the digit string is compared and sent, never the formatted text. An empty field
            // becomes "0" and fails whenever the total is above zero.
            if ((nominalTransfer.toDoubleOrNull() ?: 0.0) < total) {
                Toast.makeText(this, getString(R.string.alert_nominal_kurang, getString(R.string.label_total_bayar)), Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }

            showLoading()
            // filePath!! holds because the null check above already returned on null. The file
            // itself is checked again inside the upload.
            uploadBuktiBayarPokok(filePath!!, metodeBayar, namaPengirim, nominalTransfer)
        }
    }

    /** Total = bayar pokok yang diisi + biaya titip. */
    private fun hitungTotal() {
        // Non-digits are stripped first, so the characters the watcher adds do not break parsing.
        // An empty field gives 0.0.
        bayarPokok = etBayarPokok.text.toString().replace("[^\\d]".toRegex(), "").toDoubleOrNull() ?: 0.0
        total = bayarPokok + biayaTitip
        tvTotalBayar.text = RupiahHelper.formatRupiah(total)
    }

    /**
     * A missing or zero-length copy stops before any request is made and hides the loader the
     * caller already showed.
     */
    private fun uploadBuktiBayarPokok(filePath: String, metode: String, namaPengirim: String, nominalTransfer: String) {
        val file = File(filePath)
        if (!file.exists() || file.length() == 0L) {
            hideLoading()
            Toast.makeText(this, getString(R.string.alert_file_empty), Toast.LENGTH_SHORT).show(); return
        }

        val requestFile = file.asRequestBody("*/*".toMediaTypeOrNull())
        val multipart = MultipartBody.Part.createFormData("bukti_bayar", file.name, requestFile)
        // Every value is sent as a text/plain part. The Doubles go through Kotlin's toString, so
        // 500000.0 is sent as "500000.0".
        val textData = mapOf(
            "no_sbg" to noSbg,
            "cif" to cif,
            "metode_bayar" to metode,
            "pinjaman" to pinjaman.toString(),
            "bayar_pokok" to bayarPokok.toString(),
            "biaya_titip" to biayaTitip.toString(),
            "total_bayar" to total.toString(),
            "nama_pengirim" to namaPengirim,
            "nominal_transfer" to nominalTransfer
        ).mapValues { it.value.toRequestBody("text/plain".toMediaTypeOrNull()) }

        // Every key looked up here exists in the literal map above, so the !! lookups cannot fail.
        // The call is stored before enqueue so onDestroy can cancel it.
        ApiClient.apiService.uploadBuktiBayarPokok(
            textData["no_sbg"]!!, textData["cif"]!!, textData["metode_bayar"]!!,
            textData["pinjaman"]!!, textData["bayar_pokok"]!!, textData["biaya_titip"]!!,
            textData["total_bayar"]!!, textData["nama_pengirim"]!!, textData["nominal_transfer"]!!, multipart
        ).also { uploadCall = it }.enqueue(object : Callback<Map<String, String>> {
            override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
                hideLoading()
                // Success needs both a 2xx response and status "success" in the body map. On
                // success, RESULT_OK is returned to the screen that started this one.
                if (response.isSuccessful && response.body()?.get("status") == "success") {
                    Toast.makeText(this@FormBayarPokokActivity, getString(R.string.bayar_pokok_toast_success), Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                } else {
                    // A non-2xx response has a null body, so it shows the fixed fallback text.
                    val message = response.body()?.get("message") ?: "Server error"
                    Toast.makeText(this@FormBayarPokokActivity, getString(R.string.toast_upload_failed, message), Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
                if (call.isCanceled) return // the screen was destroyed
                hideLoading()
                Toast.makeText(this@FormBayarPokokActivity, getString(R.string.toast_upload_failed, t.message), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Falls back to file_upload in these cases: the provider returns no row, the display-name
     * column is missing (index -1), or the name is empty, "." or "..". Example: the display name
     * "dir/photo.jpg" becomes "photo.jpg".
     */
    private fun getFileName(uri: Uri): String {
        val displayName: String? = contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && nameIndex >= 0) cursor.getString(nameIndex) else null
        }
        // Hanya nama terakhir, agar salinan tetap di dalam cacheDir
        val baseName = displayName?.let { File(it).name }
        return if (baseName.isNullOrEmpty() || baseName == "." || baseName == "..") "file_upload" else baseName
    }

    /**
     * After every edit, strips non-digits, parses the rest as a Long, writes it back through
     * RupiahHelper and moves the cursor to the end. current remembers the last text this watcher
     * wrote, and the listener is removed around setText, so the watcher's own write does not start
     * another pass. Input with too many digits for a Long parses as 0.
     */
    inner class CurrencyTextWatcher(private val editText: EditText) : TextWatcher {
        private var current = ""
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            if (s.toString() == current) return
            editText.removeTextChangedListener(this)
            val cleanString = s.toString().replace("[^\\d]".toRegex(), "")
            val parsed = cleanString.toLongOrNull() ?: 0L
            current = RupiahHelper.formatRupiah(parsed.toDouble())
            editText.setText(current)
            editText.setSelection(current.length)
            editText.addTextChangedListener(this)
            // Runs for both fields, so the total refreshes after each reformat.
            hitungTotal()
        }
    }
}
