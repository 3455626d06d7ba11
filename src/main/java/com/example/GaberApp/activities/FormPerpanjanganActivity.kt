/*
 * Shows a payment form for a pledge loan, computes its fees, and uploads a proof of transfer.
 * onCreate first reads the loan figures from the launching intent, then has hitungTotal derive the
 * admin fee, late fine and total into shared fields. The user picks a proof file, which is copied
 * into the cache directory, and types the sender name and amount. On submit, the form checks those
 * inputs and sends a multipart request through ApiClient. A successful reply returns RESULT_OK and
 * closes the screen.
 */
package com.example.GaberApp.activities

import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.example.GaberApp.R
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.databinding.ActivityFormPerpanjanganBinding
import com.example.GaberApp.helpers.RupiahHelper
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FormPerpanjanganActivity : BaseActivity() {

    private lateinit var binding: ActivityFormPerpanjanganBinding

    /**
     * The fee figures feed both the on-screen labels and the upload. biayaTitip comes from the
     * intent, while biayaAdmin, dendaKeterlambatan and total are rewritten on each hitungTotal
     * call.
     */
    private var biayaTitip: Double = 0.0
    private var biayaAdmin: Double = 0.0
    private var dendaKeterlambatan: Double = 0.0
    private var total: Double = 0.0
    private var pinjaman: Double = 0.0

    private var pokokSebagian: Double = 0.0

    /**
     * Absolute path of the cached copy of the picked proof file. It stays null until a file is
     * picked, and the submit button refuses to proceed while it is null.
     */
    private var filePath: String? = null
    /** The upload in flight, cancelled when the screen is destroyed. */
    private var uploadCall: Call<Map<String, String>>? = null
    /**
     * Assigned in setupIntentData before any use; a missing extra becomes "-" rather than failing.
     */
    private lateinit var noSbg: String
    private lateinit var cif: String
    /**
     * Expected as yyyy-MM-dd; null or empty means hitungDenda charges no fine.
     */
    private var jatuhTempo: String? = null

    /**
     * Holds the most recent dialog so hideLoading can dismiss it from callbacks and onDestroy.
     */
    private var loadingDialog: AlertDialog? = null

    /**
     * Builds a new non-cancelable dialog on each call and replaces the stored reference, so
     * callers should pair each call with hideLoading.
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
     * Cancelling before teardown lets onFailure see isCanceled and skip touching the destroyed
     * screen; dismissing the dialog avoids leaving its window attached.
     */
    override fun onDestroy() {
        uploadCall?.cancel()
        hideLoading()
        super.onDestroy()
    }

    private fun hideLoading() { if (loadingDialog?.isShowing == true) loadingDialog?.dismiss() }

    /**
     * Copies the picked content into cacheDir under the name from getFileName, so the upload can
     * read it as a plain File. Picking a file with the same name again overwrites the earlier
     * copy. If the user backs out, uri is null and the current selection stays.
     */
    private val pickFileLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            val file = File(cacheDir, getFileName(it))
            val inputStream = contentResolver.openInputStream(it)
            val outputStream = FileOutputStream(file)
            inputStream?.copyTo(outputStream)
            inputStream?.close(); outputStream.close()
            filePath = file.absolutePath
            binding.tvNamaFile.text = file.name
        }
    }

    /**
     * setupIntentData must run before hitungTotal, because the totals read pinjaman and
     * jatuhTempo. The amount field is prefilled before setupUI attaches CurrencyTextWatcher, so
     * this first setText is not reformatted by it. The prefill is biayaTitip plus biayaAdmin,
     * without any late fine.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFormPerpanjanganBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()
        setupIntentData()
        hitungTotal()
        binding.etNominalTransfer.setText(RupiahHelper.formatRupiah(biayaTitip + biayaAdmin))
        setupUI()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.title_form_perpanjang)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * A missing or non-numeric amount extra becomes 0.0. The admin label set here is overwritten
     * moments later by hitungTotal.
     */
    private fun setupIntentData() {
        val umurPinjaman = intent.getIntExtra("umur_pinjaman", 0)

        biayaTitip = intent.getStringExtra("biaya_titip")?.toDoubleOrNull() ?: 0.0
        noSbg = intent.getStringExtra("no_sbg") ?: "-"
        cif = intent.getStringExtra("cif") ?: "-"
        pinjaman = intent.getStringExtra("pinjaman")?.toDoubleOrNull() ?: 0.0
        jatuhTempo = intent.getStringExtra("jatuh_tempo")
        binding.tvUmurKredit.text = "$umurPinjaman ${getString(R.string.unit_hari)}"
        binding.tvPokok.text = RupiahHelper.formatRupiah(pinjaman)
        binding.tvBunga.text = RupiahHelper.formatRupiah(biayaTitip)
        binding.tvBiayaAdmin.text = RupiahHelper.formatRupiah(biayaAdmin)
        binding.tvRekeningPerusahaan.text = "BANK MANDIRI\n123-00-4567890-1\na.n. PT CONTOH SENTOSA"
    }

    /**
     * The method field is a dropdown text field with "Transfer" as its only choice; tapping it
     * opens the list.
     */
    private fun setupUI() {
        val metodePembayaran = arrayOf("Transfer")

        binding.spinnerMetode.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, metodePembayaran))
        binding.spinnerMetode.setOnClickListener { binding.spinnerMetode.showDropDown() }

        binding.etNominalTransfer.addTextChangedListener(CurrencyTextWatcher(binding.etNominalTransfer))
        binding.btnUploadBukti.setOnClickListener { pickFileLauncher.launch("*/*") }

        // The suggestion is the formatted total, so the comparison is between two formatted
        // strings rather than numbers.
        binding.btnAutoIsiTransfer.setOnClickListener {
            val saran = RupiahHelper.formatRupiah(total)
            if (binding.etNominalTransfer.text.toString() == saran) {
                Toast.makeText(this, getString(R.string.toast_nominal_match), Toast.LENGTH_SHORT).show()
            } else {
                binding.etNominalTransfer.setText(saran)
                Toast.makeText(this, getString(R.string.toast_nominal_auto), Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnAjukan.setOnClickListener {
            val metodeBayar = binding.spinnerMetode.text.toString()
            val namaPengirim = binding.etNamaPengirim.text.toString().trim()
            // Every non-digit is stripped, so text like "Rp 150.000" becomes "150000", and a field
            // with no digits becomes "0".
            val nominalTransfer = binding.etNominalTransfer.text.toString().replace("[^\\d]".toRegex(), "").ifEmpty { "0" }

            if (filePath == null) {
                Toast.makeText(this, getString(R.string.alert_bukti_belum_unggah), Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            if (namaPengirim.isEmpty()) {
                Toast.makeText(this, getString(R.string.alert_nama_pengirim_wajib), Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }

            // toIntOrNull also yields null when the digits exceed the Int range, so an oversized
            // amount is reported as invalid like a zero amount.
            if ((nominalTransfer.toIntOrNull() ?: 0) == 0) {
                Toast.makeText(this, getString(R.string.alert_nominal_invalid), Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }

            val nominalTransferAngka = nominalTransfer.toInt()

            // Validasi: Nominal transfer minimal sama dengan total perpanjangan
            if (nominalTransferAngka < total) {
                val labelTotal = getString(R.string.label_total_perpanjangan)
                Toast.makeText(
                    this,
                    getString(R.string.alert_nominal_kurang, labelTotal),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            // The checks above return early when filePath is null, so the non-null assertion below
            // holds. The loading dialog is dismissed by the upload callbacks or by the empty-file
            // check.
            showLoading()
            uploadBuktiPerpanjangan(filePath!!, noSbg, cif, metodeBayar, namaPengirim, nominalTransfer, pinjaman, dendaKeterlambatan)
        }
    }

    /**
     * Returns 0.5% of pinjaman once today is past the due date, otherwise 0. For example, a loan
     * of 2,000,000 gives a fine of 10,000. The parsed due date is midnight, so no fine applies on
     * the due date itself. A parse failure is logged and yields 0.
     */
    private fun hitungDenda(): Double {
        if (jatuhTempo.isNullOrEmpty()) return 0.0

        try {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val tanggalJatuhTempo = sdf.parse(jatuhTempo)
            // Truncating today to midnight makes after() compare calendar days rather than the
            // current time of day.
            val tanggalHariIni = java.util.Calendar.getInstance().apply {
                set(java.util.Calendar.HOUR_OF_DAY, 0)
                set(java.util.Calendar.MINUTE, 0)
                set(java.util.Calendar.SECOND, 0)
                set(java.util.Calendar.MILLISECOND, 0)
            }.time

            if (tanggalHariIni != null && tanggalJatuhTempo != null && tanggalHariIni.after(tanggalJatuhTempo)) {
                return pinjaman * 0.005
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return 0.0
    }

    /**
     * The admin fee is 0.5% of pinjaman with a floor of 35,000. A loan of 5,000,000 gives 25,000,
     * raised to 35,000, while a loan of 10,000,000 gives 50,000. CurrencyTextWatcher also calls
     * this after every edit, so the labels and fields are recomputed from the same inputs each
     * time.
     */
    private fun hitungTotal() = with(binding) {
        val minimalAdmin = 35000.0
        val adminBerdasarkanPinjaman = pinjaman * 0.005
        biayaAdmin = maxOf(adminBerdasarkanPinjaman, minimalAdmin)
        dendaKeterlambatan = hitungDenda()
        total = biayaTitip + biayaAdmin + dendaKeterlambatan
        tvBiayaAdmin.text = RupiahHelper.formatRupiah(biayaAdmin)

        if (dendaKeterlambatan > 0) {
            layoutDenda.visibility = View.VISIBLE
            tvDenda.text = RupiahHelper.formatRupiah(dendaKeterlambatan)
        } else {
            layoutDenda.visibility = View.GONE
        }

        tvTotalPerpanjangan.text = RupiahHelper.formatRupiah(total)
    }

    /**
     * Re-checks the cached file, because an empty or missing copy would send no proof. Every text
     * field is sent as its own text/plain part under the key the server expects.
     */
    private fun uploadBuktiPerpanjangan(filePath: String, noSbg: String, cif: String, metode: String, namaPengirim: String, nominalTransfer: String, pinjamanValue: Double, dendaValue: Double) {
        val file = File(filePath)
        if (!file.exists() || file.length() == 0L) {
            hideLoading()
            Toast.makeText(this, getString(R.string.alert_file_empty), Toast.LENGTH_SHORT).show(); return
        }

        // The whole file is sent with a generic media type under the form field bukti_bayar.
        val requestFile = file.asRequestBody("*/*".toMediaTypeOrNull())
        val multipart = MultipartBody.Part.createFormData("bukti_bayar", file.name, requestFile)
        val textData = mapOf(
            "no_sbg" to noSbg,
            "cif" to cif,
            "metode_bayar" to metode,
            "pinjaman" to pinjamanValue.toString(),
            "biaya_titip" to biayaTitip.toString(),
            "biaya_admin" to biayaAdmin.toString(),
            "denda_keterlambatan" to dendaValue.toString(),
            "total_bayar" to total.toString(),
            "nama_pengirim" to namaPengirim,
            "nominal_transfer" to nominalTransfer
        ).mapValues { it.value.toRequestBody("text/plain".toMediaTypeOrNull()) }

        // The call is kept in uploadCall so onDestroy can cancel it while it is in flight.
        ApiClient.apiService.uploadBuktiPerpanjangan(
            textData["no_sbg"]!!, textData["cif"]!!, textData["metode_bayar"]!!,
            textData["pinjaman"]!!, textData["biaya_titip"]!!, textData["biaya_admin"]!!,
            textData["denda_keterlambatan"]!!, textData["total_bayar"]!!,
            textData["nama_pengirim"]!!, textData["nominal_transfer"]!!, multipart
        ).also { uploadCall = it }.enqueue(object : Callback<Map<String, String>> {
            override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
                hideLoading()
                // Success needs both an HTTP 2xx and a body whose status equals "success".
                // Anything else leaves the form open with a generic error toast.
                if (response.isSuccessful && response.body()?.get("status") == "success") {
                    Toast.makeText(this@FormPerpanjanganActivity, getString(R.string.toast_perpanjangan_success), Toast.LENGTH_SHORT).show()
                    // RESULT_OK tells the launching screen that the submission was accepted.
                    setResult(RESULT_OK)
                    finish()
                } else {
                    Toast.makeText(this@FormPerpanjanganActivity, getString(R.string.toast_upload_failed, "Server error"), Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
                if (call.isCanceled) return // the screen was destroyed
                hideLoading()
                Toast.makeText(this@FormPerpanjanganActivity, getString(R.string.toast_upload_failed, t.message), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Takes the provider's display name and keeps only its last path segment with File(it).name,
     * so the cache copy cannot land outside cacheDir. It falls back to "file_upload" when the name
     * is missing, empty, "." or "..".
     */
    private fun getFileName(uri: Uri): String {
        val displayName: String? = contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && nameIndex >= 0) cursor.getString(nameIndex) else null
        }
        val baseName = displayName?.let { File(it).name }
        return if (baseName.isNullOrEmpty() || baseName == "." || baseName == "..") "file_upload" else baseName
    }

    /**
     * Reformats the amount field as Rupiah on every edit and then recomputes the totals.
     */
    inner class CurrencyTextWatcher(private val editText: EditText) : TextWatcher {
        private var current = ""
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // current holds the text this watcher last wrote, so its own setText is recognised and
            // ignored.
            if (s.toString() == current) return
            // The listener is detached while setText runs so the rewrite does not re-enter
            // afterTextChanged. The cursor is then moved to the end of the formatted text.
            editText.removeTextChangedListener(this)
            val cleanString = s.toString().replace("[^\\d]".toRegex(), "")
            val parsed = cleanString.toIntOrNull() ?: 0
            current = RupiahHelper.formatRupiah(parsed.toDouble())
            editText.setText(current)
            editText.setSelection(current.length)
            editText.addTextChangedListener(this)
            hitungTotal()
        }
    }
}
