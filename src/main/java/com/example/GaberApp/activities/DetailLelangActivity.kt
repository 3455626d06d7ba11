/*
 * Shows one auction item, fetched by the id passed in the launching intent, and lets the user
 * place a bid on it. onCreate binds the views, sets up an empty bid list and calls
 * loadDetailLelang with that id. A successful response is split between tampilkanDetail, which
 * fills the text, the status chip and the photo pager with its thumbnail strip, and the bid list
 * adapter. kirimTawaran checks the three input fields, sends the bid and, on success, calls
 * loadDetailLelang again so the new bid appears.
 */
package com.example.GaberApp.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.GaberApp.R
import com.example.GaberApp.adapters.FotoAdapter
import com.example.GaberApp.adapters.TawaranAdapter
import com.example.GaberApp.adapters.ThumbnailAdapter
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.api.ApiService
import com.example.GaberApp.helpers.LocaleHelper
import com.example.GaberApp.models.DetailLelang
import com.example.GaberApp.models.GenericResponse
import com.example.GaberApp.models.LelangDetailResponse
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every view reference is lateinit and assigned in onCreate, so the load and bid methods depend on
 * onCreate having run first.
 */
class DetailLelangActivity : BaseActivity() {

    // View
    private lateinit var tvNamaBarang: MaterialTextView
    private lateinit var tvHarga: MaterialTextView
    private lateinit var tvKondisi: MaterialTextView
    private lateinit var tvDeskripsi: MaterialTextView
    private lateinit var tvStatus: Chip
    private lateinit var tvTanggal: MaterialTextView
    private lateinit var viewPagerFoto: ViewPager2
    private lateinit var rvTawaran: RecyclerView
    private lateinit var edtNamaPenawar: TextInputEditText
    private lateinit var edtHp: TextInputEditText
    private lateinit var edtTawaran: TextInputEditText
    private lateinit var btnTawar: Button
    private lateinit var progressBar: ProgressBar
    
    /**
     * Thumbnail strip shown under the photo pager; it is hidden, together with the pager, when the
     * item has no photos.
     */
    private lateinit var rvThumbnail: RecyclerView
    private lateinit var tvNoImage: TextView

    private lateinit var tawaranAdapter: TawaranAdapter
    private lateinit var apiService: ApiService
    /**
     * Set once from the intent extra "id" and used for both the detail request and the bid
     * request.
     */
    private var idLelang: String? = null
    /** The one page-change callback, replaced on each reload of the detail. */
    private var pageCallback: ViewPager2.OnPageChangeCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_lelang)

        setupToolbar()
        apiService = ApiClient.apiService

        // Inisialisasi View
        tvNamaBarang = findViewById(R.id.tvNamaBarang)
        tvHarga = findViewById(R.id.tvHarga)
        tvKondisi = findViewById(R.id.tvKondisi)
        tvDeskripsi = findViewById(R.id.tvDeskripsi)
        tvStatus = findViewById(R.id.tvStatus)
        tvTanggal = findViewById(R.id.tvTanggal)
        viewPagerFoto = findViewById(R.id.viewPagerFoto)
        edtNamaPenawar = findViewById(R.id.edtNamaPenawar)
        edtHp = findViewById(R.id.edtHp)
        edtTawaran = findViewById(R.id.edtTawaran)
        btnTawar = findViewById(R.id.btnTawar)
        rvTawaran = findViewById(R.id.rvTawaran)
        progressBar = findViewById(R.id.progressBar)
        rvThumbnail = findViewById(R.id.rvThumbnail)
        tvNoImage = findViewById(R.id.tvNoImageDetail)

        // The adapter starts with an empty list so the RecyclerView has an adapter before any data
        // arrives; later loads replace its contents through updateData.
        rvTawaran.layoutManager = LinearLayoutManager(this)
        tawaranAdapter = TawaranAdapter(emptyList())
        rvTawaran.adapter = tawaranAdapter

        // Ambil id lelang dari intent
        idLelang = intent.getStringExtra("id")
        // Without an "id" extra no request is made, so every view keeps its layout default.
        idLelang?.let { loadDetailLelang(it) }

        btnTawar.setOnClickListener { kirimTawaran() }
    }

    // ------------------ TOOLBAR ------------------
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.lelang_detail_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up arrow simply finishes the activity, returning to whichever screen started it.
        toolbar.setNavigationOnClickListener { finish() }
    }

    // ------------------ LOAD DETAIL ------------------
    private fun loadDetailLelang(id: String) {
        // The progress bar is hidden again in both callbacks, unless the activity is already
        // finishing or destroyed by then.
        progressBar.visibility = View.VISIBLE
        apiService.getLelangDetail(id)
            .enqueue(object : Callback<LelangDetailResponse> {
                override fun onResponse(
                    call: Call<LelangDetailResponse>,
                    response: Response<LelangDetailResponse>
                ) {
                    // Cek apakah Activity masih hidup sebelum update UI
                    if (!isActivityAlive()) return

                    progressBar.visibility = View.GONE
                    
                    // Both the HTTP status and the body's own success flag must pass; a 200
                    // response whose flag is false or missing takes the error branch.
                    if (response.isSuccessful && response.body()?.success == true) {
                        val detail = response.body()?.detail
                        // A missing bid array is treated as an empty list, so the adapter is
                        // cleared rather than left with stale bids.
                        val daftarTawaran = response.body()?.tawaran ?: emptyList()
                        
                        // Panggil fungsi update UI
                        if (detail != null) {
                            // The bid list is refreshed only when a detail is present, so a
                            // response without a detail leaves the previous bids on screen.
                            tampilkanDetail(detail)
                            tawaranAdapter.updateData(daftarTawaran)
                        } else {
                            Toast.makeText(this@DetailLelangActivity, getString(R.string.lelang_not_available), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@DetailLelangActivity, getString(R.string.transaksi_error_load), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<LelangDetailResponse>, t: Throwable) {
                    // Cegah crash saat error tapi activity sudah mati
                    if (!isActivityAlive()) return
                    
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@DetailLelangActivity, getString(R.string.transaksi_error_network, t.message), Toast.LENGTH_SHORT).show()
                }
            })
    }


    // ------------------ TAMPILKAN DETAIL ------------------
    private fun tampilkanDetail(lelang: DetailLelang) {
        val currentLang = LocaleHelper.getLanguage(this)
        // English uses US number formatting and every other language uses Indonesian; the currency
        // stays rupiah, so a price of 150000 shows in English as 150,000.00 with the IDR symbol.
        val localeFormat = if (currentLang == "en") Locale.US else Locale("in", "ID")
        // The formatter's currency is forced to IDR whatever the locale, so only the grouping,
        // decimal marks and symbol placement change with the language.
        val numberFormat = NumberFormat.getCurrencyInstance(localeFormat).apply { currency = Currency.getInstance("IDR") }

        tvHarga.text = numberFormat.format(lelang.harga_lelang)
        tvNamaBarang.text = lelang.nama_barang
        // Missing condition or description shows a dash instead of an empty field.
        tvKondisi.text = lelang.kondisi_barang ?: "-"
        tvDeskripsi.text = lelang.deskripsi ?: "-"
        tvTanggal.text = getString(R.string.lelang_posted_label, lelang.tanggal_input)

        // Lowercasing makes the match case-insensitive, so "AKTIF" and "Aktif" both take the green
        // branch; a null status becomes an empty string and falls to the gray branch.
        val status = lelang.status?.lowercase() ?: ""
        when (status) {
            "aktif" -> {
                tvStatus.text = getString(R.string.lelang_status_aktif)
                tvStatus.setChipBackgroundColorResource(R.color.green_600)
            }
            "terjual" -> {
                tvStatus.text = getString(R.string.lelang_status_terjual)
                tvStatus.setChipBackgroundColorResource(R.color.red_600)
            }
            else -> {
                // Unknown statuses are shown as they came, uppercased, so "pending" appears as
                // "PENDING" on a gray chip.
                tvStatus.text = status.uppercase()
                tvStatus.setChipBackgroundColorResource(R.color.gray_600)
            }
        }

        // A null list and an empty list are both handled by the placeholder branch.
        if (!lelang.foto_list.isNullOrEmpty()) {
            tvNoImage.visibility = View.GONE
            rvThumbnail.visibility = View.VISIBLE
            viewPagerFoto.visibility = View.VISIBLE
            
            // New photo and thumbnail adapters are built on every load, which is why the page
            // callback below must be replaced rather than added.
            val fotoAdapter = FotoAdapter(lelang.foto_list)
            viewPagerFoto.adapter = fotoAdapter
            
            // Klik thumbnail memindahkan halaman foto
            val thumbAdapter = ThumbnailAdapter(lelang.foto_list) { pos ->
                viewPagerFoto.currentItem = pos
            }
            rvThumbnail.adapter = thumbAdapter
            // The horizontal layout manager is reassigned on every load along with the adapter.
            rvThumbnail.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            
            // Sinkronkan thumbnail terpilih dengan halaman foto
            pageCallback?.let { viewPagerFoto.unregisterOnPageChangeCallback(it) }
            pageCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // This runs for swipes and for thumbnail taps alike, so the highlighted
                    // thumbnail always matches the visible photo.
                    thumbAdapter.setSelectedPosition(position)
                }
            }.also { viewPagerFoto.registerOnPageChangeCallback(it) }
            
        } else {
            tvNoImage.visibility = View.VISIBLE
            rvThumbnail.visibility = View.GONE
            // The pager is made INVISIBLE rather than GONE, so it keeps its space in the layout
            // behind the no-image text.
            viewPagerFoto.visibility = View.INVISIBLE
        }
    }

    // ------------------ PLACE BID / TAWAR ------------------
    private fun kirimTawaran() {
        // Inputs are trimmed, so a field holding only spaces counts as empty in the check below.
        val nama = edtNamaPenawar.text.toString().trim()
        val hp = edtHp.text.toString().trim()
        val harga = edtTawaran.text.toString().trim()

        // All three fields are required, and nothing is sent if any one of them is blank.
        if (nama.isEmpty() || hp.isEmpty() || harga.isEmpty()) {
            Toast.makeText(this, getString(R.string.lelang_alert_fields_empty), Toast.LENGTH_SHORT).show()
            return
        }

        // The button stays disabled while the request is in flight, which blocks repeated taps;
        // both callbacks enable it again.
        btnTawar.isEnabled = false
        // The bid amount is sent as the raw trimmed text; no number parsing or comparison with the
        // current price happens on this side.
        apiService.kirimTawaran(idLelang!!, nama, hp, harga)
            .enqueue(object : Callback<GenericResponse> {
                override fun onResponse(
                    call: Call<GenericResponse>,
                    response: Response<GenericResponse>
                ) {
                    btnTawar.isEnabled = true
                    if (response.isSuccessful && response.body()?.success == true) {
                        Toast.makeText(this@DetailLelangActivity, getString(R.string.lelang_bid_success), Toast.LENGTH_SHORT).show()
                        // Only the amount is cleared, so the name and phone stay filled for the
                        // next bid.
                        edtTawaran.text?.clear()
                        // Reloading the whole detail refreshes the bid list and also any status or
                        // price the new bid may have changed.
                        loadDetailLelang(idLelang!!) // refresh daftar tawaran
                    } else {
                        // The server's own message is preferred, and the generic failure text is
                        // used only when the body or its message is null.
                        Toast.makeText(this@DetailLelangActivity, response.body()?.message ?: getString(R.string.lelang_bid_failed), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<GenericResponse>, t: Throwable) {
                    btnTawar.isEnabled = true
                    // The network error text includes the throwable's message, as in the detail
                    // load.
                    Toast.makeText(this@DetailLelangActivity, getString(R.string.transaksi_error_network, t.message), Toast.LENGTH_SHORT).show()
                }
            })
    }

    // Activity masih aktif (belum selesai atau dihancurkan)
    private fun isActivityAlive(): Boolean {
        // Returns false as soon as finish() has been called or the activity has been destroyed,
        // which is the signal the detail callbacks use to skip all view updates.
        return !isFinishing && !isDestroyed
    }
}
