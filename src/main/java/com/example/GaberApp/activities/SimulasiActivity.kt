/*
 * Estimates a pawn loan from user input. It loads a per-gram gold price once over the network,
 * lets the user pick one of four categories, and on the calculate button derives an appraisal,
 * loan amount, admin fee, interest and total. The first two categories read weight and karat from
 * layoutEmas. The other two read a purchase price and a purchase date from layoutNonEmas, and the
 * date must pass an age check first. Every branch identifies the category by its index in
 * opsiKategori, so the spinner, the visibility switch and the calculation all depend on that
 * list's order.
 */
package com.example.GaberApp.activities

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.example.GaberApp.R
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.helpers.LocaleHelper
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max

class SimulasiActivity : BaseActivity() {

    private lateinit var dateFormatter: SimpleDateFormat
    /**
     * Written only by the gold-price callback. It stays 0.0 until that request succeeds, so a gold
     * calculation made before then, or after a failed fetch, gives an appraisal of 0.
     */
    private var hargaEmasAsli = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simulasi)

        // Kunci format tanggal dan angka mengikuti bahasa yang aktif
        val locale = if (LocaleHelper.getLanguage(this) == "en") Locale.US else Locale("in", "ID")
        dateFormatter = SimpleDateFormat("dd/MM/yyyy", locale)

        setupToolbar()

        val spinnerKategori = findViewById<AutoCompleteTextView>(R.id.spinnerKategori)
        val layoutEmas = findViewById<LinearLayout>(R.id.layoutEmas)
        val layoutNonEmas = findViewById<LinearLayout>(R.id.layoutNonEmas)
        val btnHitung = findViewById<Button>(R.id.btnHitung)
        val tvHasil = findViewById<TextView>(R.id.tvHasil)
        val cardHasil = findViewById<CardView>(R.id.cardHasil)
        val etHarga = findViewById<EditText>(R.id.etHargaPerGram)

        // The price field only displays the fetched value, so it cannot be edited.
        etHarga.isFocusable = false
        etHarga.isClickable = false

        val etTanggalPembelian = findViewById<EditText>(R.id.etTanggalPembelian)
        // Not focusable, so no keyboard appears. The click listener below opens a date picker
        // instead.
        etTanggalPembelian.isFocusable = false
        etTanggalPembelian.isClickable = true

        // TERJEMAHAN KATEGORI
        val opsiKategori = listOf(
            getString(R.string.sim_cat_logam_mulia),
            getString(R.string.sim_cat_perhiasan),
            getString(R.string.sim_cat_elektronik),
            getString(R.string.sim_cat_kendaraan)
        )

        spinnerKategori.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, opsiKategori))

        // Positions 0 and 1 are the two gold options. The other positions switch to the
        // purchase-price form.
        spinnerKategori.setOnItemClickListener { _, _, position, _ ->
            if (position == 0 || position == 1) {
                layoutEmas.visibility = View.VISIBLE
                layoutNonEmas.visibility = View.GONE
            } else {
                layoutEmas.visibility = View.GONE
                layoutNonEmas.visibility = View.VISIBLE
            }
        }

        // Volley delivers this callback on the main thread, so the views can be set here directly.
        // A null value means the request failed or the body was not a number.
        fetchHargaEmas { hargaAkurat ->
            if (hargaAkurat != null) {
                hargaEmasAsli = hargaAkurat
                val formatter = NumberFormat.getNumberInstance(locale)
                formatter.minimumFractionDigits = 0
                etHarga.setText("Rp. ${formatter.format(hargaAkurat)}")
            } else {
                etHarga.setText(getString(R.string.sim_error_gold_price))
            }
        }

        etTanggalPembelian.setOnClickListener {
            val calendar = Calendar.getInstance()
            val datePickerDialog = DatePickerDialog(
                this,
                { _, year, monthOfYear, dayOfMonth ->
                    val selectedCalendar = Calendar.getInstance()
                    // DatePickerDialog reports a zero-based month and Calendar.set expects one, so
                    // no adjustment is needed.
                    selectedCalendar.set(year, monthOfYear, dayOfMonth)
                    etTanggalPembelian.setText(dateFormatter.format(selectedCalendar.time))
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            datePickerDialog.show()
        }

        btnHitung.setOnClickListener {
            val selectedText = spinnerKategori.text.toString()
            if (selectedText.isEmpty()) {
                Toast.makeText(this, getString(R.string.sim_alert_select_cat), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val formatter = NumberFormat.getNumberInstance(locale)
            formatter.minimumFractionDigits = 0

            var taksiran = 0.0
            var bungaTotal = 0.0
            var biayaAdminRp = 0.0
            var totalKewajiban = 0.0
            var pinjaman = 0.0

            // The index is looked up from the displayed text, so it follows the order of
            // opsiKategori.
            val indexKategori = opsiKategori.indexOf(selectedText)

            if (indexKategori == 0 || indexKategori == 1) {
                // Empty or non-numeric input becomes 0 rather than an error.
                val gram = findViewById<EditText>(R.id.etBerat).text.toString().toDoubleOrNull() ?: 0.0
                val karat = findViewById<EditText>(R.id.etKarat).text.toString().toDoubleOrNull() ?: 0.0
                val lamaPinjam = findViewById<EditText>(R.id.etLamaPinjamEmas).text.toString().toIntOrNull() ?: 0

                // For example, 10 g at 1,000,000 per gram appraises to 10,000,000 for index 0. An
                // 18-karat item at index 1 scales this by 18/24, giving 7,500,000.
                taksiran = if (indexKategori == 0) gram * hargaEmasAsli else (karat / 24.0) * hargaEmasAsli * gram

                val persentaseDiterima = if (indexKategori == 0) 0.95 else 0.93
                // From those figures the loan is 95% of 10,000,000 = 9,500,000, or 93% of
                // 7,500,000 = 6,975,000.
                pinjaman = taksiran * persentaseDiterima

                // Interest is 1.2% per 15-day period, prorated. For 30 days: 9,500,000 × 0.012 × 2
                // = 228,000.
                bungaTotal = pinjaman * 0.012 * (lamaPinjam / 15.0)
                // The fee is 0.5% of the loan with a floor of 35,000. A 9,500,000 loan gives
                // 47,500, while a 5,000,000 loan gives 25,000, raised to 35,000.
                biayaAdminRp = max(pinjaman * 0.005, 35000.0)
            } else {
                val hargaBeli = findViewById<EditText>(R.id.etHargaBeli).text.toString().toDoubleOrNull() ?: 0.0
                val lamaPinjam = findViewById<EditText>(R.id.etLamaPinjamNonEmas).text.toString().toIntOrNull() ?: 0
                val tanggalPembelian = etTanggalPembelian.text.toString()

                if (tanggalPembelian.isEmpty()) {
                    Toast.makeText(this, getString(R.string.sim_alert_buy_date_empty), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // The age check runs before any amount is computed, so an item that is too old
                // produces no result.
                if (!validasiUsiaBarang(indexKategori, tanggalPembelian)) {
                    val msg = if(indexKategori == 2) getString(R.string.sim_alert_age_elektronik) else getString(R.string.sim_alert_age_kendaraan)
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }

                // For example, a purchase price of 10,000,000 gives 9,000,000. At index 3 the loan
                // is 65% of that, 5,850,000; otherwise it is 50%, 4,500,000.
                val nilaiBarangBaru = hargaBeli * 0.9
                taksiran = nilaiBarangBaru

                val persentaseDiterima = if (indexKategori == 3) 0.65 else 0.50
                pinjaman = nilaiBarangBaru * persentaseDiterima

                // Interest is 1.75% per 15-day period. For 30 days on 5,850,000 that is 204,750.
                bungaTotal = pinjaman * 0.0175 * (lamaPinjam / 15.0)
                biayaAdminRp = max(pinjaman * 0.005, 35000.0)
            }

            // The admin fee is shown on its own line but is not part of this total.
            totalKewajiban = pinjaman + bungaTotal

            // Uses the same locale formatter as the price field, with no fixed number of decimals.
            val formatRupiah: (Double) -> String = { nilai -> formatter.format(nilai) }

            // TERJEMAHAN HASIL DENGAN FORMAT STRING DINAMIS
            tvHasil.text = buildString {
                append(getString(R.string.sim_res_category, selectedText))
                append("\n")
                append(getString(R.string.sim_res_taksiran, formatRupiah(taksiran)))
                append("\n")
                append(getString(R.string.sim_res_pinjaman, formatRupiah(pinjaman)))
                append("\n")
                append(getString(R.string.sim_res_admin, formatRupiah(biayaAdminRp)))
                append("\n")
                append(getString(R.string.sim_res_bunga, formatRupiah(bungaTotal)))
                append("\n")
                append(getString(R.string.sim_res_total, formatRupiah(totalKewajiban)))
            }
            cardHasil.visibility = View.VISIBLE
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.sim_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun fetchHargaEmas(callback: (Double?) -> Unit) {
        // Each call builds its own queue, and both callbacks stop it once the single request has
        // finished.
        val queue = Volley.newRequestQueue(this)
        val stringRequest = StringRequest(Request.Method.GET, ApiClient.goldPriceUrl,
            { response ->
                queue.stop() // one request per queue: its threads end with the answer
                // The response body is expected to be a bare number. Whitespace is trimmed, and
                // any other text becomes null.
                val harga = response.trim().toDoubleOrNull()
                callback(harga)
            },
            {
                queue.stop()
                callback(null)
            })
        queue.add(stringRequest)
    }

    private fun hitungSelisihHari(tanggalAwal: String): Int {
        val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // The text always comes from the date picker in dd/MM/yyyy form, so the pattern matches
        // it.
        val dateAwal = formatter.parse(tanggalAwal)
        val dateAkhir = Date()
        // Taking the absolute value makes a future date count as positive days too.
        val selisihWaktu: Long = if (dateAwal != null) Math.abs(dateAkhir.time - dateAwal.time) else 0L
        // Partial days are truncated, so 36 hours counts as 1 day.
        return TimeUnit.DAYS.convert(selisihWaktu, TimeUnit.MILLISECONDS).toInt()
    }

    private fun validasiUsiaBarang(indexKategori: Int, tanggalPembelian: String): Boolean {
        val selisihHari = hitungSelisihHari(tanggalPembelian)
        return when (indexKategori) {
            // Electronics may be at most 360 days old and vehicles at most 1800 days. Any other
            // index passes.
            2 -> selisihHari <= 360
            3 -> selisihHari <= 1800
            else -> true
        }
    }
}
