/*
 * Lists a customer's active transactions so one can be chosen for extension in
 * FormPerpanjanganActivity. onCreate sets up the toolbar, reads the cif extra, shows the progress
 * bar and enqueues one getTransaksiAktif call. On success, the callback builds a TransaksiAdapter
 * with showPelunasan false, attaches it, registers the extension click listener and calls
 * loadSisaLimit with the same cif. Otherwise it shows a toast. The flow matches the
 * principal-payment screen except for the listener, the target form and the absent minimal_cicil
 * extra.
 */
package com.example.GaberApp.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.GaberApp.R
import com.example.GaberApp.adapters.TransaksiAdapter
import com.example.GaberApp.api.ApiClient
import com.example.GaberApp.models.Transaksi
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AjukanPerpanjanganActivity : BaseActivity() {

    /**
     * Assigned only in a successful response with a body; being lateinit, it must not be read
     * earlier.
     */
    private lateinit var adapter: TransaksiAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ajukan_perpanjangan)

        // Setup toolbar dengan tombol kembali
        setupToolbar()

        recyclerView = findViewById(R.id.rvTransaksiBelumLunas)
        progressBar  = findViewById(R.id.progressBar)

        // A missing cif ends onCreate before the layout manager is set and before any request is
        // made.
        val cif = intent.getStringExtra("cif") ?: return

        recyclerView.layoutManager = LinearLayoutManager(this)
        progressBar.visibility = View.VISIBLE

        ApiClient.apiService.getTransaksiAktif(cif)
            .enqueue(object : Callback<List<Transaksi>> {
                override fun onResponse(call: Call<List<Transaksi>>, response: Response<List<Transaksi>>) {
                    progressBar.visibility = View.GONE
                    // Both a failed status and a null body fall through to the error toast.
                    if (response.isSuccessful && response.body() != null) {
                        val list = response.body()!!
                        adapter = TransaksiAdapter(list, showPelunasan = false)
                        recyclerView.adapter = adapter

                        // Set listener untuk klik
                        adapter.setOnAjukanPerpanjanganClick { transaksi ->
                            val intent = Intent(this@AjukanPerpanjanganActivity, FormPerpanjanganActivity::class.java)
                            intent.putExtra("no_sbg", transaksi.no_sbg)
                            intent.putExtra("nama", transaksi.nama)
                            intent.putExtra("kategori", transaksi.kategori)
                            intent.putExtra("barang_jaminan", transaksi.barang_jaminan)
                            intent.putExtra("taksiran", transaksi.taksiran)
                            intent.putExtra("pinjaman", transaksi.pinjaman)
                            intent.putExtra("tanggal_gadai", transaksi.tanggal_gadai)
                            intent.putExtra("jatuh_tempo", transaksi.jatuh_tempo)
                            intent.putExtra("umur_pinjaman", transaksi.umur_pinjaman)
                            intent.putExtra("status", transaksi.status)
                            // Sent as a String, "0" when null, matching what the other two screens
                            // send.
                            intent.putExtra("biaya_titip", transaksi.biaya_titip?.toString() ?: "0")
                            intent.putExtra("cif", transaksi.cif)
                            startActivity(intent)
                        }

                        // Load sisa limit
                        adapter.loadSisaLimit(cif)
                    } else {
                        Toast.makeText(this@AjukanPerpanjanganActivity, getString(R.string.transaksi_error_load), Toast.LENGTH_SHORT).show()
                    }
                }

                // The spinner is hidden here too, so neither callback leaves it showing.
                override fun onFailure(call: Call<List<Transaksi>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@AjukanPerpanjanganActivity, getString(R.string.transaksi_error_network, t.message), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * If the layout has no toolbar view, findViewById returns null and no action bar or back
     * handling is set up; otherwise the navigation icon just finishes this activity.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar?.let {
            setSupportActionBar(it)
            supportActionBar?.title = getString(R.string.title_pilih_perpanjang)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.setNavigationOnClickListener { finish() }
        }
    }
}
