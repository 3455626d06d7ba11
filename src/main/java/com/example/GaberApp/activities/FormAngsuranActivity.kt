/*
 * Shows one instalment's amounts, which arrive through the intent, lets the user choose a payment
 * method, and submits the payment request as a multipart upload. The intent extras are read once
 * in onCreate and kept in fields, and their sum becomes totalBayar, which prefills the transfer
 * amount and sets the minimum a transfer may declare. A picked image is copied into the cache
 * directory and its path kept until submission. Submitting runs validateAndSubmit, then
 * showLoading, then submitData, whose callback hides the dialog and then either finishes with
 * RESULT_OK or shows an error.
 */
package com.example.GaberApp.activities

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.example.GaberApp.R
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.databinding.ActivityFormAngsuranBinding
import com.example.GaberApp.helpers.RupiahHelper
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream

class FormAngsuranActivity : BaseActivity() {

    private lateinit var binding: ActivityFormAngsuranBinding
    private var noSbg: String = ""
    private var cif: String = ""
    private var angsuranKe: Int = 0
    private var nominalPokok: Double = 0.0
    private var nominalSewaModal: Double = 0.0
    private var denda: Double = 0.0
    private var totalBayar: Double = 0.0
    /**
     * Set only by pickFileLauncher; null means no proof image has been chosen, which blocks
     * Transfer submissions and sends no image part for other methods.
     */
    private var filePath: String? = null
    /** The upload in flight, cancelled when the screen is destroyed. */
    private var uploadCall: Call<Map<*, *>>? = null
    private var loadingDialog: AlertDialog? = null
    
    /**
     * The user cannot dismiss this dialog, so it stays up until hideLoading runs from the upload
     * callback or from onDestroy.
     */
    private fun showLoading(message: String = getString(R.string.loading_message)) {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_loading, null)
        builder.setView(view)
        builder.setCancelable(false)
        
        val tvMessage = view.findViewById<TextView>(R.id.loading_message)
        tvMessage.text = message
        
        loadingDialog = builder.create()
        loadingDialog?.show()
    }

    /**
     * Cancelling the pending upload makes onFailure see a cancelled call and return before it
     * touches this destroyed screen.
     */
    override fun onDestroy() {
        uploadCall?.cancel()
        hideLoading()
        super.onDestroy()
    }

    private fun hideLoading() {
        loadingDialog?.let {
            if (it.isShowing) it.dismiss()
        }
    }

    /**
     * The picked content is copied into cacheDir because submitData needs a real File to build the
     * request body; picking another file with the same display name overwrites the earlier copy.
     */
    private val pickFileLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            val fileName = getFileName(it)
            val file = File(cacheDir, fileName)
            contentResolver.openInputStream(it)?.use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            filePath = file.absolutePath
            binding.tvNamaFile.text = file.name
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFormAngsuranBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        setupIntentData()
        setupUI()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.title_form_angsuran)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * Missing extras fall back to empty strings and zeros, so a screen opened without them shows a
     * total of zero.
     */
    private fun setupIntentData() {
        noSbg = intent.getStringExtra("no_sbg") ?: ""
        cif = intent.getStringExtra("cif") ?: ""
        angsuranKe = intent.getIntExtra("angsuran_ke", 0)
        nominalPokok = intent.getDoubleExtra("nominal_pokok", 0.0)
        nominalSewaModal = intent.getDoubleExtra("nominal_sewa_modal", 0.0)
        denda = intent.getDoubleExtra("denda", 0.0)
        
        // For example, pokok 500000, sewa modal 25000 and denda 0 give a totalBayar of 525000.
        totalBayar = nominalPokok + nominalSewaModal + denda

        binding.tvNoSbg.text = noSbg
        binding.tvAngsuranKe.text = "Ke-$angsuranKe"
        binding.tvPokok.text = RupiahHelper.formatRupiah(nominalPokok)
        binding.tvSewaModal.text = RupiahHelper.formatRupiah(nominalSewaModal)
        binding.tvDenda.text = if (denda > 0) RupiahHelper.formatRupiah(denda) else "Tidak Ada"
        binding.tvTotalBayar.text = RupiahHelper.formatRupiah(totalBayar)
        // This prefill happens before setupUI attaches CurrencyTextWatcher, so the watcher does
        // not reformat it.
        binding.etNominalTransfer.setText(RupiahHelper.formatRupiah(totalBayar))
    }

    private fun setupUI() {
        val metodes = arrayOf("Transfer", "Tunai di Kantor")
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, metodes)
        binding.spinnerMetode.setAdapter(adapter)

        // Buka dropdown saat field metode diklik
        binding.spinnerMetode.setOnClickListener {
            binding.spinnerMetode.showDropDown()
        }

        // The transfer fields are shown only for the "Transfer" choice; picking the office-cash
        // option hides them.
        binding.spinnerMetode.setOnItemClickListener { _, _, position, _ ->
            val selectedMetode = metodes[position]
            binding.layoutTransferDetails.visibility = if (selectedMetode == "Transfer") View.VISIBLE else View.GONE
        }

        binding.etNominalTransfer.addTextChangedListener(CurrencyTextWatcher(binding.etNominalTransfer))

        binding.btnUploadBukti.setOnClickListener {
            pickFileLauncher.launch("image/*")
        }

        binding.btnAutoIsiTransfer.setOnClickListener {
            // Unlike the initial prefill, this setText passes through CurrencyTextWatcher.
            binding.etNominalTransfer.setText(RupiahHelper.formatRupiah(totalBayar))
            Toast.makeText(this, getString(R.string.toast_nominal_auto), Toast.LENGTH_SHORT).show()
        }

        binding.btnAjukan.setOnClickListener {
            validateAndSubmit()
        }
    }

    /**
     * Only an empty method stops every submission; the sender name, the minimum amount and the
     * proof image are required only when the method is "Transfer".
     */
    private fun validateAndSubmit() {
        val metode = binding.spinnerMetode.text.toString()
        if (metode.isEmpty()) {
            Toast.makeText(this, getString(R.string.alert_pilih_metode), Toast.LENGTH_SHORT).show()
            return
        }

        val namaPengirim = binding.etNamaPengirim.text.toString().trim()
        // All non-digits are stripped, so text like "Rp 525.000" parses as 525000.0, and text with
        // no digits becomes 0.0.
        val nominalTransferStr = binding.etNominalTransfer.text.toString().replace("[^\\d]".toRegex(), "")
        val nominalTransfer = nominalTransferStr.toDoubleOrNull() ?: 0.0

        if (metode == "Transfer") {
            if (namaPengirim.isEmpty()) {
                Toast.makeText(this, getString(R.string.alert_nama_pengirim_wajib), Toast.LENGTH_SHORT).show()
                return
            }
            // A transfer of 500000 against a totalBayar of 525000 is rejected here; amounts equal
            // to or above the total pass.
            if (nominalTransfer < totalBayar) {
                Toast.makeText(this, getString(R.string.alert_nominal_kurang, getString(R.string.label_total_angsuran_pesan)), Toast.LENGTH_SHORT).show()
                return
            }
            if (filePath == null) {
                Toast.makeText(this, getString(R.string.alert_bukti_belum_unggah), Toast.LENGTH_SHORT).show()
                return
            }
        }

        // Memulai proses pengiriman data dengan tampilan loading
        showLoading()
        submitData(metode, namaPengirim, nominalTransfer)
    }

    /**
     * Mengirim data pengajuan angsuran ke backend menggunakan format Multipart.
     */
    private fun submitData(metode: String, namaPengirim: String, nominalTransfer: Double) {
        // 1. Persiapan data File (Bukti Pembayaran) untuk Multipart Upload
        val imagePart = if (filePath != null) {
            // filePath was checked just above, and nothing between that check and this line clears
            // it.
            val file = File(filePath!!)
            val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
            MultipartBody.Part.createFormData("bukti_bayar", file.name, requestFile)
        } else null

        // 2. Persiapan data Teks (Form) dalam format RequestBody sesuai standar Retrofit
        val part_no_sbg = noSbg.toRequestBody("text/plain".toMediaTypeOrNull())
        val part_cif = cif.toRequestBody("text/plain".toMediaTypeOrNull())
        val part_angsuran_ke = angsuranKe.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val part_metode = metode.toRequestBody("text/plain".toMediaTypeOrNull())
        val part_nama_pengirim = namaPengirim.toRequestBody("text/plain".toMediaTypeOrNull())
        val part_nominal_transfer = nominalTransfer.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        // The user's entered amount and the computed totalBayar are sent as separate parts, both
        // as Double strings such as "525000.0".
        val part_nominal_angsuran = totalBayar.toString().toRequestBody("text/plain".toMediaTypeOrNull())

        // 3. Eksekusi Panggilan API
        ApiClient.apiService.uploadBuktiAngsuran(
            part_no_sbg,
            part_cif,
            part_angsuran_ke,
            part_metode,
            part_nama_pengirim,
            part_nominal_transfer,
            part_nominal_angsuran,
            imagePart
        ).also { uploadCall = it }.enqueue(object : Callback<Map<*, *>> {
            // The call was stored in uploadCall before enqueue so that onDestroy can cancel it;
            // success needs both an HTTP 2xx response and a body whose status field equals
            // "success".
            override fun onResponse(call: Call<Map<*, *>>, response: Response<Map<*, *>>) {
                hideLoading() // Menutup dialog loading
                if (response.isSuccessful && response.body()?.get("status") == "success") {
                    Toast.makeText(this@FormAngsuranActivity, "Pengajuan pembayaran angsuran berhasil dikirim", Toast.LENGTH_LONG).show()
                    setResult(RESULT_OK)
                    finish()
                } else {
                    // The server's message is used only when it is a String; a missing body or a
                    // non-string message falls back to the fixed text.
                    val msg = response.body()?.get("message") as? String ?: "Gagal mengirim pengajuan"
                    Toast.makeText(this@FormAngsuranActivity, msg, Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<Map<*, *>>, t: Throwable) {
                if (call.isCanceled) return // the screen was destroyed
                hideLoading() // Menutup dialog loading
                Toast.makeText(this@FormAngsuranActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Reads the display name from the content resolver so it can be used to name the cached copy.
     */
    private fun getFileName(uri: Uri): String {
        // This fallback is used when the query returns no cursor, no row, no display-name column or no name.
        var result = "file_upload"
        contentResolver.query(uri, null, null, null, null)?.use {
            val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (it.moveToFirst() && nameIndex >= 0) {
                result = it.getString(nameIndex) ?: result
            }
        }
        // Taking only the last path segment keeps the copy inside cacheDir even if the name
        // contains separators; "." and ".." are refused for the same reason.
        val baseName = File(result).name
        return if (baseName.isEmpty() || baseName == "." || baseName == "..") "file_upload" else baseName
    }

    /**
     * Reformats the field as Rupiah after each edit, keeping only the digits of what was typed.
     */
    inner class CurrencyTextWatcher(private val editText: EditText) : TextWatcher {
        /**
         * Last text this watcher wrote; if the field already holds exactly that text,
         * afterTextChanged does nothing.
         */
        private var current = ""
        
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        
        override fun afterTextChanged(s: Editable?) {
            if (s.toString() != current) {
                // Removing the listener during setText stops the call below from re-entering
                // afterTextChanged; the listener is added back at the end.
                editText.removeTextChangedListener(this)
                // For example, "12a3" becomes "123" and then 123.0, while a cleared field becomes
                // 0.0 and shows the formatted zero.
                val cleanString = s.toString().replace("[^\\d]".toRegex(), "")
                val parsed = if (cleanString.isEmpty()) 0.0 else cleanString.toDouble()
                
                val formatted = RupiahHelper.formatRupiah(parsed)
                
                current = formatted
                editText.setText(formatted)
                // Moving the cursor to the end means further typing adds digits after the
                // reformatted text.
                editText.setSelection(formatted.length)
                editText.addTextChangedListener(this)
            }
        }
    }
}
